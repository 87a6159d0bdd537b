/*
 * Runs a two-step validation exchange with a remote server for a ScannerActivity. startTask with
 * TASK_ID_VALIDATE first posts a verify-device request. When that succeeds, onConnectionFinished
 * reads an app code and user id from the reply and posts an activation request carrying the
 * scanned code, scan type and optional location. Each request runs in an HttpConnectionTask that
 * calls back onConnectionFinished on this object. The activation auth header needs server_appcode
 * and server_userid, so it can only follow a successful verify-device reply. sendResult closes the
 * flow by stopping the task, copying reward fields into the activity on success and calling its
 * onNetworkResult.
 */
package com.pelvirel.android.sdk;

import android.location.Location;
import android.os.AsyncTask;
import android.util.Base64;

import com.pelvirel.android.json.JSONHelper;
import com.pelvirel.android.net.HttpConnectionTask;
import com.pelvirel.android.nfc.NfcData;
import com.pelvirel.android.util.MEKProperties;
import com.pelvirel.android.utils.SecurityHelper;
import com.pelvirel.android.utils.StringHelper;

import org.json.JSONObject;

@Deprecated
public class ScannerNetwork implements HttpConnectionTask.HttpConnectionTaskHandler
{
	/**
	 * VERIFYDEVICE and ACTIVATE are request steps passed to HttpConnectionTask as its id and read
	 * back with getID; APPGUEST is routed like VERIFYDEVICE in onConnectionFinished.
	 */
	protected static final int TASK_ID_NONE = 0;
	public static final int TASK_ID_VALIDATE = 1;
	protected static final int TASK_ID_APPGUEST = 2;
	protected static final int TASK_ID_ACTIVATE = 3;
	protected static final int TASK_ID_VERIFYDEVICE = 4;
	
	protected static final String URL_HOST_PROD = "https://prod-api.service.example";
	protected static final String URL_HOST_DEV = "https://dev-api.service.example";
	protected static final String URL_HOST_STAGE = "https://stage-api.service.example";
	
	protected static final String URL_PATH_DEVICE = "/verify_device";
	protected static final String URL_PATH_ACTIVATE = "/v1/activate_core";
	protected static final String SERVER_VERSION = "V1";
	
	/**
	 * Sent as the "scan_type" field of the activation body.
	 */
	protected static final String REQ_SCAN_TYPE_QR = "1";
	protected static final String REQ_SCAN_TYPE_NFC = "2";
	protected static final String REQ_SCAN_TYPE_DIRECT = "3";
	
	protected static final String REQ_CHIP_TYPE_NXP = "NXP";
	
	protected ScannerActivity activity_;
	protected HttpConnectionTask httpConnection_;
	/**
	 * currentTask_ selects the branch in onConnectionFinished, while internalTask_ only records
	 * the step last started.
	 */
	protected int currentTask_ = TASK_ID_NONE;
	protected int internalTask_ = TASK_ID_NONE;
	
	/**
	 * Compared with ScannerActivity.SERVER_TYPE_* in getServerURL; any value matching none of them
	 * falls back to the prod host.
	 */
	public int serverType = 0;	//0: prod, 1: dev, 2: stage
	
	protected String result_;	//raw response of the last finished connection
	
	/**
	 * Set from the verify-device reply and read by createAuthString; both are null before that
	 * reply arrives.
	 */
	protected String server_appcode;
	protected String server_userid;
	
	/**
	 * Only TASK_ID_VALIDATE sends a request; any other id just stores the activity and task.
	 */
	public void startTask(ScannerActivity activity, int task)
	{
		activity_ = activity;
		currentTask_ = task;
		switch(task)
		{
		case TASK_ID_VALIDATE:
				startTaskInternal(TASK_ID_VERIFYDEVICE);
			
			break;
		}
	}
	
	public void stopTask()
	{
		activity_ = null;
		currentTask_ = TASK_ID_NONE;
		
		if(httpConnection_ != null)
		{
			// Only a RUNNING connection is cancelled; a pending or finished one is just dropped.
			if(httpConnection_.getStatus() == AsyncTask.Status.RUNNING)
				httpConnection_.cancel(true);
			httpConnection_ = null;
		}
	}
	
