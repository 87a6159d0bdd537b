/*
 * Runs the base class's QR capture with a text tip laid over the bottom and reports the outcome to
 * SeltavexSdk. A decode stores the text and finishes the screen, and Back records a cancellation.
 * In both cases the activity passes itself to SeltavexSdk.handleQRCodeScanner, where the result
 * can be read through getContent and isCancelled. Without camera permission it asks for it and
 * sets the inherited mHideCamera flag on resume.
 */
package io.seltavex.android.sdk.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.Result;
import com.google.zxing.android.BaseCaptureActivity;
import com.pelvirel.android.utils.LayoutHelper;
import com.pelvirel.android.utils.SystemHelper;

import io.seltavex.android.sdk.content.SeltavexSdk;

public final class QRCodeScannerActivity extends BaseCaptureActivity {

	private static final String LOG_TAG = QRCodeScannerActivity.class.getSimpleName();
	
	private static final int PERMISSIONS_REQUEST_CAMERA = 1;
	
	/**
	 * Null after a cancellation, otherwise the text of the decoded result.
	 */
	private String content_;
	private boolean isCancelled_;
	// Set by a request, cleared in onStart: a refusal does not bring the dialog straight back, but
	// returning to the screen asks again.
	private boolean permissionRequested_;

	@Override
	protected final void onCreateInitContent() {
		// The overlay is added after the base class's own content setup has run.
		super.onCreateInitContent();
		this.initUI();
	}
	
	private void initUI() {
		
		RelativeLayout contentView = LayoutHelper.relativeLayout(this, Gravity.NO_GRAVITY);
		// The root overlay fills its parent.
		LayoutHelper.relativeParamsMatchParent(contentView);
		
		int defaultMarginBottom = SystemHelper.getPXFromDP(this, 8);
		
		//bottom section
		LinearLayout bottomView = LayoutHelper.linearLayout(this, LinearLayout.VERTICAL, Gravity.CENTER_HORIZONTAL);
		// Pins the tip column to the bottom centre of the overlay.
		LayoutHelper.relativeParamsWrapContent(bottomView, new int[] { RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.CENTER_HORIZONTAL });
		contentView.addView(bottomView);
		
		//tip
		TextView tipText = new TextView(this);
		tipText.setTextColor(Color.WHITE);
		tipText.setTextSize(24);
		tipText.setText("Scan a QR-Code");
		// Leaves an 8 dp gap, converted to pixels, below the tip text.
		LayoutHelper.linearParamsWrapContent(tipText).setMargins(0, 0, 0, defaultMarginBottom);
		bottomView.addView(tipText);
		
		ViewGroup decorView = (ViewGroup) findViewById(android.R.id.content);
		// Added to the activity's content frame, so it is drawn over the views that are already
		// there.
		decorView.addView(contentView);
	}
	
	@Override
	protected void onStart() {
		permissionRequested_ = false;
		super.onStart();
	}

	@Override
	protected void onResume() {
		// The flag is set before super.onResume, so it is in place when the base class's resume
		// runs.
		if (!this.checkPermissions(Manifest.permission.CAMERA, PERMISSIONS_REQUEST_CAMERA)) {
			mHideCamera = true;
		}
		
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		this.setIntent(intent);
	}
	
	public final void handleDecode(Result rawResult, Bitmap barcode, float scaleFactor) {
		content_ = rawResult.getText();
		// Both fields are set before finish and before the SDK is handed this activity.
		isCancelled_ = false;
		this.finish();
		
		SeltavexSdk.handleQRCodeScanner(this);
	}
	
	@Override
	public final void onBackPressed() {
		// Runs the base Back handling first, then records a cancellation with null content and
		// notifies the SDK.
		super.onBackPressed();
		
		content_ = null;
		isCancelled_ = true;
		SeltavexSdk.handleQRCodeScanner(this);
	}
	
	
	/**
	 * Returns true only when already granted; otherwise it shows a toast where a rationale is due,
	 * asks for permission once each time the screen starts, and returns false.
	 */
	private boolean checkPermissions(String permission, int requestCode) {
		boolean result = false;
		
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				Toast.makeText(this, "Please allow camera access to scan a QR-Code.", Toast.LENGTH_SHORT).show();
			}
			if (!permissionRequested_) {
				permissionRequested_ = true;
				ActivityCompat.requestPermissions(this, new String[] { permission }, requestCode);
			}
		} else {
			result = true;
		}
		
		return result;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case PERMISSIONS_REQUEST_CAMERA:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				// Permission Granted
				
			} else {
				// Permission Denied
				
			}
			break;
			
		default:
			break;
		}
	}
	
	
	public String getContent() {
		return content_;
	}
	
	public boolean isCancelled() {
		return isCancelled_;
	}
	
}
