/*
 * Entry points for Unity code: register the game object and method that receive JSON events,
 * choose the development or production server, and open the scanner activity. The scanner is
 * started for a result under a fixed request code. SdkPlayerActivityHelper checks that code before
 * sending the scanner's JSON back through the same callback.
 */
package io.seltavex.android.sdk.unity;

import android.app.Activity;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import io.seltavex.android.sdk.app.ScannerActivity;
import io.seltavex.android.sdk.content.SeltavexSdk;

public class SeltavexSdkUnity {
    public static final int SCANNER_ACTIVITY_REQUEST_CODE = 0x50434f00;

    private static UnitySendMessageCallback cbSendMessage_;

    public static void setUnityCallback(String objectName, String methodName) {
        cbSendMessage_ = new UnitySendMessageCallback(objectName, methodName);
    }

    public static void startScannerFromPlayerActivity() {
        startScannerFromActivity(UnityPlayer.currentActivity, null);
    }
    
    public static void setDevServer(boolean isDev) {
    	if(isDev)
    		SeltavexSdk.setServer(SeltavexSdk.SERVER_DEV);
    	else
    		SeltavexSdk.setServer(SeltavexSdk.SERVER_PROD);
    }
    
    public static void startScannerFromActivity(Activity activity, Intent nfcIntent) {
        // Unity is told before the activity opens; if no callback is registered, the event is
        // dropped.
        invokeCallback("{\"event\":\"willShowScanner\"}");

        Intent scannerIntent = new Intent(activity, ScannerActivity.class);
        if (nfcIntent != null) {
            // The scanner receives whatever extras the NFC intent carried.
            scannerIntent.putExtras(nfcIntent);
        }

        activity.startActivityForResult(scannerIntent, SCANNER_ACTIVITY_REQUEST_CODE);
    }

    public static void invokeCallback(String result) {
        if (cbSendMessage_ != null) {
            cbSendMessage_.invoke(result);
        }
    }
}
