/*
 * Stand-in for the camera capture screen of the QR scanner library. There is no camera here: a
 * plain view stands where the preview would be, shown unless mHideCamera, and the decoder's part
 * is played by whoever calls handleDecode with a code.
 */
package com.google.zxing.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.google.zxing.Result;

public class BaseCaptureActivity extends Activity {

	protected boolean mHideCamera;

	private View previewView_;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		previewView_ = new View(this);
		previewView_.setBackgroundColor(Color.DKGRAY);
		setContentView(previewView_);
		onCreateInitContent();
	}

	/**
	 * Called from onCreate once the preview is in place, for subclasses to add their views.
	 */
	protected void onCreateInitContent() {
	}

	@Override
	protected void onResume() {
		super.onResume();
		previewView_.setVisibility(mHideCamera ? View.GONE : View.VISIBLE);
	}

	protected void closeCamera() {
		previewView_.setVisibility(View.GONE);
	}

	/**
	 * Called with each code the decoder reads.
	 */
	public void handleDecode(Result rawResult, Bitmap barcode, float scaleFactor) {
	}
}
