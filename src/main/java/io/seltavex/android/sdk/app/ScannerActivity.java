/*
 * Obtains one code from a camera QR scan, an NFC intent, or a string passed in the starting
 * intent, shortens it, and returns it to the caller as JSON in the result intent, either directly
 * or after running an activation task. onStart reads the intent extras and builds the overlay
 * view. onResume checks camera permission and then takes direct or NFC content, while handleDecode
 * takes camera results. The flag waitingForContent_ lets only the first content through to
 * onScannerActivityScannedContent, which builds the task parameters and ends in sendResult with a
 * string from makeResult. Static helpers build the same parameters as JSON strings and run tasks
 * without the activity through CallbackBridge, which reports to a weakly held TaskCallback.
 */
package io.seltavex.android.sdk.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.zxing.Result;
import com.google.zxing.android.BaseCaptureActivity;
import com.pelvirel.android.json.JSONHelper;
import com.pelvirel.android.net.NetworkManager;
import com.pelvirel.android.nfc.NfcData;
import com.pelvirel.android.os.HandlerHelper;
import com.pelvirel.android.util.MEKLog;

import io.seltavex.android.sdk.content.SeltavexNfc;
import io.seltavex.android.sdk.content.SeltavexSdk;
import io.seltavex.android.sdk.task.PcoTask;
import io.seltavex.android.sdk.task.PcoTaskFactory;
import io.seltavex.android.sdk.task.PcoTaskName;
import io.seltavex.android.sdk.task.PcoTaskParam;
import io.seltavex.android.sdk.task.PcoTaskResult;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses adjust behaviour through the protected hooks getScannerUIView and the
 * onScannerActivity methods, while the final lifecycle overrides fix the order of permission
 * check, content intake and NFC dispatch.
 */
public class ScannerActivity extends BaseCaptureActivity implements PcoTask.Callback
{
	/**
	 * Keys for extras of the starting intent: DIRECTCONTENT holds a string, RESULT carries the
	 * JSON answer back, and the rest are booleans read in onStart.
	 */
	public static final String INTENT_EXTRA_KEY_DIRECTCONTENT = "io.seltavex.android.sdk.ScannerActivity.INTENT_EXTRA_KEY_DIRECTCODE";
	public static final String INTENT_EXTRA_KEY_NOACTIVATION = "io.seltavex.android.sdk.ScannerActivity.INTENT_EXTRA_KEY_NOACTIVATION";
	public static final String INTENT_EXTRA_KEY_HIDECEMERA = "io.seltavex.android.sdk.ScannerActivity.INTENT_EXTRA_KEY_HIDECEMERA";
	public static final String INTENT_EXTRA_KEY_HIDETITLE = "io.seltavex.android.sdk.ScannerActivity.INTENT_EXTRA_KEY_HIDETITLE";
	public static final String INTENT_EXTRA_KEY_HIDETIP = "io.seltavex.android.sdk.ScannerActivity.INTENT_EXTRA_KEY_HIDETIP";
	public static final String INTENT_EXTRA_KEY_HIDECORE = "io.seltavex.android.sdk.ScannerActivity.INTENT_EXTRA_KEY_HIDECORE";
	public static final String INTENT_EXTRA_KEY_RESULT = "io.seltavex.android.sdk.ScannerActivity.INTENT_EXTRA_KEY_RESULT";

	/**
	 * Values placed in the "error_code" field of a failed JSON result; NETWORK_ERROR is produced
	 * only by CallbackBridge.
	 */
	public static final int ERROR_CODE_NO_ERROR = 0;
	public static final int ERROR_CODE_USER_CANCELLED = 1;
	public static final int ERROR_CODE_JSON_FORMAT = 2;
	public static final int ERROR_CODE_NETWORK_ERROR = 3;
	public static final int ERROR_CODE_SERVER_ERROR = 4;
	
	/**
	 * Values of contentType_, which decide which field getContentString reads and which code
	 * source goes into the task parameters.
	 */
	public static final String CONTENT_TYPE_QRCODE = "QRCODE";
	public static final String CONTENT_TYPE_DIRECT = "DIRECT";
	public static final String CONTENT_TYPE_NFC = "NFC";
	
	public static final String TASK_ACTIVATECORE = PcoTaskName.ACTIVATE_CORE;
	
	private final static String LOG_TAG = ScannerActivity.class.getSimpleName();
	
