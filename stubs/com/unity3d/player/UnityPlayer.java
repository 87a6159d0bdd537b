/*
 * Stand-in for the Unity engine's UnityPlayer, which can't be had here. UnitySendMessage writes
 * each message to the log under the tag "Unity" (object, method, message), so that a run or a test
 * can read what the game would have received.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

	public static final String LOG_TAG = "Unity";

	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i(LOG_TAG, gameObject + "." + method + ": " + message);
	}
}
