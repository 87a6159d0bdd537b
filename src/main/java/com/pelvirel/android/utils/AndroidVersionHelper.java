/*
 * Passes a Display's size into the caller's Point through Display.getSize.
 */
package com.pelvirel.android.utils;

import android.graphics.Point;
import android.view.Display;

public class AndroidVersionHelper {

	public static void Display_getSize(Display display, Point outSize) {
		display.getSize(outSize);
	}
}
