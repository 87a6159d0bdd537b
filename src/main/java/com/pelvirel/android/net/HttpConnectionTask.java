package com.pelvirel.android.net;

import android.net.Uri;
import android.os.AsyncTask;

import com.pelvirel.android.util.MEKLog;
import com.pelvirel.android.util.MEKProperties;
import com.pelvirel.android.utils.StreamHelper;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * AsyncTask that runs one HTTP request on a background thread and keeps the body, error stream
 * text and any exception on the instance for the handler to read afterwards.
 */
public class HttpConnectionTask extends AsyncTask<String, Integer, String> {
	private static final String	LOG_TAG = HttpConnectionTask.class.getSimpleName();
	
	////////////////////////////////////////////////////////////////
	// Public Constants
	////////////////////////////////////////////////////////////////

	// Request Methods
	public static final String METHOD_GET = "GET";
	public static final String METHOD_POST = "POST";
	public static final String METHOD_HEAD = "HEAD";
	public static final String METHOD_OPTIONS = "OPTIONS";
	public static final String METHOD_PUT = "PUT";
	public static final String METHOD_DELETE = "DELETE";
	public static final String METHOD_TRACE = "TRACE";

	/**
	 * Handler Interface for Task
	 */
	public interface HttpConnectionTaskHandler {
		/**
		 * connection finished
		 * @param task finished task
		 */
		void onConnectionFinished(HttpConnectionTask task);
	}

	////////////////////////////////////////////////////////////////
	// Public Member Variables
	////////////////////////////////////////////////////////////////
	
	public static final int STATUS_DONE = 0;
	public static final int STATUS_ERROR = 1;

	/**
	 * Timeouts are in milliseconds and are read when connectUrl runs, so they must be set before
	 * start() to take effect.
	 */
	public int connectTimeOut = 15000;
	public int readTimeOut = 10000;
	
	////////////////////////////////////////////////////////////////
	// Protected Member Variables
	////////////////////////////////////////////////////////////////
	
	// handler for result
	protected WeakReference<HttpConnectionTaskHandler> handlerRef_;
	
	// id of this task
	protected int id_;
	// endpoint url string
	protected String urlString_;
	// endpoint url
	protected URL url_;
	// connection
	protected HttpURLConnection urlConnection_;
	// request method
	protected String requestMethod_ = METHOD_GET;
	// request properties
	protected MEKProperties requestProperties_;
	// post string to send
	protected String postString_;
	// result of request
	protected String result_;
	// result of request error
	protected String resultErrorOutput_;
	// result of exception if caught
	protected Exception resultException_;
	
	////////////////////////////////////////////////////////////////
	// Public Methods
	////////////////////////////////////////////////////////////////
	
	/**
	 * Constructor
	 * @param handler handler for result
	 * @param id id of this task
	 */
	public HttpConnectionTask(HttpConnectionTaskHandler handler, int id) {
		// Held weakly so a pending request does not keep the handler (often an Activity) alive; if
		// it has been collected, onPostExecute simply skips the callback.
		handlerRef_ = new WeakReference<HttpConnectionTaskHandler>(handler);
		id_ = id;
	}

	/**
	 * Constructor
	 * @param id id of this task
	 */
	public HttpConnectionTask(int id) {
		this(null, id);
	}
	
	/**
	 * Constructor
	 * @param handler handler for result
	 */
	public HttpConnectionTask(HttpConnectionTaskHandler handler) {
		this(handler, 0);
	}

	////////////////////////////////////////////////////////////////
	// Override Methods
	////////////////////////////////////////////////////////////////
	
	@Override
	protected void onPreExecute() {
		;
	}

	@Override
	protected String doInBackground(String... params) {
		// Only the first parameter is used; start() passes urlString_ here.
		return connectUrl(params[0]);
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		;
	}
	
	@Override
	protected void onPostExecute(String result) {
		if (handlerRef_ != null) {
			HttpConnectionTaskHandler handler = handlerRef_.get();
			// The handler reads the outcome from this task through getResult, getResultErrorOutput
			// and getResultException, not from the result argument.
			if (handler != null) {
				handler.onConnectionFinished(this);
			}
		}
	}
	
	////////////////////////////////////////////////////////////////
	// Connection Methods
	////////////////////////////////////////////////////////////////
	
