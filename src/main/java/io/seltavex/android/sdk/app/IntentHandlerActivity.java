/*
 * Has no UI of its own: on each resume it passes itself to SeltavexSdk.initialize before
 * super.onResume, then finishes at once.
 */
package io.seltavex.android.sdk.app;

import android.app.Activity;

import io.seltavex.android.sdk.content.SeltavexSdk;

public final class IntentHandlerActivity extends Activity {
	private static final String LOG_TAG = IntentHandlerActivity.class.getSimpleName();
	
	
	@Override
	protected void onResume() {
		SeltavexSdk.initialize(this);
		
		super.onResume();
		this.finish();
	}
	
}
