/*
 * Static helpers for device identifiers, permission checks, screen size, dp-to-pixel conversion
 * and ending the process.
 */
package com.pelvirel.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.view.Display;
import android.view.Surface;

public class SystemHelper {
	
	public static String getOSBuildSerial() {
    return Build.SERIAL;
  }
	
	public static String getAndroidID(Activity activity) {
    return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
  }
	
	public static String getUniqueIDFromSerialAndAndroidID(Activity activity, String sep) {
		// With sep ":" this gives "SERIAL:" + serial + ":ANDROID_ID:" + id.
		return "SERIAL" + sep + getOSBuildSerial() + sep + "ANDROID_ID" + sep + getAndroidID(activity);
	}
	
	public static boolean checkPermissionGranted(String permission, Context context) {
		int res = context.checkCallingOrSelfPermission(permission);
		return (res == PackageManager.PERMISSION_GRANTED);
	}
	
	public static Point getScreenSizeFromActivity(Activity activity, boolean considerRotation) {
    Display display = activity.getWindowManager().getDefaultDisplay();
    Point size = new Point();
  	AndroidVersionHelper.Display_getSize(display, size);
  	
    // The size is first made landscape, with width at least height, e.g. 1080x1920 becomes
    // 1920x1080. With considerRotation at rotation 0 or 180 it is swapped back to 1080x1920.
    if (size.x < size.y) {
    	size = new Point(size.y, size.x);
    }
    
    if (considerRotation) {
	    int rotation = display.getRotation();
	    if ((rotation == Surface.ROTATION_0) || (rotation == Surface.ROTATION_180)) {
	    	size = new Point(size.y, size.x);
	    }
    }
    
    return size;
  }
	
	/**
	 * Adding 0.5 before the int cast rounds to the nearest pixel, e.g. density 1.5 and 3 dp give
	 * 4.5 + 0.5 = 5.0, so 5 px.
	 */
	public static int getPXFromDP(Context context, float dp) {
		// Get the screen's density scale
		final float scale = context.getResources().getDisplayMetrics().density;
		// Convert the dps to pixels, based on density scale
		return (int) (dp * scale + 0.5f);
	}
	
	/**
	 * When true, the process exits through System.exit(0) after finalizers are requested to run on
	 * exit. When false, it kills its own pid at once.
	 */
	public static void killApp(boolean killSafely) {
		if (killSafely) {
			System.runFinalizersOnExit(true);
			System.exit(0);
		} else {
			Process.killProcess(Process.myPid());
		}
	}
}
