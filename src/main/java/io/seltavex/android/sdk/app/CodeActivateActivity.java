/*
 * Shows an activation screen whose three states are driven by SeltavexSdk callbacks. While resumed
 * it registers itself as the SDK's activate callback. onActivateCodeReady starts the activation,
 * shows the code and runs the animation, and onActivateCodeDone reveals the three buttons. Leaving
 * through the activate button or Back resets the screen, finishes, clears the callback and tells
 * the SDK to finish or to cancel.
 */
package io.seltavex.android.sdk.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvirel.android.util.MEKLog;
import com.pelvirel.android.utils.ActivityHelper;

import io.seltavex.android.sdk.content.SeltavexCode;
import io.seltavex.android.sdk.content.SeltavexSdk;

public final class CodeActivateActivity extends Activity implements View.OnClickListener, SeltavexSdk.ActivateCallback {
	
	/**
	 * setStatus decides which views show. INITIALIZED hides the three buttons and clears the code,
	 * ACTIVATING hides them and runs the core animation, and FINISHED stops the animation and
	 * shows them.
	 */
	private static final int STATUS_INITIALIZED = 1;
	private static final int STATUS_ACTIVATING = 2;
	private static final int STATUS_FINISHED = 3;
	
	private static final int ERROR_INVALIDCODE = 1;
	
	private static final String LOG_TAG = CodeActivateActivity.class.getSimpleName();
	
	
	private View centralAppView_;
	private Button activateButton_;
	private TextView codeTextView_;
	private ImageView coreStaticView_;
	private Button otherAppButton_;
	
	private int status_;
	
	/**
	 * The last code passed by an SDK callback. It is attached to the intent for the other app and
	 * cleared whenever the status returns to INITIALIZED.
	 */
	private SeltavexCode currentCode_;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// ColorDrawable takes an ARGB value, so the window behind the layout is half-transparent
		// black.
		this.getWindow().setBackgroundDrawable(new ColorDrawable(0x7F000000));
		this.setContentView(ActivityHelper.getResourceId(this, "layout", "activity_codeactivate"));
		
		coreStaticView_ = (ImageView) findViewById(ActivityHelper.getResourceId(this, "id", "activate_corestatic"));
		
		activateButton_ = (Button) findViewById(ActivityHelper.getResourceId(this, "id", "activate_activatebtn"));
		activateButton_.setOnClickListener(this);
		
		centralAppView_ = findViewById(ActivityHelper.getResourceId(this, "id", "activate_centralcorepanel"));
		centralAppView_.setOnClickListener(this);
		
		otherAppButton_ = (Button) findViewById(ActivityHelper.getResourceId(this, "id", "activate_anotherappbtn"));
		otherAppButton_.setOnClickListener(this);
		// The drawable is named after the last segment of the sibling package, lowercased, e.g.
		// "app2" for "com.example.app2".
		otherAppButton_.setBackgroundResource(ActivityHelper.getResourceId(this, "drawable", this.getAnotherAppPackageName(true).toLowerCase()));
		
		codeTextView_ = (TextView) findViewById(ActivityHelper.getResourceId(this, "id", "activate_codetext"));
		
		TextView textView = (TextView) findViewById(ActivityHelper.getResourceId(this, "id", "activate_centralcoretext"));
		textView.setText(ActivityHelper.getResourceId(this, "string",
				this.checkCentralCoreInstalled(false) ? "login_centralapp" : "install_centralapp"));
		
		this.setStatus(STATUS_INITIALIZED);
		
