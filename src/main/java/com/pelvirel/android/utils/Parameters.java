/*
 * Holds loosely typed values under String keys and converts them to and from org.json objects. The
 * typed put overloads box primitives, and has, get and remove ignore null names. The typed getters
 * cast whatever is stored and fall back to a default only when the name is absent or holds null.
 * Both JSON conversions swallow exceptions and return whatever was built before the failure.
 */
package com.pelvirel.android.utils;

import com.pelvirel.android.json.JSONHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class Parameters {
	
	private Map map_;
	
	
	public Parameters() {
		map_ = new HashMap();
	}
	
	public JSONObject toJSONObject() {
		JSONObject jobj = new JSONObject();
		try {
			Iterator<Map.Entry> iter = map_.entrySet().iterator();
			Object val;
			String key;
			while (iter.hasNext()) {
				Map.Entry entry = iter.next();
				val = entry.getValue();
				key = (String) entry.getKey();
				// Null values stay in the map, so has reports them, but they are skipped here, so
				// a round trip through JSON drops those names.
				if (val != null) {
					jobj.put(key, val);
				}
			}
		} catch (Exception e) {
		}
		return jobj;
	}
	
	public static Parameters fromJSONObject(JSONObject jobj) {
		Parameters params = new Parameters();
		try {
			Iterator<String> keys = jobj.keys();
			String key;
			while (keys.hasNext()) {
				key = keys.next();
				// Values keep the types that JSONObject.get returns. Check hasInt or the matching
				// has method before a typed getter, because its cast throws ClassCastException on
				// any other type.
				params.put(key, jobj.get(key));
			}
		} catch (Exception e) {
		}
		return params;
	}
	
	public static Parameters fromJSONString(String jsonString) {
		return fromJSONObject(JSONHelper.newJSONObjectNoException(jsonString));
	}
	
	/**
	 * A null name is ignored, but a null value is stored.
	 */
	public Parameters put(String name, Object value) {
		if (name != null) {
			map_.put(name, value);
		}
		return this;
	}
	
	public boolean has(String name) {
		return name != null ? map_.containsKey(name) : false;
	}
	
	public Object get(String name) {
		return has(name) ? map_.get(name) : null;
	}
	
	public Parameters remove(String name) {
		if (has(name)) {
			map_.remove(name);
		}
		return this;
	}
	
	public Parameters put(String name, boolean value) {
		return put(name, Boolean.valueOf(value));
	}
	
	public boolean hasBoolean(String name) {
		return get(name) instanceof Boolean;
	}
	
	public boolean getBoolean(String name) {
		return optBoolean(name, false);
	}
	
	public boolean optBoolean(String name, boolean fallback) {
		Boolean v = (Boolean) get(name);
		return v != null ? v.booleanValue() : fallback;
	}
	
	
	public Parameters put(String name, int value) {
		return put(name, Integer.valueOf(value));
	}
	
	public boolean hasInt(String name) {
		return get(name) instanceof Integer;
	}
	
	public int getInt(String name) {
		return optInt(name, 0);
	}
	
	public int optInt(String name, int fallback) {
		Integer v = (Integer) get(name);
		return v != null ? v.intValue() : fallback;
	}
	
	public Parameters put(String name, double value) {
		return put(name, Double.valueOf(value));
	}
	
	public boolean hasDouble(String name) {
		return get(name) instanceof Double;
	}
	
	public double getDouble(String name) {
		return optDouble(name, 0);
	}
	
	public double optDouble(String name, double fallback) {
		Double v = (Double) get(name);
		return v != null ? v.doubleValue() : fallback;
	}
	
	public boolean hasString(String name) {
		return get(name) instanceof String;
	}
	
	public String getString(String name) {
		return optString(name, null);
	}
	
	public String optString(String name, String fallback) {
		String v = (String) get(name);
		return v != null ? v : fallback;
	}
}
