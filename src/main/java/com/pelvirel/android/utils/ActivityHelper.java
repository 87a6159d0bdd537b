package com.pelvirel.android.utils;

import android.content.Context;

import java.util.Locale;

public class ActivityHelper {

	/**
	 * Looks a resource of this package up by type and name; 0 when there is none.
	 */
	public static int getResourceId(Context context, String type, String name) {
		// getIdentifier takes name, type, package, an order unlike this method's arguments.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	/**
	 * Ids of the numbered resources prefix + from .. to, each number padded to digits, e.g.
	 * "dot", 1, 30, 4 gives dot0001 to dot0030.
	 */
	public static int[] getResourceIdByPrefix(Context context, String type, String prefix, int from, int to, int digits) {
		// to == from gives one id and to == from - 1 an empty array; lower throws
		// NegativeArraySizeException.
		int[] ids = new int[to - from + 1];
		for (int i = from; i <= to; i++) {
			// Locale.US keeps the padded digits ASCII whatever the device locale; a missing name
			// gives 0.
			ids[i - from] = getResourceId(context, type, prefix + String.format(Locale.US, "%0" + digits + "d", i));
		}
		return ids;
	}
}
