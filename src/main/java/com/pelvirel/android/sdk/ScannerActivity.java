/*
 * Runs a scan flow as a small state machine: a code arrives from a ZXing decode, an NFC intent or
 * a direct-code extra, then a location is fetched, the code is validated over the network, and a
 * JSON result is returned. changeState holds every transition, onResume chooses the state to enter
 * from the current intent, and onPause parks the flow in STATE_PAUSE while remembering where it
 * was. Each result goes both to a static, reflectively invoked callback and into the activity
 * result intent. The static launch helpers fire a willShowScanner event through that same callback
 * before starting the activity.
 */
package com.pelvirel.android.sdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationProvider;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.Result;
import com.google.zxing.android.BaseCaptureActivity;
import com.pelvirel.android.location.LocationHelper;
import com.pelvirel.android.net.NetworkManager;
import com.pelvirel.android.nfc.NfcData;
import com.pelvirel.android.utils.CallbackHandler;
import com.pelvirel.android.utils.SystemHelper;

import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class ScannerActivity extends BaseCaptureActivity
	implements View.OnClickListener, LocationListener {
	
	final private static String LOG_TAG = ScannerActivity.class.getSimpleName();
	
	/**
	 * Intent extra keys read in onCreateInitContent and onResume; INTENT_EXTRA_KEY_RESULT carries
	 * the JSON built by makeResult back to the caller.
	 */
	public static final String INTENT_EXTRA_KEY_FORCECAMERADISPLAY = "com.pelvirel.android.sdk.ScannerActivity.INTENT_EXTRA_KEY_FORCECAMERADISPLAY";
	public static final String INTENT_EXTRA_KEY_DIRECTCODE = "com.pelvirel.android.sdk.ScannerActivity.INTENT_EXTRA_KEY_DIRECTCODE";
	public static final String INTENT_EXTRA_KEY_DIRECTTYPE = "com.pelvirel.android.sdk.ScannerActivity.INTENT_EXTRA_KEY_DIRECTTYPE";
	public static final String INTENT_EXTRA_KEY_UIANIMATION = "com.pelvirel.android.sdk.ScannerActivity.INTENT_EXTRA_KEY_UIANIMATION";
	public static final String INTENT_EXTRA_KEY_RESULT = "com.pelvirel.android.sdk.ScannerActivity.INTENT_EXTRA_KEY_RESULT";
	public static final String INTENT_EXTRA_KEY_SERVER = "com.pelvirel.android.sdk.ScannerActivity.INTENT_EXTRA_KEY_SERVER";
	
	/**
	 * DEFAULT and PROD share the value 0, so an unset server type means production.
	 */
	public static final int SERVER_TYPE_DEFAULT = 0;
	public static final int SERVER_TYPE_PROD = 0;
	public static final int SERVER_TYPE_DEV = 1;
	public static final int SERVER_TYPE_STAGE = 2;
	
	/**
	 * Written to "error_code" in failure JSON; the JSON-format code also appears in the hand-built
	 * fallback string.
	 */
	public static final int ERROR_CODE_NO_ERROR = 0;
	public static final int ERROR_CODE_USER_CANCELLED = 1;
	public static final int ERROR_CODE_JSON_FORMAT = 2;
	public static final int ERROR_CODE_NETWORK_ERROR = 3;
	public static final int ERROR_CODE_SERVER_ERROR = 4;
	
	public static final String SCAN_TYPE_QRCODE = "qrcode";
	public static final String SCAN_TYPE_NFC = "nfc";
	public static final String SCAN_TYPE_DIRECT = "direct";
	
	/**
	 * STATE_PAUSE is a parking state: entering it stores the previous state in stateToResume_ for
	 * onResume to restore.
	 */
	private static final int STATE_PAUSE = 0;
	private static final int STATE_SCANCODE = 1;
	private static final int STATE_GETLOCATION = 2;
	private static final int STATE_VALIDATE = 3;
	private static final int STATE_RETURN = 4;
	private static final int STATE_DIRECTCODE = 5;
	
	protected int state_;
	protected int stateToResume_;
	
	protected String scanText_;
	protected String rawCode_;
	protected NfcData nfcData_;
	protected Location location_;
	
	protected ScannerUIView uiView_;
	
	protected LocationHelper locationHelper_;
	/**
	 * Fixes older than 7200 seconds (two hours) are rejected by isLocationNew; the 10-second
	 * timeout is passed to requestLocation.
	 */
	protected int locationExpiredSeconds_ = 7200;
	protected int locationServiceTimeoutSeconds_ = 10;
	
	protected ScannerNetwork network_;
	protected int serverType_;
	/**
	 * Boxed, and reset to false by startNetworkTask before each validation; STATE_RETURN unboxes
	 * it.
	 */
	protected Boolean validation_succeed;
	protected String validation_result;
	public String validation_rewardid;
	public String validation_reward;
	public String validation_sku;
	
	protected String scanType_;
	protected String uniqueId_;
	protected String directCode_;
	protected String directType_;
	
	/**
	 * Static and shared by every instance, so the most recently registered callback receives all
	 * results and events.
	 */
	private static CallbackHandler cbHandler_;
	/**
	 * Position in the callback's parameter array where invokeCallback places the result string.
	 */
	private static int cbResultIndex_;
	
	
	// can be set by calling setServerType before startActivity
	protected static int classServerType_ = SERVER_TYPE_DEFAULT;
	
	
	
	/**
	 * Reads the extras once at creation: a direct code turns the resume target into
	 * STATE_DIRECTCODE, and its type defaults to "direct" when none is given.
	 */
	@Override
	protected void onCreateInitContent()
	{
		super.onCreateInitContent();
		
		Intent intent = getIntent();
		boolean uiAnimation = intent.getBooleanExtra(INTENT_EXTRA_KEY_UIANIMATION, false);
		// The per-intent server extra takes priority over the class-wide value set by
		// setServerType.
		serverType_ = intent.getIntExtra(INTENT_EXTRA_KEY_SERVER, classServerType_);
		
		uiView_ = new ScannerUIView(this, this, uiAnimation);
		((ViewGroup)findViewById(android.R.id.content)).addView(uiView_.getContentView());
		
		state_ = STATE_PAUSE;
		stateToResume_ = STATE_SCANCODE;
		
		directCode_ = intent.getStringExtra(INTENT_EXTRA_KEY_DIRECTCODE);
		if(directCode_ != null) {
			directType_ = intent.getStringExtra(INTENT_EXTRA_KEY_DIRECTTYPE);
			if(directType_ == null)
				directType_ = SCAN_TYPE_DIRECT;
			
			stateToResume_ = STATE_DIRECTCODE;
		}
		
		mHideCamera = false;  // default is open camera;
	}
	
	/**
	 * Works out the scan input and mHideCamera before super.onResume, so the base class sees the
	 * final camera setting, and only then enters the chosen state.
	 */
	@Override
	protected void onResume()
	{
		NfcData.onResumeEnableForegroundDispatch(this);
		
		Intent intent = getIntent();
		
		// A direct code is used once: moving the target to STATE_GETLOCATION keeps a later resume
		// from feeding the same code in again.
		if(stateToResume_ == STATE_DIRECTCODE) {
			scanType_ = directType_;
			setScanText(directCode_);
			
			stateToResume_ = STATE_GETLOCATION;
			
			mHideCamera = true;  // directcode don't need camera and viewfinder;
		}
		else {
			String nfcAction = NfcData.nfcIntentAction(intent);
			// An NFC intent counts only when resuming into scanning; because onNewIntent keeps
			// that intent, this guard stops a resume in the middle of validation from restarting
			// with the same tag.
			if(nfcAction != null && stateToResume_ == STATE_SCANCODE) {
				if(NfcData.isIntentPassNfc(intent)) {
					mHideCamera = true;
				}
				
				NfcData nfc = NfcData.parseIntent(intent);
				if(nfc != null) {
					scanType_ = SCAN_TYPE_NFC;
					// The tag's URI is preferred as the scan text; the tag id is used only when
					// there is no URI.
					if(nfc.uri != null) {
						setScanText(nfc.uri.toString());
					}
					else {
						setScanText(nfc.id);
					}
					nfcData_ = nfc;
					
					stateToResume_ = STATE_GETLOCATION;
				}
			}
		}
		
		// Applied last so it overrides the direct-code and NFC choices: true shows the camera and
		// false hides it.
		if(intent != null) {
			if(intent.hasExtra(INTENT_EXTRA_KEY_FORCECAMERADISPLAY)) {
				mHideCamera = !intent.getBooleanExtra(INTENT_EXTRA_KEY_FORCECAMERADISPLAY, true);
			}
		}
		
		super.onResume();
		
		// Forced so the enter step runs even when state_ already equals the target.
		changeState(stateToResume_, true);
	}
	
	@Override
	protected void onPause()
	{
		NfcData.onPauseDisableForegroundDispatch(this);
		
		// Entering STATE_PAUSE saves the current state for the next resume and, if the state
		// really changed, stops location requests and the network task.
		changeState(STATE_PAUSE, true);
		
		super.onPause();
	}
	
	@Override
	protected void onNewIntent(Intent newIntent) {
		
		super.onNewIntent(newIntent);
		// Replaces the stored intent so the following onResume reads the new NFC intent through
		// getIntent.
		setIntent(newIntent);
	}
	
	@Override
	public void handleDecode(Result result, Bitmap barcode, float scaleFactor) {
		// Decodes that arrive outside scanning are ignored, so frames after the first hit cannot
		// overwrite the captured code.
		if(state_ == STATE_SCANCODE) {
			scanType_ = SCAN_TYPE_QRCODE;
			setScanText(result.getText());
			
			changeState(STATE_GETLOCATION, true);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Reports a cancellation without finishing here; the default back handling then closes the
		// activity.
		sendResult(makeResult(false, ERROR_CODE_USER_CANCELLED, "user cancelled."), false);
		super.onBackPressed();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		uiView_.onWindowFocusChanged(hasFocus);
		
		super.onWindowFocusChanged(hasFocus);
	}
	
	
	/**
	 * Enter steps run on a real change or when forced, but cleanup and any work such as location
	 * or network calls happen only on a real change. For example, going from GETLOCATION to
	 * VALIDATE stops the location helper and then starts validation, while a forced call into the
	 * current state only refreshes the tip text and animation.
	 */
	protected void changeState(int newState, boolean forceChange) {
		int oldState = state_;
		boolean isNewState = oldState != newState;
		if(isNewState || forceChange) {
			state_ = newState;
			
			// release stateObj when state truly changed 
			if(isNewState) {
				// release location helper;
				if(locationHelper_ != null) {
					locationHelper_.stopRequesting();
					locationHelper_ = null;
				}
				// stop current network task;
				if(network_ != null) {
					network_.stopTask();
				}
			}
			
			// hide all relative view first;
			uiView_.getViewByTag(ScannerUIView.TAG_BUTTON_ENABLENFC).setVisibility(View.GONE);
			
			// do enter process
			switch(state_) {
			case STATE_PAUSE:
				// Remembers where the flow was so onResume can re-enter that state.
				stateToResume_ = oldState;
				break;
			case STATE_SCANCODE:
				uiView_.setTipText("Scan a QR Code");
				// Both tips start as QR-only; NFC is added to the tip when it is enabled, and the
				// enable-NFC button is shown when NFC is supported but switched off.
				if(NfcData.isNfcSupported(this)) {
					if(NfcData.isNfcEnabled(this)) {
						uiView_.setTipText("Scan a QR Code or a NFC item");
					}
					else {
						uiView_.getViewByTag(ScannerUIView.TAG_BUTTON_ENABLENFC).setVisibility(View.VISIBLE);
					}
				}
				break;
			case STATE_GETLOCATION:
				uiView_.setTipText("Getting location...");
				uiView_.startProgressingAnimation();
				
				if(isNewState) {
					if(locationHelper_ == null)
						locationHelper_ = new LocationHelper(this);
					
					// If the request cannot start, validation proceeds without a location and the
					// location fields are left out of the result.
					if(!locationHelper_.requestLocation(LocationHelper.ANY_PROVIDER, 0, 0, this, true, locationServiceTimeoutSeconds_)) {
						changeState(STATE_VALIDATE, true);
					}
				}
				
				break;
			case STATE_VALIDATE:
				uiView_.setTipText("Validating...");
				uiView_.startProgressingAnimation();
				
				if(isNewState) {
					// With no network, a failure result is sent and the activity finishes without
					// contacting the server.
					if(NetworkManager.isNetworkAvailable(this)) {
						startNetworkTask(ScannerNetwork.TASK_ID_VALIDATE);
					}
					else {
						sendResult(makeResult(false, ERROR_CODE_NETWORK_ERROR, "no available network."), true);
					}
				}
				
				break;
			case STATE_RETURN:
				if(isNewState) {
					// validation_succeed was set by onNetworkResult just before this state was
					// entered.
					if(validation_succeed) {
						sendResult(makeResult(true, ERROR_CODE_NO_ERROR, null), true);
					}
					else {
						sendResult(makeResult(false, ERROR_CODE_SERVER_ERROR, "server error."), true);
					}
				}
				break;
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		// The tag is unboxed from an Integer, so every clickable view given this listener needs an
		// Integer tag.
		int tag = (Integer)v.getTag();
        switch (tag) {
            case ScannerUIView.TAG_BUTTON_ENABLENFC:
            	NfcData.openNfcSettings(this);
                break;
        }
    }
	
	/**
	 * Derives the short code from the last path segment, with dashes removed and the length capped
	 * at 10. For example, "a/b/12-34-56789-012" gives "12-34-56789-012", then "123456789012", then
	 * "1234567890"; null text leaves "UNKNOWN".
	 */
	protected void setScanText(String text) {
		scanText_ = text;
		rawCode_ = "UNKNOWN";
		
		if(scanText_ != null) {
			int pathPos = scanText_.lastIndexOf('/');
			String rawCode = pathPos==-1?scanText_:scanText_.substring(pathPos+1);  // use last path piece;
			rawCode = rawCode.replace("-", ""); // use rawcode only (for old code format, remove possible'-') 
			if(rawCode.length()>10)
				rawCode = rawCode.substring(0, 10);  // substring old qrcode to 10 digits for old qrcode only;
			
			rawCode_ = rawCode;
		}
	}
	
	/**
	 * Built lazily and cached; makeResult reads uniqueId_ directly, so user_id shows up in results
	 * only after this has been called.
	 */
	public String getUserID() {
		if(uniqueId_ == null) {
			String separator = "|";
			uniqueId_ = "android" + separator + SystemHelper.getOSBuildSerial() + separator + SystemHelper.getAndroidID(this);
		}
		
		return uniqueId_;
	}
	
	public String getScanType() {
		return scanType_;
	}
	
	public String getScanText() {
		return scanText_;
	}
	
	public String getScanCode() {
		return rawCode_;
	}
	
	public NfcData getNfcData() {
		return nfcData_;
	}
	
	public Location getLocation() {
		return location_;
	}
	
	/**
	 * The network helper is created once with this activity's server type, and validation fields
	 * are cleared first so an earlier outcome cannot leak into a new run.
	 */
	public void startNetworkTask(int taskId) {
		if(network_ == null) {
			network_ = new ScannerNetwork();
			network_.serverType = serverType_;
		}
		
		switch(taskId) {
		case ScannerNetwork.TASK_ID_VALIDATE:
			validation_succeed = false;
			validation_result = null;
			break;
		}
		
		network_.startTask(this, taskId);
	}
	
	/**
	 * A null result ends the flow with a network error. Otherwise the outcome is stored and the
	 * flow moves to STATE_RETURN unforced, so a repeated result while already in STATE_RETURN
	 * sends nothing more.
	 */
	public void onNetworkResult(int taskId, String result, Boolean succeed) {
		switch(taskId) {
		case ScannerNetwork.TASK_ID_VALIDATE:
			if(result == null) {
				sendResult(makeResult(false, ERROR_CODE_NETWORK_ERROR, "network error."), true);
				return;
			}
			
			validation_succeed = succeed;
			validation_result = result;
			
			changeState(STATE_RETURN, false);
			break;
		}
	}
	
	/**
	 * Acts only while waiting for a location; a stale fix is ignored and the activity keeps
	 * waiting for a newer one.
	 */
	@Override
	public void onLocationChanged(Location location) {
		if(state_ == STATE_GETLOCATION) {
			if(LocationHelper.isLocationNew(location, locationExpiredSeconds_)) {
				location_ = location;
				
				changeState(STATE_VALIDATE, true);
			}
		}
	}
	
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		if(state_ == STATE_GETLOCATION) {
			// For any of these statuses, the last known location is used instead, and it may be
			// null, leaving out coordinates, before validation begins.
			if (status == LocationProvider.OUT_OF_SERVICE ||
					status == LocationProvider.TEMPORARILY_UNAVAILABLE ||
					status == -1)
			{
				location_ = locationHelper_.getLastKnownLocation(); 
				
				changeState(STATE_VALIDATE, true);
			}
		}
	}
	
	@Override
	public void onProviderEnabled(String provider) {
	}
	
	@Override
	public void onProviderDisabled(String provider) {
	}
	
	
	/**
	 * Notifies the static callback first, then sets RESULT_OK even for failures; callers tell
	 * outcomes apart by the "result" field in the JSON.
	 */
	protected void sendResult(String jsonResult, boolean finish) {
		invokeCallback(jsonResult);
		
		Intent resultIntent = new Intent();
		resultIntent.putExtra(ScannerActivity.INTENT_EXTRA_KEY_RESULT, jsonResult);
		setResult(Activity.RESULT_OK, resultIntent);
		
		if(finish)
			finish();
	}
	
	/**
	 * Success adds scan details and only the optional fields that are set; failure carries the
	 * code, message and any server text. JSONObject.put with a null value removes the key, so a
	 * null errorMessage leaves out "error_message". On a JSONException, a fixed failure string
	 * with code 2 is returned.
	 */
	protected String makeResult(boolean succeeded, int errorCode, String errorMessage) {
        String result_str = null;
        try {
        	JSONObject result_obj = new JSONObject();
        	if(succeeded) {
	            result_obj.put("result", "succeeded");
	            result_obj.put("message", scanText_);
	            result_obj.put("type", scanType_);
	            result_obj.put("user_id", uniqueId_);
	            if(location_ != null) {
		            result_obj.put("location_latitude",  location_.getLatitude());
		            result_obj.put("location_longitude", location_.getLongitude());
	            }
	            if(rawCode_ != null)
	            	result_obj.put("raw_code", rawCode_);
	            if(validation_rewardid != null)
	            	result_obj.put("validation_rewardid", validation_rewardid);
	            if(validation_reward != null)
	            	result_obj.put("validation_reward", validation_reward);
	            if(validation_sku != null)
	            	result_obj.put("validation_sku", validation_sku);
	            if(validation_result != null)
	            	result_obj.put("validation_result", validation_result);
        	}
        	else {
        		result_obj.put("result", "failed");
	            result_obj.put("error_code", errorCode);
	            result_obj.put("error_message", errorMessage);
	            if(validation_result != null)
	            	result_obj.put("validation_result", validation_result);
        	}
            
            result_str = result_obj.toString();
            
        } catch (JSONException e) {
        	e.printStackTrace();
        	result_str = "{\"result\":\"failed\",\"error_code\":"+ERROR_CODE_JSON_FORMAT+",\"error_message\":\"json format error.\"}";
        }
        
        return result_str;
	}
	
	
	/*
	 * Static Methods
	 */
	
	public static void setUnityCallback(String unityObjName, String unityObjMethod) {
		// Calls UnityPlayer.UnitySendMessage(objectName, methodName, result) by reflection, with
		// the result going into the third argument.
		cbHandler_ = new CallbackHandler("com.unity3d.player.UnityPlayer", "UnitySendMessage", new Class[]{ String.class, String.class, String.class },
				null, new Object[]{ unityObjName, unityObjMethod, null });
		cbResultIndex_ = 2;
	}
	
	public static void setAndroidCallback(String androidCls, String androidMtd, Object androidObj) {
		// Calls a single-String method by reflection on the given class and object, with the
		// result going into its only argument.
		cbHandler_ = new CallbackHandler(androidCls, androidMtd, new Class[]{ String.class },
				androidObj, new Object[]{ null });
		cbResultIndex_ = 0;
	}
	
	/**
	 * Writes the result into the shared parameter array and then invokes it; nothing happens when
	 * no callback has been registered.
	 */
	public static void invokeCallback(String result) {
		if(cbHandler_ != null) {
	    	cbHandler_.parameters[cbResultIndex_] = result;
			cbHandler_.invoke();
		}
	}
	
	/**
	 * Changes the default for activities started afterwards, used only when an intent carries no
	 * server extra.
	 */
	public static void setServerType(int serverType) {
		classServerType_ = serverType;
	}
	
	public static void startActivityFromActivity(Activity activity, int requestCode) {
		startActivityFromActivityIntent(activity, requestCode, null);
	}
	
	/**
	 * Sends a willShowScanner event to the registered callback, copies the caller's extras, and
	 * forces UI animation on. A request code above 0 uses startActivityForResult; 0 or less uses
	 * plain startActivity, which returns no result.
	 */
	public static void startActivityFromActivityIntent(Activity activity, int requestCode, Intent intent) {
		// call event callback
    	try {
    		JSONObject json = new JSONObject();
			json.put("event", "willShowScanner");
			invokeCallback(json.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	
    	// prepare for launch activity
    	Intent callIntent = new Intent(activity, ScannerActivity.class);
    	if(intent != null)
    		callIntent.putExtras(intent);
    	callIntent.putExtra(INTENT_EXTRA_KEY_UIANIMATION, true);
    	
    	if(requestCode>0) {
    		activity.startActivityForResult(callIntent, requestCode);
    	}
    	else {
    		activity.startActivity(callIntent);
    	}
	}
	
}
