package com.pelvirel.android.json;

import android.os.Bundle;

import java.util.Iterator;

import org.json.JSONObject;

public class JSONHelper {

	/**
	 * Nested Bundles become nested objects; a null bundle gives null.
	 */
	public static JSONObject fromBundle(Bundle bundle) {
		if (bundle == null) {
			return null;
		}
		JSONObject jobj = new JSONObject();
		for (String key : bundle.keySet()) {
			Object value = bundle.get(key);
			try {
				jobj.put(key, (value instanceof Bundle) ? fromBundle((Bundle) value) : JSONObject.wrap(value));
			} catch (Exception e) {
			}
		}
		return jobj;
	}

	/**
	 * Nested objects become nested Bundles, other values keep their type where a Bundle has one and
	 * are stored as strings otherwise; a null object gives null.
	 */
	public static Bundle toBundle(JSONObject jobj) {
		if (jobj == null) {
			return null;
		}
		Bundle bundle = new Bundle();
		Iterator<String> keys = jobj.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Object value = jobj.opt(key);
			if (value instanceof String) {
				bundle.putString(key, (String) value);
			} else if (value instanceof Integer) {
				bundle.putInt(key, (Integer) value);
			} else if (value instanceof Long) {
				bundle.putLong(key, (Long) value);
			} else if (value instanceof Double) {
				bundle.putDouble(key, (Double) value);
			} else if (value instanceof Boolean) {
				bundle.putBoolean(key, (Boolean) value);
			} else if (value instanceof JSONObject) {
				bundle.putBundle(key, toBundle((JSONObject) value));
			} else if (value != null && value != JSONObject.NULL) {
				bundle.putString(key, value.toString());
			}
		}
		return bundle;
	}

	/**
	 * Returns null instead of throwing for null or malformed text.
	 */
	public static JSONObject newJSONObjectNoException(String jsonString) {
		try {
			return new JSONObject(jsonString);
		} catch (Exception e) {
			return null;
		}
	}

	public static String optString(JSONObject jobj, String key, String fallback) {
		return (jobj != null && jobj.has(key) && !jobj.isNull(key)) ? jobj.optString(key, fallback) : fallback;
	}
}
