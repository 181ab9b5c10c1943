/*
 * Getters over org.json that tolerate a null object. Each returns a fixed default (0, empty
 * string, false, null or an empty list) when the object is null, and otherwise defers to the opt
 * methods, which also give defaults for missing or mistyped keys.
 */
package com.yy.bluetooth.le.wakeuplight.api;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON取值, 对象为null时返回默认值
 */
public class JsonUtil {

	public static int getInt(JSONObject json, String key) {
		return json == null ? 0 : json.optInt(key);
	}

	public static String getString(JSONObject json, String key) {
		// isNull is also true for a missing key, so both an absent key and a JSON null give ""
		// rather than the text "null" that optString would return.
		return json == null || json.isNull(key) ? "" : json.optString(key);
	}

	public static boolean getBoolean(JSONObject json, String key) {
		return json != null && json.optBoolean(key);
	}

	public static JSONObject getJSONObject(JSONObject json, String key) {
		return json == null ? null : json.optJSONObject(key);
	}

	public static List<JSONObject> getJsonObjectList(JSONObject json, String key) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray array = json == null ? null : json.optJSONArray(key);
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject item = array.optJSONObject(i);
			if (item != null) {
				list.add(item);
			}
		}
		return list;
	}
}
