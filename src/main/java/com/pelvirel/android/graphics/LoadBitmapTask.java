/*
 * Callers add drawable ids and then call execute. The background step decodes each id with the
 * stored Resources. The main-thread step stores the list and passes the task itself to the
 * handler, which reads the bitmaps through getResult.
 */
package com.pelvirel.android.graphics;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.util.ArrayList;

/**
 * Decodes the added drawable ids off the main thread and hands the bitmaps, in the order added,
 * to its handler on the main thread.
 */
public class LoadBitmapTask extends AsyncTask<Void, Void, ArrayList<Bitmap>> {

	public interface LoadBitmapTaskHandler {
		void onLoadFinished(LoadBitmapTask task);
	}

	private LoadBitmapTaskHandler handler_;
	private Resources resources_;
	/**
	 * All ids must be added before execute, because the background step walks this list; a
	 * repeated id is decoded once for each entry.
	 */
	private ArrayList<Integer> resourceIds_ = new ArrayList<Integer>();
	private ArrayList<Bitmap> result_;

	public LoadBitmapTask(LoadBitmapTaskHandler handler, Resources resources) {
		handler_ = handler;
		resources_ = resources;
	}

	public void addResourceId(int resId) {
		resourceIds_.add(resId);
	}

	public void addResourceIdAll(int[] resIds) {
		for (int resId : resIds) {
			addResourceId(resId);
		}
	}

	@Override
	protected ArrayList<Bitmap> doInBackground(Void... params) {
		ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
		for (int resId : resourceIds_) {
			// decodeResource gives null for an image it cannot decode, so the list keeps a null at
			// that position and index i still matches the i-th id added.
			bitmaps.add(BitmapFactory.decodeResource(resources_, resId));
		}
		return bitmaps;
	}

	@Override
	protected void onPostExecute(ArrayList<Bitmap> result) {
		result_ = result;
		if (handler_ != null) {
			handler_.onLoadFinished(this);
		}
	}

	public ArrayList<Bitmap> getResult() {
		return result_;
	}

	public Resources getResources() {
		return resources_;
	}
}
