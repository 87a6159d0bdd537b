/*
 * Extends Properties with a string-only copy, a JSON export and a null-guarded setter; clone and
 * toJSON both walk stringPropertyNames, so entries whose key or value is not a String are left
 * out.
 */
package com.pelvirel.android.util;

import java.util.Properties;

import org.json.JSONObject;

public class MEKProperties extends Properties {

	private static final String LOG_TAG = MEKProperties.class.getSimpleName();

	@Override
	public MEKProperties clone() {
		MEKProperties p = new MEKProperties();
		for (String key : stringPropertyNames()) {
			p.put(key, getProperty(key));
		}
		return p;
	}

	public JSONObject toJSON() {
		JSONObject root = new JSONObject();
		for (String key : stringPropertyNames()) {
			try {
				root.put(key, getProperty(key));
			} catch (Exception e) {
				MEKLog.e(LOG_TAG, "to JSON error", e);
			}
		}
		return root;
	}

	/**
	 * Returns false and stores nothing if either argument is null.
	 */
	public boolean putNonNull(String keyName, String value) {
		boolean isPut = false;
		if (keyName != null && value != null) {
			setProperty(keyName, value);
			isPut = true;
		}
		return isPut;
	}

}
