/*
 * Static lifecycle hooks for a Unity player activity. Creation initializes the SDK on API version
 * V1, and resume and pause pass the activity to the NFC handler. Results from the scanner activity
 * are forwarded to the Unity callback as JSON.
 */
package io.seltavex.android.sdk.unity;

import android.content.Intent;
import android.os.Bundle;

import com.pelvirel.android.sdk.ScannerNfcHandler;
import com.unity3d.player.UnityPlayerActivity;

import io.seltavex.android.sdk.app.ScannerActivity;
import io.seltavex.android.sdk.content.SeltavexSdk;

public class SdkPlayerActivityHelper {
    public static void activityOnCreate(UnityPlayerActivity activity, Bundle savedInstanceState) {
        SeltavexSdk.initialize(activity);
        SeltavexSdk.setApiVersion(SeltavexSdk.API_VERSION_V1);
    }

    public static void activityOnResume(UnityPlayerActivity activity) {
        Intent nfcIntent = ScannerNfcHandler.onResume(activity, ScannerActivity.class);
        // When the NFC handler returns an intent, the scanner is started and that intent's extras
        // are passed on.
        if (nfcIntent != null)
            SeltavexSdkUnity.startScannerFromActivity(activity, nfcIntent);
    }

    public static void activityOnPause(UnityPlayerActivity activity) {
        ScannerNfcHandler.onPause(activity);
    }

    public static boolean activityOnActivityResult(UnityPlayerActivity activity, int requestCode, int resultCode, Intent data) {
        // Only scanner results that carry data are handled. It returns true when a result string
        // was forwarded, so a caller can tell these results apart from its own.
        if (requestCode == SeltavexSdkUnity.SCANNER_ACTIVITY_REQUEST_CODE && data != null) {
            String rcjson = data.getStringExtra(ScannerActivity.INTENT_EXTRA_KEY_RESULT);
            if (rcjson != null) {
                SeltavexSdkUnity.invokeCallback(rcjson);
                return true;
            }
        }

        return false;
    }
}
