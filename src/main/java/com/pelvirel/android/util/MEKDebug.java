package com.pelvirel.android.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Small class to share DEBUG flag
 *
 * @see MEKLog
 */
public class MEKDebug {

	/**
	 * Default value for the debug flag
	 */
	public static final boolean DEBUG_DEFAULT_VALUE = false;

	/**
	 * Stays false until setDebugFromAppDebuggable is called with a non-null context.
	 */
	private static boolean DEBUG = DEBUG_DEFAULT_VALUE;

	/**
	 * Set the debug state, based on app debuggable field
	 *
	 * @param context context to get ApplicationInfo
	 * @param setLogDebug true to also set the MEKLog debug flag from the app debuggable field
	 */
	public static void setDebugFromAppDebuggable(Context context, boolean setLogDebug) {
		// A null context leaves both this flag and the MEKLog flag unchanged.
		if (context != null) {
			DEBUG = ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

			if (setLogDebug) {
				MEKLog.setDebugFromAppDebuggable(context);
			}
		}
	}

	/**
	 * @return debug mode
	 */
	public static boolean isDebug() {
		return DEBUG;
	}

}