		MEKLog.d(LOG_TAG, "CodeActivateActivity created");
	}
	
	@Override
	protected void onResume() {
		// Registered again on every resume and cleared only in closeAndActivate and
		// closeAndCancel.
		SeltavexSdk.setActivateCallback(this);
		super.onResume();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		this.setIntent(intent);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Runs after the default Back handling, then resets the screen and reports the
		// cancellation to the SDK.
		this.closeAndCancel();
	}
	
	public void onClick(View v) {
		if (v == activateButton_) {
			this.closeAndActivate();
			
		} else if (v == centralAppView_) {
			this.checkCentralCoreInstalled(true);
			
		} else if (v == otherAppButton_) {
			String anotherPackageName = this.getAnotherAppPackageName(false);
			
			// The action is "powercoreintent." followed by the sibling's full package name, e.g.
			// "powercoreintent.com.example.app2".
			Intent intent = new Intent("powercoreintent." + anotherPackageName);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			if (currentCode_ != null) {
				currentCode_.putCodeToIntent(intent);
			}
			// If nothing handles the action, the failure is only logged and the screen stays open.
			try {
				startActivity(intent);
			} catch (Exception e) {
				MEKLog.e(LOG_TAG, "Open the other app failed: " + anotherPackageName);
			}
		}
	}
	
	public void onActivateCodeReady(SeltavexCode pcode) {
		currentCode_ = pcode;
		
		// Tells the SDK to start activating this code. The screen reaches FINISHED only through
		// onActivateCodeDone.
		SeltavexSdk.startActivateCode();
		
		String code = pcode.getContentCode();
		// A ten-character code is split 5-5 for display, e.g. "ABCDE12345" shows as "ABCDE-12345".
		// Other lengths are shown as they are.
		if (code != null && code.length() == 10) {
			code = code.substring(0, 5) + "-" + code.substring(5, 10);
		}
		codeTextView_.setText(code);
		this.setStatus(STATUS_ACTIVATING);
		
		MEKLog.d(LOG_TAG, "start activating code: " + pcode.getContent());
	}
	
	public void onActivateCodeDone(SeltavexCode pcode) {
		currentCode_ = pcode;
		this.setStatus(STATUS_FINISHED);
		
		MEKLog.d(LOG_TAG, "activating done: " + pcode.getActivationResult().result);
	}
	
	
	private void closeAndActivate() {
		// Resetting to INITIALIZED also drops currentCode_ before the SDK is told to finish.
		this.setStatus(STATUS_INITIALIZED);
		
		MEKLog.d(LOG_TAG, "close activating");
		
		this.finish();
		SeltavexSdk.setActivateCallback(null);
		SeltavexSdk.finishActivateCode();
	}
	
	private void closeAndCancel() {
		this.setStatus(STATUS_INITIALIZED);
		
		MEKLog.d(LOG_TAG, "activating cancelled");
		
		this.finish();
		SeltavexSdk.setActivateCallback(null);
		SeltavexSdk.cancelActivateCode();
	}
	
	
	private void setStatus(int status) {
		switch (status) {
		case STATUS_INITIALIZED:
			currentCode_ = null;
			coreStaticView_.clearAnimation();
			activateButton_.setVisibility(View.INVISIBLE);
			centralAppView_.setVisibility(View.INVISIBLE);
			otherAppButton_.setVisibility(View.INVISIBLE);
			
			codeTextView_.setText(null);
			break;
			
		case STATUS_ACTIVATING:
			coreStaticView_.clearAnimation();
			coreStaticView_.startAnimation(AnimationUtils.loadAnimation(this, ActivityHelper.getResourceId(this, "anim", "pco_corelayer3_animation")));
			activateButton_.setVisibility(View.INVISIBLE);
			centralAppView_.setVisibility(View.INVISIBLE);
			otherAppButton_.setVisibility(View.INVISIBLE);
			break;
			
		case STATUS_FINISHED:
			coreStaticView_.clearAnimation();
			activateButton_.setVisibility(View.VISIBLE);
			centralAppView_.setVisibility(View.VISIBLE);
			otherAppButton_.setVisibility(View.VISIBLE);
			break;
			
		default:
			break;
		}
		status_ = status;
	}
	
	
	// Swaps the trailing '1'/'2' of this app's package name to get the sibling app
	private String getAnotherAppPackageName(boolean lastPart) {
		String packageName = SeltavexSdk.getAppPackageName();
		int last = packageName.length() - 1;
		// For example, "com.example.app1" becomes "com.example.app2". Any last character other
		// than '1' becomes '1', so "com.example.app2" gives "com.example.app1".
		String targetName = packageName.substring(0, last) + (packageName.charAt(last) == '1' ? "2" : "1");
		
		if (lastPart) {
			int index = targetName.lastIndexOf('.');
			// With lastPart, only the text after the final dot is kept, e.g. "app2". A name
			// without a dot is returned whole, because lastIndexOf gives -1.
			targetName = targetName.substring(index + 1, targetName.length());
		}
		
		return targetName;
	}
	
	/**
	 * Checks for the central app's launch intent. When start is true it also launches the app, or
	 * opens a web page through ACTION_VIEW if the app is not installed. It returns whether the
	 * launch intent exists, and false if anything threw.
	 */
	private boolean checkCentralCoreInstalled(boolean start) {
		boolean installed = false;
		try {
			Intent intent = getPackageManager().getLaunchIntentForPackage("fdm.seltavex");
			
			if (start) {
				if (intent != null) {
					startActivity(intent);
					
				} else {
					Intent externalIntent = new Intent(Intent.ACTION_VIEW);
					externalIntent.setData(Uri.parse("https://rink.hockeyapp.net/manage/apps/APP_ID"));
					startActivity(externalIntent);
				}
			}
			
			installed = (intent != null);
		} catch (Exception e) {
			MEKLog.e(LOG_TAG, "Open central app failed", e);
		}
		
		return installed;
	}
	
}