	/**
	 * Cleared by whichever intake path accepts content first, and never set back, so later scans
	 * or NFC intents in the same activity are ignored.
	 */
	protected boolean waitingForContent_ = true;

	protected ScannerUIView uiView_;
	protected String contentType_;
	/**
	 * True for direct content, false for camera scans, and for NFC taken from
	 * NfcData.isIntentPassNfc.
	 */
	protected boolean isContentFromOutside_ = false;
	protected NfcData nfcData_;
	protected String qrcodeString_;
    protected PcoTask activateTask_;
    protected String directContent_;
    /**
     * The caller's wish from the HIDECEMERA extra; onResume applies it only when camera permission
     * is granted.
     */
    protected boolean mHideCameraSet;
    protected boolean noActivation_;

    @Override
    final protected void onCreateInitContent()
    {
    	super.onCreateInitContent();
    	
    	MEKLog.setDebugFromAppDebuggable(this);
    	
    	MEKLog.d(LOG_TAG, "Package name: " + this.getApplicationContext().getPackageName());
    }
    
	@Override
	protected void onStart()
	{
		Intent i = getIntent();
		// Extras are read on every start; because onNewIntent calls setIntent, a newer intent's
		// extras apply from the next start.
		noActivation_ = i.getBooleanExtra(INTENT_EXTRA_KEY_NOACTIVATION, false);

		// Each HIDE extra clears its bit from DISPLAY_FLAG_ALL; for example, HIDETITLE and HIDETIP
		// together leave every bit except TITLE and TIP.
		int displayFlag = ScannerUIView.DISPLAY_FLAG_ALL;
		
		if (i.getBooleanExtra(INTENT_EXTRA_KEY_HIDETITLE, false)) {
			displayFlag &= ~ScannerUIView.DISPLAY_FLAG_TITLE;
		}
		if (i.getBooleanExtra(INTENT_EXTRA_KEY_HIDECORE, false)) {
			displayFlag &= ~ScannerUIView.DISPLAY_FLAG_CORE;
		}
		if (i.getBooleanExtra(INTENT_EXTRA_KEY_HIDETIP, false)) {
			displayFlag &= ~ScannerUIView.DISPLAY_FLAG_TIP;
		}
		
		// A fresh view is built on every start, because onScannerActivityStop destroys the
		// previous one and sets the field to null.
		uiView_ = getScannerUIView(displayFlag);
		if (uiView_ != null)
		{
			((ViewGroup) findViewById(android.R.id.content)).addView(uiView_.getContentView());
		}
		
		directContent_ = i.getStringExtra(INTENT_EXTRA_KEY_DIRECTCONTENT);
		mHideCameraSet = i.getBooleanExtra(INTENT_EXTRA_KEY_HIDECEMERA, false);
		permissionRequested_ = false;
		
		super.onStart();
	}

	protected ScannerUIView getScannerUIView(int displayFlag) {
		return new ScannerUIView(this, displayFlag);
	}
	
	/**
	 * Runs once the content type and its matching field are set, so getContentString returns the
	 * accepted content.
	 */
	protected void onScannerActivityScannedContent()
	{
		// Example of the code trace: "a/b/AB-CD-123456789" keeps "AB-CD-123456789", loses its
		// dashes to give 13 characters, and is cut to "ABCD123456".
		MEKLog.d(LOG_TAG, "Scanned code: " + getContentCode(getContentString()));
		
		Bundle params = new Bundle();
		params.putString(PcoTaskParam.SELTAVEX_CODE, getContentCode(getContentString()));

		if (CONTENT_TYPE_QRCODE.equals(contentType_))
		{
			params.putString(PcoTaskParam.SELTAVEX_CODE_SOURCE, PcoTaskParam.CODE_SOURCE_QRCODE);
		}
		else if (CONTENT_TYPE_NFC.equals(contentType_))
		{
			params.putString(PcoTaskParam.SELTAVEX_CODE_SOURCE, PcoTaskParam.CODE_SOURCE_NFC);
			
			if (nfcData_ != null)
			{
				params.putString(PcoTaskParam.SELTAVEX_CODE_NFCTAGID, nfcData_.id);
			}
		}
		else if (CONTENT_TYPE_DIRECT.equals(contentType_))
		{
			params.putString(PcoTaskParam.SELTAVEX_CODE_SOURCE, PcoTaskParam.CODE_SOURCE_DIRECT);
		}
		
		// Without activation the result is a success holding raw_code and the parameter bundle as
		// activation_params, and the activity finishes at once.
		if (noActivation_)
		{
			this.sendResult(makeResult(true, ERROR_CODE_NO_ERROR, null, null, params), true);
		}
		else
		{
			// Keeps the task so onDestroy can cancel it.
			activateTask_ = PcoTaskFactory.executeTask(TASK_ACTIVATECORE, params, this);
			
			// The activating status stays until onPcoTaskFinished sends the result and finishes
			// the activity.
			uiView_.setViewStatus(ScannerUIView.STATUS_ACTIVATING);
		}
	}
	
