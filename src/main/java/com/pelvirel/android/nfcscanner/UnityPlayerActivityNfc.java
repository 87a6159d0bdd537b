/*
 * Hooks a Unity player activity's resume, pause and new-intent events into ScannerNfcHandler, and
 * launches ScannerActivity whenever the handler's resume step returns an intent.
 */
package com.pelvirel.android.nfcscanner;

import android.content.Intent;

import com.pelvirel.android.sdk.ScannerActivity;
import com.pelvirel.android.sdk.ScannerNfcHandler;
import com.unity3d.player.UnityPlayerActivity;

@Deprecated
public class UnityPlayerActivityNfc extends UnityPlayerActivity {
	final private static String LOG_TAG = UnityPlayerActivityNfc.class.getSimpleName();
	
	private static final int SCANNER_ACTIVITY_RESULT_REQUEST = 1;
	
	
	@Override  
    protected void onResume() {  
		super.onResume();
		
		// A non-null intent means the scanner should open; request code 0 makes
		// startActivityFromActivityIntent use plain startActivity rather than
		// startActivityForResult.
		Intent callIntent = ScannerNfcHandler.onResume(this, ScannerActivity.class);
		if(callIntent!=null)
			ScannerActivity.startActivityFromActivityIntent(this, 0, callIntent);
    }
	
	@Override  
    protected void onPause() {  
		super.onPause();
		
		ScannerNfcHandler.onPause(this);
    }
	
	@Override  
    protected void onNewIntent(Intent newIntent) {  
		// Neither super nor setIntent is called here; the new intent goes only to the handler.
		ScannerNfcHandler.onNewIntent(this, newIntent);
    }
	
	@Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if (requestCode == SCANNER_ACTIVITY_RESULT_REQUEST) {
			if(data != null) {
				data.getStringExtra(ScannerActivity.INTENT_EXTRA_KEY_RESULT);
			}
		}
	}
	
}
