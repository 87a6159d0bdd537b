/*
 * Keeps a process-wide registry of named ResourceSet objects and runs loads on them with a
 * completion callback. getResourceSet creates a set on first use and returns the shared instance
 * afterwards, while removeResourceSet drops it so the next lookup builds a fresh one. A load marks
 * its set busy, and completion is posted to the main looper, which clears the flag and notifies
 * the callback at most once.
 */
package com.pelvirel.android.res;

import com.pelvirel.android.os.HandlerHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class ResourceManager {
	
	/**
	 * A concurrent map, so threads looking up or inserting at the same time see one set per name.
	 */
	private static ConcurrentHashMap<String, ResourceSet> resSetTable_ = new ConcurrentHashMap<String, ResourceSet>();
	
	
	public interface ResourceSetCallback {
		public void onResourceSetLoadFinished(ResourceSet resSet);
	}
	
	
	public static class ResourceSet {
		private String name_;
		private boolean isLoading_;
		private ArrayList<String> resNames_;
		private ArrayList<String> loadFailedNames_;
		/**
		 * Held weakly, so a pending load does not keep its listener alive; a listener that has
		 * been collected is simply not notified.
		 */
		private WeakReference<ResourceSetCallback> loadCallbackWeakRef_;
		
		public ResourceSet(String name) {
			name_ = name;
		}
		
		public void addResources(ArrayList<String> resNames) {
			addResources(resNames, null, null);
		}
		
		public void addResources(ArrayList<String> resNames, String defType, String defPackage) {
			if(resNames != null) {
				for(String resName : resNames) {
					addResource(resName, defType, defPackage);
				}
			}
		}
		
		public void addResource(String resName) {
			addResource(resName, null, null);
		}
		
		public void addResource(String resName, String defType, String defPackage) {
		}
		
		public boolean isReady() {
			return false;
		}
		
		/**
		 * Returns true only when this call starts a load; while one is in progress, further calls
		 * return false and their callbacks are dropped.
		 */
		public boolean load(final ResourceSetCallback callback) {
			boolean loadBegin = false;
			
			if(!isLoading_) {
				isLoading_ = true;
				loadBegin = true;
				
				loadFailedNames_ = null;
				loadCallbackWeakRef_ = new WeakReference<ResourceSetCallback>(callback);
				
				if(isReady()) {
					HandlerHelper.postOnMainLooper(new Runnable() {
						@Override
						public void run() {
							loadFinished();
						}
					});
				}
			}
			
			return loadBegin;
		}
		
		public String getName() {
			return name_;
		}
		
		public ArrayList<String> getLoadFailedNames() {
			return loadFailedNames_;
		}
		
		private void loadFinished() {
			isLoading_ = false;
			
			if(loadCallbackWeakRef_ != null) {
				ResourceSetCallback callback = loadCallbackWeakRef_.get();
				// Cleared before notifying so the listener fires at most once per load.
				loadCallbackWeakRef_ = null;
				if(callback != null) {
					callback.onResourceSetLoadFinished(this);
				}
			}
		}
		
	}
	
	
	public static ResourceSet getResourceSet(String name) {
		ResourceSet resSet = resSetTable_.get(name);
		if(resSet == null) {
			// putIfAbsent followed by get means two racing callers both end up with whichever
			// instance won the insert.
			resSetTable_.putIfAbsent(name, new ResourceSet(name));
			resSet = resSetTable_.get(name);
		}
		return resSet;
	}
	
	public static void removeResourceSet(String name) {
		resSetTable_.remove(name);
	}

	
}
