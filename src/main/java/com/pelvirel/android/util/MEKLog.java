package com.pelvirel.android.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * Wrapper of android.util.Log; debug lines are written only while the app is debuggable.
 *
 * @see MEKDebug
 */
public class MEKLog {

	/**
	 * Holds MEKDebug's default until setDebugFromAppDebuggable is called.
	 */
	private static boolean DEBUG = MEKDebug.DEBUG_DEFAULT_VALUE;

	/**
	 * A null context leaves the flag unchanged.
	 */
	public static void setDebugFromAppDebuggable(Context context) {
		if (context != null) {
			// Follows the app's debuggable flag, so builds without it drop debug lines.
			DEBUG = ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
		}
	}

	public static void d(String tag, String msg) {
		if (DEBUG) {
			// String.valueOf turns a null message into the text "null".
			Log.d(tag, String.valueOf(msg));
		}
	}

	public static void i(String tag, String msg) {
		// Info, error and wtf lines are written whatever the debug flag.
		Log.i(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, String.valueOf(msg), tr);
	}

	public static void wtf(String tag, String msg) {
		Log.wtf(tag, String.valueOf(msg));
	}

	public static void wtf(String tag, String msg, Throwable tr) {
		Log.wtf(tag, String.valueOf(msg), tr);
	}
}
