/*
 * Static helpers an activity calls from its lifecycle. On resume they enable NFC foreground
 * dispatch and, if the activity's intent carries an NFC action not yet handled, return a new
 * Intent for the given class. That intent holds the original extras and stores the action under
 * NfcData's key. onPause disables dispatch, and onNewIntent only replaces the activity's intent so
 * the next resume sees it.
 */
package com.pelvirel.android.sdk;

import android.app.Activity;
import android.content.Intent;

import com.pelvirel.android.nfc.NfcData;

public class ScannerNfcHandler
{
	private static Activity newIntentActivity;
	private static Intent newIntent;
	private static final String INTENT_EXTRA_KEY_USED = "com.pelvirel.android.sdk.ScannerNfcHandler.INTENT_EXTRA_KEY_USED";
	
	public static boolean onNewIntent(Activity activity, Intent intent)
	{
		activity.setIntent(intent);
		return false;
	}
	
	public static Intent onResume(Activity activity, Class<?> cls)
	{
		NfcData.onResumeEnableForegroundDispatch(activity);

		Intent intent = activity.getIntent();
		return getScannerIntentFromActivityIntent(activity, intent, cls);
	}
	
	public static Intent onResumeWithCurrentIntent(Activity activity, Class<?> cls)
	{
		NfcData.onResumeEnableForegroundDispatch(activity);
		
		Intent intent = activity.getIntent();
		return getScannerIntentFromActivityIntent(activity, intent, cls);
	}
	
	private static Intent getScannerIntentFromActivityIntent(Activity activity, Intent intent, Class<?> cls)
	{
		Intent scannerIntent = null;
		
		// The used flag is written onto the original intent, so later resumes with the same intent
		// return null instead of forwarding the tag again.
		if(intent != null && !intent.getBooleanExtra(INTENT_EXTRA_KEY_USED, false))
		{
			String nfcAction = NfcData.nfcIntentAction(intent);
			
			if(nfcAction != null)
			{
				intent.putExtra(INTENT_EXTRA_KEY_USED, true);
				
				scannerIntent = new Intent(activity, cls);
				scannerIntent.putExtras(intent);
				
				//just store the intent action
				scannerIntent.putExtra(NfcData.INTENT_EXTRA_KEY_PASSNFCACTION, intent.getAction());
				
			}
		}
		
		return scannerIntent;
	}
	
	
	public static void onPause(Activity activity)
	{
		NfcData.onPauseDisableForegroundDispatch(activity);
	}
}
