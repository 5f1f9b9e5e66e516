/*
 * Finds an activity that is not paused by reading the framework's private ActivityThread records
 * through reflection.
 */
package com.iflytek.voiceads.utils;

import android.app.Activity;

import java.lang.reflect.Field;
import java.util.Map;

public class ActivityHolder {
	// 从ActivityThread的记录中找出未暂停的Activity
	public static Activity getCurrentActivity() throws Exception {
		Class<?> threadClass = Class.forName("android.app.ActivityThread");
		Object thread = threadClass.getMethod("currentActivityThread").invoke(null);
		Map<?, ?> activities = (Map<?, ?>) field(threadClass, "mActivities").get(thread);
		// The first unpaused record in the map's iteration order wins; if there is no such record,
		// an exception is thrown.
		for (Object record : activities.values()) {
			if (!field(record.getClass(), "paused").getBoolean(record)) {
				return (Activity) field(record.getClass(), "activity").get(record);
			}
		}
		throw new Exception("no resumed activity");
	}

	private static Field field(Class<?> c, String name) throws NoSuchFieldException {
		Field f = c.getDeclaredField(name);
		// Lets private framework fields be read; a missing field raises NoSuchFieldException.
		f.setAccessible(true);
		return f;
	}
}
