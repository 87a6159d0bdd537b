/*
 * Converts monotonic System.nanoTime and wall-clock currentTimeMillis into coarser units by
 * integer division, which drops any remainder.
 */
package com.pelvirel.android.util;

public class MEKTime {

	public static long systemNanoSeconds() {
		return System.nanoTime();
	}

	public static long systemMilliSeconds() {
		return System.nanoTime()/1000000;
	}

	public static long systemSeconds() {
		return System.nanoTime()/1000000000;
	}

	public static long clockMilliSeconds() {
		return System.currentTimeMillis();
	}

	public static long clockSeconds() {
		return System.currentTimeMillis()/1000;
	}

}
