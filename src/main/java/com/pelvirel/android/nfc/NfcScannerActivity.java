/*
 * Shows a small prompt while waiting for an NFC tag, turns the tag intent into a JSON string, and
 * hands that string, or a cancel result, to one static callback set for Unity or for a plain
 * Android receiver. onResume enables foreground dispatch through NfcData and picks the prompt
 * text, and onPause disables it again. onNewIntent parses the tag with NfcData.parseIntent and,
 * when a result comes back, finishes and invokes the callback. invokeCallback uses cbHandler_
 * directly, so setUnityCallback or setAndroidCallback must run before any result or cancel
 * arrives. The static helpers let another activity run the same NFC steps itself.
 */
package com.pelvirel.android.nfc;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvirel.android.utils.CallbackHandler;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class NfcScannerActivity extends Activity {

	/*
	 * Callback Handling for Unity/Android
	 */
	private static CallbackHandler cbHandler_ = null;
	/**
	 * Slot in the callback's parameter array that receives the result string: 2 for Unity, after
	 * gameObject and method, and 0 for the Android callback.
	 */
	private static int cbResultIndex_ = 0;
	
	public static void setUnityCallback(String gameObject, String method) {
		// The receiver is null, and the third argument stays empty until invokeCallback fills it.
		cbHandler_ = new CallbackHandler("com.unity3d.player.UnityPlayer", "UnitySendMessage", new Class[] {String.class, String.class, String.class}, null, new Object[] {gameObject, method, null});
		cbResultIndex_ = 2;
	}
	
	public static void setAndroidCallback(String object, String method, Object receiver) {
		cbHandler_ = new CallbackHandler(object, method, new Class[] {String.class}, receiver, new Object[] {null});
		cbResultIndex_ = 0;
	}
	
	public static boolean isCallbackReady() {
		return (cbHandler_ != null);
	}
	
	public static void invokeCallback(String result) {
		// Writes into the shared parameter array, so each call replaces the previous result before
		// invoking.
		cbHandler_.parameters[cbResultIndex_] = result;
		cbHandler_.invoke();
	}

	/*
	 * Static Public APIs
	 */
	
	// start this activity : expected to call from main activity
	public static void startActivityAndScan(Activity activity) {
		Intent intent = new Intent(activity, NfcScannerActivity.class);
		activity.startActivity(intent);
	}
	
	// return NFC is supported
	public static boolean isNfcSupported(Activity activity) {
		return NfcData.isNfcSupported(activity);
	}
	
	// return NFC is enabled
	public static boolean isNfcEnabled(Activity activity) {
		return NfcData.isNfcEnabled(activity);
	}
	
	// open NFC Settings
	public static boolean openNfcSettings(Activity activity) {
		return NfcData.openNfcSettings(activity);
	}
	
	// start scanning nfc event
	public static boolean onResumeEnableForegroundDispatch(Activity activity) {
		return NfcData.onResumeEnableForegroundDispatch(activity);
	}
	
	// stop scanning nfc event
	public static boolean onPauseDisableForegroundDispatch(Activity activity) {
		return NfcData.onPauseDisableForegroundDispatch(activity);
	}
	
	// call when the activity get a new intent
	public static String onNewIntentParseNfcItent(Intent intent) {
		String result = null;

		// parse new intent
		NfcData nfcdata = NfcData.parseIntent(intent);
		if (nfcdata != null) {
			try {
				JSONObject result_obj = new JSONObject();
				result_obj.put("result", "succeeded");
				result_obj.put("type", "nfc");
				// The message is the URI when present, otherwise the tag id. For example, a tag
				// with no URI record and id bytes 0x04 0xA1 gives nfc_tag_id and message both
				// "04a1".
				String message = (nfcdata.uri != null ? nfcdata.uri.toString() : null);
				if (nfcdata.dispatchType != null)	result_obj.put("nfc_dispatch_type", nfcdata.dispatchType);
				if (nfcdata.uri != null)			result_obj.put("nfc_uri", nfcdata.uri.toString());
				if (nfcdata.tag != null)			result_obj.put("nfc_tag_tech", Arrays.toString(nfcdata.tag.getTechList()));
				if (nfcdata.id != null) {
					result_obj.put("nfc_tag_id", nfcdata.id);
					if (message == null)			message = nfcdata.id;	// use as message
				}
				// Android's JSONObject drops a name put with a null value, so "message" is left
				// out when there is neither a URI nor an id.
				result_obj.put("message", message);
				result = result_obj.toString();
			} catch (JSONException e) {
				e.printStackTrace();
				result = makeFailedResult("json format error.");
			}
		}
		return result;
	}

	// make failed JSON string
	public static String makeFailedResult(String error_message) {
		// Built by concatenation, so the argument goes in as is; the callers here pass only fixed
		// text without quotes.
		return "{\"result\":\"failed\",\"type\":\"nfc\",\"error_message\":\"" + error_message + "\"}";
	}
	
	/*
	 * Override Methods
	 */
	
	@Override
	protected void onResume() {
		super.onResume();
        // Three cases: dispatch enabled shows the waiting text; NFC present but switched off shows
        // the Enable button; no adapter means NFC is unsupported.
        if (NfcData.onResumeEnableForegroundDispatch(this)) {
        	enableButton.setVisibility(View.INVISIBLE);
        	contentText.setText("NFC scanning is started. Please put your NFC item near your phone...");
        } else if (NfcData.isNfcSupported(this) && !NfcData.isNfcEnabled(this)) {
        	enableButton.setVisibility(View.VISIBLE);
        	contentText.setText("NFC is not enabled. Please enable it first...");
        } else {
        	enableButton.setVisibility(View.INVISIBLE);
        	contentText.setText("Sorry, NFC is not supported on this device.");
        }
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the enable in onResume, so tags are caught only while this activity is in the
		// foreground.
		NfcData.onPauseDisableForegroundDispatch(this);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		String result = onNewIntentParseNfcItent(intent);
		// A null result means the intent had no NFC action or no tag; scanning then simply
		// continues.
		if (result != null) {
			// Finishes before the callback so the scanner closes once one tag has been reported.
			finish();
			invokeCallback(result);
		}
	}
	
	// views
    private TextView contentText;
    /**
     * Shown only when the device has NFC but it is turned off; it opens the NFC settings screen.
     */
    private Button enableButton;
    private Button cancelButton;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // parent layout
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        LayoutParams lpWrapContent = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        this.setContentView(layout, lpWrapContent);
        
        // content text
        contentText = new TextView(this);
        contentText.setText("TextView");
        // Sizes are fixed pixel values, not density-scaled.
        contentText.setLayoutParams(new LayoutParams(400, 120));
        layout.addView(contentText);
        
        // enable button
        enableButton = new Button(this);
        enableButton.setText("Enable");
        enableButton.setLayoutParams(new LayoutParams(200, 60));
        layout.addView(enableButton);
        enableButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// open nfc settings
				NfcData.openNfcSettings((Activity)v.getContext());
			}
		});
        
        // cancel button
        cancelButton = new Button(this);
        cancelButton.setText("Cancel");
        cancelButton.setLayoutParams(new LayoutParams(200, 60));
        layout.addView(cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel has to finish the activity itself, while the back press path relies on
				// super.onBackPressed and passes false.
				scanCancelled(true);
			}
		});
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	contentText = null;
    	enableButton = null;
    	cancelButton = null;
    }
    
    // handle out of area touch 
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
    	Rect windowRect = new Rect();
    	this.getWindow().getDecorView().getHitRect(windowRect);
    	// A touch-down whose point falls outside the decor view's hit rectangle is consumed and
    	// goes no further; every other event is dispatched normally.
    	return (!windowRect.contains((int)event.getX(), (int)event.getY()) && event.getAction() == MotionEvent.ACTION_DOWN) ? true : super.dispatchTouchEvent(event);
    }
    
    // callback on back pressed event
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    	// The callback still gets a "user cancelled." result when the user leaves with back.
    	scanCancelled(false);
    }
    
    // scan is cancelled
    private void scanCancelled(boolean callFinish) {
    	if (callFinish) {
    		finish();
    	}
		String result;
		try {
			JSONObject result_obj = new JSONObject();
			result_obj.put("result", "failed");
			result_obj.put("type", "nfc");
			result_obj.put("message", null);
			result_obj.put("error_message", "user cancelled.");
			result = result_obj.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			result = makeFailedResult("json format error on cancel.");
		}
		// Sent through the same callback as a scan result, so the receiver tells the two apart by
		// the "result" field.
		invokeCallback(result);
    }

}
