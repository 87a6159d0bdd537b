package com.pelvirel.android.json;

import android.os.Bundle;

import java.util.Iterator;

import org.json.JSONObject;

public class JSONHelper {

	/**
	 * A null bundle gives null.
	 */
	public static JSONObject fromBundle(Bundle bundle) {
		if (bundle == null) {
			return null;
		}
		JSONObject jobj = new JSONObject();
		for (String key : bundle.keySet()) {
			try {
				// A value that wrap can't convert becomes null, which put leaves out; a value put
				// rejects, such as NaN, is skipped.
				jobj.put(key, JSONObject.wrap(bundle.get(key)));
			} catch (Exception e) {
			}
		}
		return jobj;
	}

	/**
	 * Values are stored as strings, as the tasks read them; a null object gives null.
	 */
	public static Bundle toBundle(JSONObject jobj) {
		if (jobj == null) {
			return null;
		}
		Bundle bundle = new Bundle();
		Iterator<String> keys = jobj.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// Absent and JSON null values are left out, so toString never runs on null; nested
			// objects become their JSON text.
			if (!jobj.isNull(key)) {
				bundle.putString(key, jobj.opt(key).toString());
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
		// An explicit JSON null gives fallback, not the text "null" that optString would return
		// for it.
		return (jobj != null && jobj.has(key) && !jobj.isNull(key)) ? jobj.optString(key, fallback) : fallback;
	}
}
