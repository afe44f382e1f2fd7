/*
 * Parses a small JSON error body into an integer type and a text message; newInstance logs and
 * returns null when the string is not a JSON object.
 */
package com.weather.dal.net;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonErrorResult {
	
	public static JsonErrorResult newInstance(String contents) {
		JsonErrorResult ret = null;
		try {
			ret = new JsonErrorResult(contents);
		} catch (JSONException e) {
			Log.e("DAL", "JsonErrorResult.newInstance() parse error:" + e.toString());
		}
		return ret;
	}
	
	private final int type;
	private final String text;
	
	private JsonErrorResult(String contents) throws JSONException {
		JSONObject jsonObject = new JSONObject(contents);
		// optInt and optString fall back to 0 and an empty string when a key is missing.
		type = jsonObject.optInt("type");
		text = jsonObject.optString("text");
	}

	public int getType() {
		return type;
	}

	public String getText() {
		return text;
	}
}