	protected void onScannerActivityPause()
	{
	}
	
	/**
	 * Called from onStop; a running activation goes on, and its result finishes the activity.
	 * uiView_ becomes null here, and later calls that use it without a check would throw.
	 */
	protected void onScannerActivityStop()
	{
		if (uiView_ != null)
		{
			uiView_.destroy();
			uiView_ = null;
		}
	}
	
	/**
	 * Moves the view only out of its initialized state; it runs before content intake in onResume,
	 * so direct or NFC content taken on the first resume still starts from the scanning status.
	 */
	protected void onScannerActivityResume()
	{
		String view_status = uiView_.getViewStatus();
		if (ScannerUIView.STATUS_INITIALIZED.equals(view_status))
		{
			uiView_.setViewStatus(waitingForContent_ ? ScannerUIView.STATUS_SCANNING : ScannerUIView.STATUS_ACTIVATING);
		}
	}
	
	public final void hideCamera()
	{
		// The camera is closed only on the first call; repeated calls just keep the flag set.
		if (!mHideCamera) closeCamera();
		mHideCamera = true;
	}
	
	public final boolean isHideCamera()
	{
		return mHideCamera;
	}
	
	public final String getContentType()
	{
		return contentType_;
	}
	
	public final boolean isContentFromOutside()
	{
		return isContentFromOutside_;
	}
	
	public final NfcData getNfcData()
	{
		return nfcData_;
	}
	
	/**
	 * Returns null when no content has been accepted yet, or when NFC data has no URI.
	 */
	public final String getContentString()
	{
		if (CONTENT_TYPE_QRCODE.equals(contentType_))
		{
			return qrcodeString_;
		}
		else if (CONTENT_TYPE_NFC.equals(contentType_))
		{
			if (nfcData_ != null && nfcData_.uri != null)
			{
				return nfcData_.uri.toString();
			}
		}
		else if (CONTENT_TYPE_DIRECT.equals(contentType_))
		{
			return directContent_;
		}
		
		return null;
	}
	
	// Takes the last path segment, drops dashes and keeps at most 10 characters
	private static String getContentCode(String content)
	{
		String code = null;
		
		if (content != null)
		{
			// Content without '/' is used whole; content ending in '/' leaves an empty string,
			// which is returned as an empty code rather than null.
			int webIndex = content.lastIndexOf('/');
			if (webIndex != -1)
			{
				content = content.substring(webIndex + 1);
			}
			
			content = content.replace("-", "");
			if (content.length() > 10)
			{
				code = content.substring(0, 10);
			}
			else
			{
				code = content;
			}
		}
		
		return code;
	}
	
	@Override
	final protected void onResume()
	{
		// Paired with the disable call in onPause, so NFC foreground dispatch is on only while the
		// activity is resumed.
		NfcData.onResumeEnableForegroundDispatch(this);
		
		// Camera permission is checked on every resume: without it the camera is hidden whatever
		// the caller asked; with it the caller's HIDECEMERA choice applies.
		if (!checkPermissions(Manifest.permission.CAMERA, PERMISSIONS_REQUEST_CAMERA))
		{
			mHideCamera = true;
		} else {
			mHideCamera = mHideCameraSet;
		}

		onScannerActivityResume();
		
		Intent intent = getIntent();
		
		// Direct content is checked before NFC; once either path clears waitingForContent_, later
		// resumes skip both.
		if (directContent_ != null && waitingForContent_)
		{
			isContentFromOutside_ = true;
			contentType_ = CONTENT_TYPE_DIRECT;
			waitingForContent_ = false;
			
			onScannerActivityScannedContent();
		}
		else
		{
			// The intent may be one stored by onNewIntent, so a tag that arrives while the
			// activity is open is handled on the following resume.
			String nfcAction = NfcData.nfcIntentAction(intent);
			if (nfcAction != null && waitingForContent_)
			{
				NfcData data = NfcData.parseIntent(intent);
				if (data != null)
				{
					isContentFromOutside_ = NfcData.isIntentPassNfc(intent);
					contentType_ = CONTENT_TYPE_NFC;
					nfcData_ = data;
					waitingForContent_ = false;
					
					onScannerActivityScannedContent();
				}
			}
		}
		
		SeltavexNfc.addForegroundIgnorePrefix(getClass().getName(), null);
		
		super.onResume();
	}

