/*
 * Thin wrappers over android.util.Log.
 */
package com.iflytek.voiceads.utils;

import android.content.Context;
import android.util.Log;

public class AdLog {
	public static void debug(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void info(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void error(String tag, String msg, Throwable e) {
		Log.e(tag, msg, e);
	}

	public static void record(Context context, String msg, int level) {
		// The context is unused; level is an android.util.Log priority such as Log.WARN, always
		// logged under the fixed SDK tag.
		Log.println(level, "Ad_Android_SDK", msg);
	}
}