	public String connectUrl(String urlString) {
		MEKLog.d(LOG_TAG, urlString);
		if (requestMethod_.equals(METHOD_POST)) {
			MEKLog.d(LOG_TAG, "POST: " + postString_);
		}
		urlString_ = urlString;

		// Every field from the previous run is cleared first, so a reused task never reports a
		// stale result or exception.
		url_ = null;
		urlConnection_ = null;
		result_ = null;
		resultErrorOutput_ = null;
		resultException_ = null;
		
		InputStream is = null;
		OutputStream os = null;
		try {
			// initialize connection
			url_ = new URL(urlString_);
			urlConnection_ = (HttpURLConnection)url_.openConnection();
			urlConnection_.setConnectTimeout(connectTimeOut);
			urlConnection_.setReadTimeout(readTimeOut);
			urlConnection_.setDoInput(true);
			// set request properties
			if (requestProperties_ != null) {
				for (String key : requestProperties_.stringPropertyNames()) {
					urlConnection_.setRequestProperty(key, requestProperties_.getProperty(key));
				}
			}
			// send post content
			if (postString_ != null) {
				// Setting doOutput makes HttpURLConnection send POST, which is why
				// setRequestMethod is called only in the else branch.
				urlConnection_.setDoOutput(true);
				byte[] outputBytes = postString_.getBytes("UTF-8");
				// The length is the UTF-8 byte count, not the character count: "é" is one char but
				// two bytes.
				urlConnection_.setFixedLengthStreamingMode(outputBytes.length);
				os = urlConnection_.getOutputStream();
				os.write(outputBytes);
				os.flush();
			} else {
				urlConnection_.setRequestMethod(requestMethod_);
			}
			// get result from InputStream
			is = urlConnection_.getInputStream();
			result_ = StreamHelper.stringFromInputStream(is);
			MEKLog.d(LOG_TAG, result_);
		} catch (Exception e) {
			// Reached when the connection or the body read failed, e.g. on a 4xx/5xx status where
			// getInputStream throws; the server's error body is then taken from getErrorStream.
			if (urlConnection_ != null && (is == null || result_ == null)) {
				// if result is null, get error string from ErrorStream
				resultErrorOutput_ = StreamHelper.stringFromInputStreamNoException(urlConnection_.getErrorStream(), true);
			}
			// A non-null exception is what makes getResultStatus report STATUS_ERROR, even when
			// the error output was read successfully.
			resultException_ = e;
			MEKLog.e(LOG_TAG, resultErrorOutput_, e);
		} finally {
			StreamHelper.closeInputStreamNoException(is);
			StreamHelper.closeOutputStreamNoException(os);
			// The connection is released on both success and failure, so getUrlConnection only
			// allows inspecting headers and status after the run, not further I/O.
			if (urlConnection_ != null) {
				urlConnection_.disconnect();
			}
		}
		return result_;
	}
	
	public void start() {
		// AsyncTask allows execute only once per instance; calling start() again throws
		// IllegalStateException.
		execute(new String[] {urlString_});
	}
	
	public int getID() {
		return id_;
	}
	
	public String getURLString() {
		return urlString_;
	}

	public void setURLString(String urlString) {
		this.urlString_ = urlString;
	}
	
	public URL getURL() {
		return url_;
	}

	public HttpURLConnection getUrlConnection() {
		return urlConnection_;
	}

	public String getRequestMethod() {
		return requestMethod_;
	}

	public void setRequestMethod(String method) {
		requestMethod_ = method;
		// Any method other than POST drops the pending body, because a non-null postString_ would
		// force a POST in connectUrl.
		if (!METHOD_POST.equals(method)) {
			postString_ = null;
		}
	}
	
	/**
	 * Set request properties. Request properties are added to urlConnection.
	 * @param keyValues KeyValues to set
	 */
	public void setRequestProperties(MEKProperties keyValues) {
		// Stored as a clone so later changes to the caller's object do not affect the request; a
		// null argument throws here.
		requestProperties_ = keyValues.clone();
	}
	
	/**
	 * POST Contents as String
	 * @param string post content
	 */
	public void setPostContent(String string) {
		postString_ = string;
		// Passing null clears the body but leaves requestMethod_ as it was.
		if (postString_ != null) {
			requestMethod_ = METHOD_POST;
		}
	}
	
	/**
	 * Contents to POST as key-value format String
	 * @param keyValues key-values to post
	 */
	public void setPostKeyValues(MEKProperties keyValues) {
		String string = null;
		if (keyValues != null) {
			Uri.Builder builder = new Uri.Builder();
			for (String key : keyValues.stringPropertyNames()) {
				builder.appendQueryParameter(key, keyValues.getProperty(key));
			}
			// Produces form-encoded text such as "a=1&b=x%20y"; key order follows
			// stringPropertyNames and is not guaranteed.
			string = builder.build().getEncodedQuery();
		}
		// A null keyValues clears the POST body.
		setPostContent(string);
	}
	
	/**
	 * Get status of task
	 * @return STATUS of task
	 */
	public int getResultStatus() {
		return (resultException_ == null ? STATUS_DONE : STATUS_ERROR);
	}
	
	/**
	 * Get result of request
	 * @return result string
	 */
	public String getResult() {
		return result_;
	}
	
	/**
	 * Get error output of request
	 * @return result error string
	 */
	public String getResultErrorOutput() {
		return resultErrorOutput_;
	}
	
	/**
	 * Get exception of task if occurred
	 * @return Exception
	 */
	public Exception getResultException() {
		return resultException_;
	}
}
