/*
 * Has no UI of its own: on each resume it logs a message, then finishes at once.
 */
package io.seltavex.android.sdk.app;

import android.app.Activity;

import com.pelvirel.android.util.MEKLog;

public class NoDisplayActivity extends Activity {
	private static final String LOG_TAG = NoDisplayActivity.class.getSimpleName();
	
	
	@Override
	protected void onResume() {
		MEKLog.d(LOG_TAG, "onResume");
		
		super.onResume();
		this.finish();
	}
	
}
