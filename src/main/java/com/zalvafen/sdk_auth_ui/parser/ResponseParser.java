/*
 * Turns JSON reply strings into Bundles or trimmed JSON, signalling failure with ApiException. An
 * empty or unparseable reply gives code 970, and a nonzero code gives the server's own code and
 * msg. Play info that can't be read gives 980. All parsing methods are static and need no
 * instance.
 */
package com.zalvafen.sdk_auth_ui.parser;

import android.os.Bundle;
import android.text.TextUtils;

import com.zalvafen.sdk_auth_ui.security.ApiException;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseParser {

	private static String TAG = ResponseParser.class.getName();

	private static ResponseParser instance = null;

	public static ResponseParser getInstance() {
		// Created on the first call and reused afterwards.
		if (instance == null)
			instance = new ResponseParser();
		return instance;
	}

	/**
	 * Null, empty or malformed input gives code 970; a nonzero "code" is thrown with the server's
	 * msg. A missing "code" reads as 0 (success).
	 */
	public static Bundle parseResult(String result) throws ApiException {
		if (TextUtils.isEmpty(result))
			throw new ApiException(970);

		Bundle values = new Bundle();
		try {
			JSONObject jsonObject = new JSONObject(result);

			int jsonCode = jsonObject.optInt("code");
			String jsonMsg = jsonObject.optString("msg");

			// For example {"code":3,"msg":"x"} throws ApiException("x", 3), while {"msg":"ok"}
			// gives code 0 and msg ok.
			if (jsonCode != 0) {
				throw new ApiException(jsonMsg, jsonCode);
			}

			values.putInt("code", jsonCode);
			values.putString("msg", jsonMsg);
		} catch (JSONException e) {
			throw new ApiException(970);
		}

		return values;
	}

	/**
	 * parseResult's rules, plus the reply's replyContent and smsDownCode for the second
	 * confirmation of an SMS order.
	 */
	public static Bundle parseSmsConfirmResult(String result) throws ApiException {
		Bundle values = parseResult(result);
		try {
			// Parsed again because parseResult returns only code and msg; parseResult has already
			// parsed this same text, so the catch below is not reached.
			JSONObject jsonObject = new JSONObject(result);
			values.putString("replyContent", jsonObject.optString("replyContent"));
			values.putString("smsDownCode", jsonObject.optString("smsDownCode"));
		} catch (JSONException e) {
		}
		return values;
	}

	/**
	 * 计费点播放信息
	 */
	public static String toPlayInfo(String result) throws ApiException {
		String jsonString = "";

		try {
			JSONObject jsonObject = new JSONObject(result);

			JSONObject obj = new JSONObject();
			// org.json's put with a null value drops the key, so a missing code, msg or title is
			// left out of the output.
			obj.put("code", jsonObject.opt("code"));
			obj.put("msg", jsonObject.opt("msg"));
			if (jsonObject.has("info")) {
				// Once info exists, it must be an object holding a videos array, or the
				// JSONException turns into 980.
				JSONObject infoObject = jsonObject.getJSONObject("info");
				JSONObject object = new JSONObject();
				object.put("title", infoObject.opt("title"));
				object.put("videos", infoObject.getJSONArray("videos"));
				obj.put("info", object);
			}

			jsonString = obj.toString();
		} catch (JSONException e) {
			throw new ApiException(980);
		}

		return jsonString;
	}

}