	protected String getServerURL()
	{
		String urlhost;
		
		switch(serverType)
		{
		case ScannerActivity.SERVER_TYPE_PROD:
			urlhost = URL_HOST_PROD;
			break;
		case ScannerActivity.SERVER_TYPE_DEV:
			urlhost = URL_HOST_DEV;
			break;
		case ScannerActivity.SERVER_TYPE_STAGE:
			urlhost = URL_HOST_STAGE;
			break;
		default:
			urlhost = URL_HOST_PROD;
			break;
		}
		
		//the seltavex.server.url property, when set, replaces scheme, host and port
		return System.getProperty("seltavex.server.url", urlhost);
	}
	
	/**
	 * Builds one POST with a JSON body. The url stays null for any task other than VERIFYDEVICE or
	 * ACTIVATE; that case, or any exception such as a null activity_, falls through to
	 * sendResult(null, null), which reports failure.
	 */
	protected void startTaskInternal(int task)
	{
		internalTask_ = task;
		
		try
		{
			String url = null;
			MEKProperties headerValues = new MEKProperties();
			headerValues.put("Content-Type", "application/json");
			
			String requestMethod = "POST";
			
			JSONObject contentObj = null;
			
			String packagename = activity_.getPackageName();
			String serverUrl = getServerURL();
			
			
			
			switch(task)
			{
			case TASK_ID_VERIFYDEVICE:
				
				url = serverUrl +URL_PATH_DEVICE;
				
				String userid = activity_.getUserID();
				// userid may be null, which produces a shorter token.
				String key = createGuestAuthString(userid);
				
				headerValues.put("x-kinausu", key);
				
				contentObj = new JSONObject();
				contentObj.put("platform", "android");
				contentObj.put("appid", packagename);
				
				break;
				
			case TASK_ID_ACTIVATE:
				
				url = serverUrl + URL_PATH_ACTIVATE;
				// Uses server_appcode and server_userid, so this step must run after the
				// verify-device reply has been parsed.
				String key_activate = createAuthString();
				
				headerValues.put("x-kinausu", key_activate);
				
				contentObj = new JSONObject();
				contentObj.put("platform", "android");
				contentObj.put("appid", packagename);
				contentObj.put("code", activity_.getScanCode());
				
				String scanType = activity_.getScanType();
				
				// If the scan type matches none of the three constants, the body goes without
				// scan_type, serial_id and chip_type.
				if(scanType == ScannerActivity.SCAN_TYPE_NFC)
				{
					NfcData data = activity_.getNfcData();
					contentObj.put("scan_type", REQ_SCAN_TYPE_NFC);
					contentObj.put("serial_id", data.id);
					contentObj.put("chip_type", REQ_CHIP_TYPE_NXP);
				}
				else if(scanType == ScannerActivity.SCAN_TYPE_QRCODE)
				{
					contentObj.put("scan_type", REQ_SCAN_TYPE_QR);
					contentObj.put("serial_id", "QR");
					contentObj.put("chip_type", "QR");
				}
				else if(scanType == ScannerActivity.SCAN_TYPE_DIRECT)
				{
					contentObj.put("scan_type", REQ_SCAN_TYPE_DIRECT);
					contentObj.put("serial_id", "DIRECT");
					contentObj.put("chip_type", "DIRECT");
				}
				
				// Location is optional; coordinates are sent as strings.
				Location loc = activity_.getLocation();
				if(loc != null)
				{
					contentObj.put("latitude", String.valueOf(loc.getLatitude()));
					contentObj.put("longitude", String.valueOf(loc.getLongitude()));
				}
				
				break;
			}
			
			if(url != null)
			{
				
				
				// The step id passed here comes back through getID, so onConnectionFinished knows
				// which request finished.
				httpConnection_ = new HttpConnectionTask(this, task);
				httpConnection_.setRequestMethod(requestMethod);
				httpConnection_.setRequestProperties(headerValues);
				if(contentObj != null)
				{
					httpConnection_.setPostContent(contentObj.toString());
				}
				httpConnection_.execute(url);
				// Returning skips the failure report below; the outcome arrives later through
				// onConnectionFinished.
				return;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		sendResult(null, null);
	}
	
	@Override
	public void onConnectionFinished(HttpConnectionTask task)
	{
		// A non-DONE status forwards the task's error output as the raw result, with nothing
		// parsed.
		if(task.getResultStatus() == HttpConnectionTask.STATUS_DONE)
		{
			int taskid = task.getID();
			result_ = task.getResult();
			
			try
			{
				JSONObject resultObj = new JSONObject(result_);
				
				switch(currentTask_)
				{
				
				case TASK_ID_VALIDATE:
					// The reply must contain events[0].results.user with app_code and user_id; a
					// missing key throws and ends in the catch below.
					if(taskid ==TASK_ID_APPGUEST || taskid == TASK_ID_VERIFYDEVICE)	//after verify device
					{
						JSONObject results = resultObj.getJSONArray("events").getJSONObject(0).getJSONObject("results");
						JSONObject user = results.getJSONObject("user");
						
						server_appcode = user.getString("app_code");
						server_userid = user.getString("user_id");
						
						//next task is sending serial id API
						startTaskInternal(TASK_ID_ACTIVATE);
					}
					else if(taskid == TASK_ID_ACTIVATE)
					{
						//reward
						sendResult(result_, resultObj);
					}
					break;
				}
				
			}
			catch(Exception e)
			{
				// Passes the raw text with no parsed object, so sendResult parses it again.
				sendResult(result_, null);
			}
		}
		else
		{
			sendResult(task.getResultErrorOutput(), null);
		}
		
	}

	/**
	 * Success requires events[0].success to be true and results to hold reward_id, reward and sku
	 * strings. For example, {"events":[{"success":false}]} leaves succeed false. The activity
	 * still receives the raw data either way.
	 */
	protected void sendResult(String data, JSONObject dataObj)
	{
		int currenttask = currentTask_;	//stopTask() resets currentTask_ and activity_
		ScannerActivity activity = activity_;
		
		stopTask();
		
		// Used when a caller has the raw text but no parsed object.
		if(data != null && dataObj == null)
			dataObj = JSONHelper.newJSONObjectNoException(data);
		
		Boolean succeed = false;
		if(dataObj != null)
		{
			try
			{
				JSONObject results = dataObj.getJSONArray("events").getJSONObject(0);
				if(results.getBoolean("success"))
				{
					results = results.getJSONObject("results");
					
					activity.validation_rewardid = results.getString("reward_id");
					activity.validation_reward = results.getString("reward");
					activity.validation_sku = results.getString("sku");
					
					succeed = true;
				}
			}
			catch(Exception e)
			{
				
			}
		}
		
		activity.onNetworkResult(currenttask, data, succeed);
	}
	
	/**
	 * time is Unix seconds cast to int. The hash covers domain, time, source and the optional
	 * userid. The token "V1:time:source:hash[:userid]" is UTF-8 encoded and Base64 encoded without
	 * line breaks. A null userid gives four colon-separated parts, otherwise five.
	 */
	protected String createGuestAuthString(String userid)
	{
		
		String time = String.valueOf((int)(System.currentTimeMillis() / 1000));
		
		String source = "unhashed";
		String domain = "secret";
		
		String compare = domain + time + source;
		
		if(userid != null)
			compare += userid;
		
		String encrypted = SecurityHelper.md5(compare);
		
		// An empty hash makes the header value empty rather than throwing.
		if(encrypted.length() == 0)
			return "";	//md5 error
		
		String result = SERVER_VERSION+":"+time+":"+source+":"+encrypted;
		
		if(userid != null)
			result += ":"+userid;
		
		return Base64.encodeToString(StringHelper.stringGetBytes(result, "UTF-8"), Base64.NO_WRAP);
	}
	
	protected String createAuthString()
	{
		String time = String.valueOf((int)(System.currentTimeMillis() / 1000));
		
		String source = "unhashed";
		String domain = "secret";
		
		String appcode = server_appcode;
		String userid = server_userid;
		
		// Unlike the guest token, appcode appears only inside the hash, and userid comes before
		// the hash in the token. A null field is concatenated as the text "null".
		String compare = domain + appcode + time + source + userid;
		
		String encrypted = SecurityHelper.md5(compare);
		
		if(encrypted.length() == 0)
			return "";	//md5 error
		
		String result = SERVER_VERSION + ":" + time + ":" + source + ":" + userid + ":" + encrypted;
		// Bytes come from the platform default charset, not an explicit UTF-8 as in
		// createGuestAuthString.
		return Base64.encodeToString(result.getBytes(), Base64.NO_WRAP);
	}
}
