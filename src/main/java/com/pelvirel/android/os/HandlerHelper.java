/*
 * Posts runnables, now or after a delay, either to the calling thread's looper, which that thread
 * must have, or to the main looper from any thread.
 */
package com.pelvirel.android.os;

import android.os.Handler;
import android.os.Looper;

public class HandlerHelper {
	
	public static void post(Runnable runnable) {
		new Handler().post(runnable);
	}
	
	public static void postOnMainLooper(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}
	
	public static void delayCall(Runnable runnable, long delayMillis) {
		new Handler().postDelayed(runnable, delayMillis);
	}
	
	public static void delayCallOnMainLooper(Runnable runnable, long delayMillis) {
		new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
	}
	
	
}