	/**
	 * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
	 */
	private final static int PERMISSIONS_REQUEST_CAMERA = 1;
	
	// Set by a request, cleared in onStart: a refusal does not bring the dialog straight back, but
	// returning to the screen asks again.
	private boolean permissionRequested_;

	/**
	 * Returns true only when permission is already granted. Otherwise it shows a rationale toast
	 * where one is due, and starts a request once each time the screen starts; it returns false.
	 * The grant then takes effect on the next onResume.
	 */
	private boolean checkPermissions(String permission, int permissionsRequest) {
		boolean showCameraAccess = false;
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					permission)) {
				// Show an explanation to the user
				Toast.makeText(this, "Please allow camera access to scan a QR-Code.", Toast.LENGTH_SHORT).show();
			}
			if (!permissionRequested_) {
				permissionRequested_ = true;
				ActivityCompat.requestPermissions(this,
						new String[]{permission},
						permissionsRequest);
			}
		} else {
			// Permission has already been granted
			showCameraAccess = true;
		}
		return showCameraAccess;
	}

	// Callback with the request from calling requestPermissions(...)
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case PERMISSIONS_REQUEST_CAMERA: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				}
				return;
			}
		}
	}
	
	@Override
	final protected void onPause()
	{		
		// Dispatch is turned off before the pause hook and super.onPause.
		NfcData.onPauseDisableForegroundDispatch(this);
		
		onScannerActivityPause();
		
		super.onPause();
	}
	
	@Override
	protected void onStop()
	{
		onScannerActivityStop();
		
		super.onStop();
	}
	
	@Override
	protected void onDestroy()
	{
		// Cancels an activation still running when the activity is destroyed and drops the
		// reference.
		if (activateTask_ != null)
		{
			activateTask_.cancel(true);
			activateTask_ = null;
		}
		
		super.onDestroy();
	}
	
	@Override
	final protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		
		// getIntent otherwise keeps returning the intent that started the activity, and onResume
		// would never see the new NFC intent.
		setIntent(intent);
	}
	
	/**
	 * Only the first decode is used; after it waitingForContent_ is false and further results are
	 * ignored.
	 */
	final public void handleDecode(Result rawResult, Bitmap barcode, float scaleFactor)
	{
		if (waitingForContent_)
		{
			isContentFromOutside_ = false;
			contentType_ = CONTENT_TYPE_QRCODE;
			qrcodeString_ = rawResult.getText();
			waitingForContent_ = false;
			
			onScannerActivityScannedContent();
		}
	}
	
	@Override
	public final void onBackPressed()
	{
		// The cancel JSON is set as the result before super.onBackPressed, so the caller receives
		// it when the activity closes.
		sendResult(makeResult(false, ERROR_CODE_USER_CANCELLED, "user cancelled.", null), false);
		super.onBackPressed();
	}
	
	@Override
	public final void onWindowFocusChanged(boolean hasFocus)
	{
		uiView_.onWindowFocusChanged(hasFocus);
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	final public void onPcoTaskFinished(PcoTaskResult result)
	{		
		// Success adds raw_code and the task's result_array; failure reports SERVER_ERROR with
		// whatever result_array the task returned.
		if (result.isSucceeded())
		{
			sendResult(makeResult(true, ERROR_CODE_NO_ERROR, null, result), true);
		}
		else
		{
			sendResult(makeResult(false, ERROR_CODE_SERVER_ERROR, "server error.", result), true);
		}
	}
	
	/**
	 * The result code is always RESULT_OK; success or failure is told only by the "result" field
	 * of the JSON string.
	 */
	protected void sendResult(String jsonResult, boolean finish)
	{
        Intent intent = new Intent();
        intent.putExtra(INTENT_EXTRA_KEY_RESULT, jsonResult);
        setResult(RESULT_OK, intent);
        
        if (finish)
        {
        	finish();
        }
	}

	protected String makeResult(boolean isSucceeded, int errorCode, String errorMessage, PcoTaskResult taskResult)
	{
		return makeResult(isSucceeded, errorCode, errorMessage, taskResult, null);
	}

	/**
	 * Example of a failure string: {"result":"failed","error_code":1,"error_message":"user
	 * cancelled."}. On success raw_code comes from the current content, and activation_params is
	 * stored as a JSON string, not a nested object.
	 */
	protected String makeResult(boolean isSucceeded, int errorCode, String errorMessage, PcoTaskResult taskResult, Bundle bundleResult)
	{
		try
		{
	        JSONObject result_obj = new JSONObject();
	        
	        if (isSucceeded)
	        {
	        	result_obj.put("result", "succeeded");
	        	
	    		String rawCode = getContentCode(getContentString());
	    		if (rawCode != null)
	    		{
	        		result_obj.put("raw_code", rawCode);
	    		}
	        	
	        }
	        else
	        {
	        	result_obj.put("result", "failed");
	    		result_obj.put("error_code", errorCode);
	    		result_obj.put("error_message", errorMessage);
	        }
	        
	    	if (taskResult != null)
	    	{
	    		JSONArray result_array = taskResult.getJSONArray();
	    		if (result_array != null)
	    		{
					result_obj.put("result_array", result_array);
	    		}
	    	}
	    	
	    	if (bundleResult != null)
	    	{
	    		JSONObject jobj = JSONHelper.fromBundle(bundleResult);
	    		if (jobj != null)
	    		{
	    			result_obj.put("activation_params", jobj.toString());
	    		}
	    	}
	        
			return result_obj.toString();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
	        // The fallback is written by hand so a JSON result is returned even when building the
	        // object fails.
	        return "{\"result\":\"failed\",\"error_code\":" + ERROR_CODE_JSON_FORMAT + ",\"error_message\":\"json format error.\"}";
		}
	}
	
	/**
	 * The overloads convert a JSON string to a JSONObject and then to a Bundle before handing it
	 * to a new CallbackBridge, so tasks can run without this activity.
	 */
	public static void executeTask(String taskName, String jsonString, TaskCallback callback, long delayInMs)
	{
		executeTask(taskName, JSONHelper.newJSONObjectNoException(jsonString), callback, delayInMs);
	}
	
	public static void executeTask(String taskName, JSONObject jsonObject, TaskCallback callback, long delayInMs)
	{
		executeTask(taskName, JSONHelper.toBundle(jsonObject), callback, delayInMs);
	}

	public static void executeTask(String taskName, Bundle bundle, TaskCallback callback, long delayInMs)
	{
		CallbackBridge bridge = new CallbackBridge(taskName, bundle, callback);
		bridge.delayExecuteTask(delayInMs);
	}
	
	/**
	 * Builds the same parameters as the activity's NFC path as a JSON string, but returns null
	 * when the intent has no NFC action or its data has no URI.
	 */
	public static String getTaskParamsStringFromNfcItent(Intent intent)
	{
		String nfcAction = NfcData.nfcIntentAction(intent);
		if (nfcAction == null)
		{
			return null;
		}
		
		NfcData data = NfcData.parseIntent(intent);
		if (data == null || data.uri == null)
		{
			return null;
		}
		
		Bundle params = new Bundle();
		params.putString(PcoTaskParam.SELTAVEX_CODE, getContentCode(data.uri.toString()));
		params.putString(PcoTaskParam.SELTAVEX_CODE_SOURCE, PcoTaskParam.CODE_SOURCE_NFC);
		params.putString(PcoTaskParam.SELTAVEX_CODE_NFCTAGID, data.id);
		
		return JSONHelper.fromBundle(params).toString();
	}
	
	/**
	 * Builds the QR-source parameters as a JSON string for executeTask; returns null for null
	 * content.
	 */
	public static String getTaskParamsStringFromQRContent(String content)
	{
		if (content == null)
		{
			return null;
		}

		Bundle params = new Bundle();
		params.putString(PcoTaskParam.SELTAVEX_CODE, getContentCode(content));
		params.putString(PcoTaskParam.SELTAVEX_CODE_SOURCE, PcoTaskParam.CODE_SOURCE_QRCODE);

		return JSONHelper.fromBundle(params).toString();
	}
	
	/**
	 * Builds the direct-source parameters as a JSON string for executeTask; returns null for null
	 * content.
	 */
	public static String getTaskParamsStringFromDirectContent(String content)
	{
		if (content == null)
		{
			return null;
		}
		
		Bundle params = new Bundle();
		params.putString(PcoTaskParam.SELTAVEX_CODE, getContentCode(content));
		params.putString(PcoTaskParam.SELTAVEX_CODE_SOURCE, PcoTaskParam.CODE_SOURCE_DIRECT);
		
		return JSONHelper.fromBundle(params).toString();
	}
	
	/**
	 * Receives the task name, the bridge's copy of the parameters and the JSON result string.
	 */
	public static interface TaskCallback
	{
		public void onScannerActivityTaskCallback(String taskName, Bundle taskParams, String result);
	}
	
	/**
	 * Runs one task after a delay and turns its outcome into a JSON string for a TaskCallback.
	 */
	private static final class CallbackBridge implements PcoTask.Callback
	{
		// The task and its steps hold their callbacks only weakly, so a started bridge, and through
		// it its task, stays here until the task has finished.
		private static final Set<CallbackBridge> runningBridges_ = Collections.synchronizedSet(new HashSet<CallbackBridge>());
		
		private String taskName_;
		private Bundle taskParams_;
		private WeakReference<TaskCallback> callbackWeakRef_;
		private PcoTask task_;
		
		public CallbackBridge(String taskName, Bundle taskParams, TaskCallback callback)
		{
			taskName_ = taskName;
			// The clone keeps later changes to the caller's bundle out of the task and out of the
			// callback arguments.
			taskParams_ = (taskParams != null) ? (Bundle) taskParams.clone() : null;
			// Held weakly, so the bridge does not keep the caller alive; if the caller has been
			// collected, the result is dropped.
			callbackWeakRef_ = new WeakReference<>(callback);
		}
		
		public void delayExecuteTask(long delayInMs)
		{
			HandlerHelper.delayCall(new Runnable()
			{
				@Override
				public void run()
				{
					// Network is checked when the delay ends, not when the call is made; without
					// network the callback gets a NETWORK_ERROR string and no task starts.
					if (!NetworkManager.isNetworkAvailable(SeltavexSdk.getApplication()))
					{
				        String resultString = "{\"result\":\"failed\",\"error_code\":" + ERROR_CODE_NETWORK_ERROR + ",\"error_message\":\"no available network.\"}";
						invokeCallback(resultString);
					}
					else
					{
						// Registered before the task starts so it is already held while the task
						// runs; onPcoTaskFinished removes it.
						runningBridges_.add(CallbackBridge.this);
						task_ = PcoTaskFactory.executeTask(taskName_, taskParams_, CallbackBridge.this);
					}
				}
			}, delayInMs);
		}
		
		private void invokeCallback(String resultString)
		{
			TaskCallback callback = callbackWeakRef_.get();
			if (callback != null)
			{
				callback.onScannerActivityTaskCallback(taskName_, taskParams_, resultString);
			}
		}
		
		@Override
		public void onPcoTaskFinished(PcoTaskResult result)
		{
			// Removed first so the bridge is released even if building the result throws.
			runningBridges_.remove(this);
			String resultString = null;
			try
			{
		        JSONObject result_obj = new JSONObject();
		        
		        // Unlike makeResult, this result carries only the outcome and result_array, with
		        // no raw_code or error fields.
		        if (result.isSucceeded())
		        {
		        	result_obj.put("result", "succeeded");
		        }
		        else
		        {
		        	result_obj.put("result", "failed");
		        }
		        

		    	if (result != null)
		    	{
		    		JSONArray result_array = result.getJSONArray();
		    		if (result_array != null)
		    		{
						result_obj.put("result_array", result_array);
		    		}
		    	}
		        
				resultString = result_obj.toString();
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				resultString = "{\"result\":\"failed\",\"error_code\":" + ERROR_CODE_JSON_FORMAT + ",\"error_message\":\"json format error.\"}";
			}
			
			invokeCallback(resultString);
		}
	}
}
