/*
 * A Unity player activity that forwards its create, resume, pause and activity-result events to
 * SdkPlayerActivityHelper. The helper sets up the SDK, handles NFC and passes scanner results on.
 */
package io.seltavex.android.sdk.unity;

import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

public class SdkPlayerActivity extends UnityPlayerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SdkPlayerActivityHelper.activityOnCreate(this, savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SdkPlayerActivityHelper.activityOnResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        SdkPlayerActivityHelper.activityOnPause(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replaces the activity's intent, so later getIntent calls return the new one.
        setIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        SdkPlayerActivityHelper.activityOnActivityResult(this, requestCode, resultCode, data);
    }
}
