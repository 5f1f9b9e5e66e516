/*
 * Resolves a resource id by type and name in the app's own package, giving 0 if it is absent.
 */
package com.iflytek.voiceads.utils;

import android.content.Context;

public class ResourceUtil {
	public static int getIdentifier(Context context, String type, String name) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
