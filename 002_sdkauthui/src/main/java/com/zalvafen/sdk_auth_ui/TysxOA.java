package com.zalvafen.sdk_auth_ui;

import android.content.Context;
import android.text.TextUtils;

import com.zalvafen.sdk_auth_ui.config.AppConfig;
import com.zalvafen.sdk_auth_ui.http.ApiActions;
import com.zalvafen.sdk_auth_ui.parser.ResponseParser;
import com.zalvafen.sdk_auth_ui.util.ApiException;
import com.zalvafen.sdk_auth_ui.util.LocalStore;
import com.zalvafen.sdk_auth_ui.util.Logger;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facade over ApiActions: every String method returns JSON text, and an ApiException becomes
 * {"code":...,"msg":...}, so callers read one format.
 */
public class TysxOA {

	private static String TAG = TysxOA.class.getName();

	/**
	 * 模块调用
	 */
	public String loading(Context context, String devId,
			String appId, String appSecret, String sdkUrl, String channelId) {
		// Static fields, so they apply process-wide and the most recent loading() call wins.
		AppConfig.sdkUrl = sdkUrl;
		AppConfig.channelId = channelId;
		String result = "";
		ApiActions actions = new ApiActions();
		try {
			result = actions.load(context, devId, appId, appSecret);
			Logger.debug(TAG, "loading jsonResult: " + result);
		} catch (ApiException e) {
			// Same code/msg shape as a server reply, built by concatenation with the exception
			// message inserted as is.
			result = "{\"code\":" + e.getCode() + ",\"msg\":\"" + e.getMessage()
					+ "\"}";
		}
		Logger.info(TAG, "loadingResult: " + result);
		return result;
	}

	/**
	 * 用户登录
	 */
	public void login(Context context, String userToken, String devId,
			String appId, String appSecret, OnLoginListener onLoginListener) {
		// Returns nothing; the outcome reaches the caller only through onLoginListener.
		new AuthDialog().showLogin(context, userToken, devId, appId, appSecret,
				onLoginListener);
	}

	/**
	 * 用户登出
	 */
	public String logout(String userToken, String devId, String appId,
			String appSecret) {
		String result = "";
		try {
			result = new ApiActions().logout(userToken, devId, appId, appSecret);
			Logger.debug(TAG, "logout jsonResult: " + result);
		} catch (ApiException e) {
			result = "{\"code\":" + e.getCode() + ",\"msg\":\"" + e.getMessage()
					+ "\"}";
		}
		Logger.info(TAG, "logoutResult: " + result);
		return result;
	}

	/**
	 * 修改用户密码
	 */
	public void modifyUserPwd(Context context, String userToken, String devId,
			String appId, String appSecret, OnModifyListener onModifyListener) {
		new AuthDialog().showModifyPwd(context, userToken, devId, appId, appSecret,
				onModifyListener);
	}

	/**
	 * 鉴权
	 */
	public String authorize(String userToken, String devId, String appId,
			String appSecret, String productId, String contentId) {
		String result = "";
		try {
			result = new ApiActions().authorize(userToken, devId, appId, appSecret,
					productId, contentId);
			Logger.debug(TAG, "authorize jsonResult: " + result);
		} catch (ApiException e) {
			result = "{\"code\":" + e.getCode() + ",\"msg\":\"" + e.getMessage()
					+ "\"}";
		}
		Logger.info(TAG, "authorizeResult: " + result);
		return result;
	}

	/**
	 * 订购
	 */
	public String subscribe(String userToken, String devId, String appId,
			String appSecret, String productId, String contentId,
			String purchaseType, String partner, String seller, String notify_url) {
		String result = "";
		// Stored in static AppConfig fields before the order requests below; each call overwrites
		// them for the whole process.
		AppConfig.partner = partner;
		AppConfig.seller = seller;
		AppConfig.notifyUrl = notify_url;
		try {
			ApiActions actions = new ApiActions();
			String subscribeResult = actions
					.subscribe(userToken, devId, appId, appSecret,
							productId, contentId, purchaseType);
			Logger.info(TAG, "subscribe jsonResult: " + subscribeResult);
			// The raw reply is assigned first, so it is what gets returned when the follow-up
			// steps are skipped or a JSONException interrupts them.
			result = subscribeResult;
			// Only code 709997 triggers the follow-up: authorize to get the product list, then one
			// Alipay order per product. The contains() test skips parsing replies without "code".
			if (subscribeResult.contains("code")
					&& 709997 == new JSONObject(subscribeResult).optInt("code")) {
				String authResult = authorize(userToken, devId, appId, appSecret,
						productId, contentId);
				Logger.info(TAG, "authResult: " + authResult);
				// Without "Products" in the authorize reply, the raw subscribe reply is returned.
				if (authResult.contains("Products")) {
					JSONArray feesObj = new JSONObject(authResult)
							.optJSONArray("Products");
					JSONObject result_obj = new JSONObject();
					JSONArray info_array = new JSONArray();
					for (int i = 0; i < feesObj.length(); i++) {
						JSONObject fee = feesObj.optJSONObject(i);
						String productName = fee.optString("productName");
						String producyBody = fee.optString("productDesc");

						// Empty name or description is sent as the literal text "null".
						producyBody = TextUtils.isEmpty(producyBody) ? "null"
								: producyBody;
						productName = TextUtils.isEmpty(productName) ? "null"
								: productName;
						String fees = fee.optString("fee");
						// Quantity 1. The fee must be an integer string; otherwise parseInt throws
						// NumberFormatException, which neither catch below handles.
						String alipayResult = actions
								.createAlipayOrder(userToken, devId, appId, appSecret,
										appId, productId, 1,
										Integer.parseInt(fees), productName,
										producyBody, contentId, 0, "null");
						Logger.debug(TAG, "alipayResult: " + alipayResult);
						// A product whose order reply lacks out_trade_no is dropped without error,
						// so "infos" can be shorter than the product list, or empty.
						if (alipayResult.contains("out_trade_no")) {
							String tradeNo = new JSONObject(alipayResult)
									.optString("out_trade_no");
							String sign = new JSONObject(alipayResult).optString("sign");
							Logger.verbose(TAG, "tradeNo : " + tradeNo + ", sign : " + sign);
							// Throwing here abandons the loop; the whole result becomes the error
							// JSON and earlier infos are lost.
							if(TextUtils.isEmpty(tradeNo) || TextUtils.isEmpty(sign) || tradeNo.equals("null") || sign.equals("sign"))
							{
								throw new ApiException("订单号或sign为空");
							}
							String  orderInfo=LocalStore.buildOrderInfo(tradeNo,productName,producyBody,1, Integer.parseInt(fees));
							// Appends &sign="<url-encoded sign>"&sign_type="RSA"; for example a
							// sign of a+b/c= is written as a%2Bb%2Fc%3D.
							String info=orderInfo+"&sign="+"\""+URLEncoder.encode(sign)+"\"&sign_type="+"\"RSA\"";
							Logger.info("info:", info);

							JSONObject json_sign = new JSONObject();
							json_sign.put("info", info);
							info_array.put(json_sign);
						}
					}
					// Code 0 is reported however many infos were built.
					result_obj.put("code", 0);
					result_obj.put("msg", "success");
					result_obj.put("infos", info_array);
					result= result_obj.toString();
				}
			}
		} catch (JSONException e) {
		} catch (ApiException e) {
			result = "{\"code\":" + e.getCode() + ",\"msg\":\"" + e.getMessage()
					+ "\"}";
		}
		Logger.info(TAG, "resultStr: " + result);
		return result;
	}

	/**
	 * 获取用户订购关系
	 */
	public String getUserSubscribe(String userToken, String devId,
			String appId, String appSecret) {
		try {
			String jsonResult = new ApiActions().getUserSubscribe(userToken, devId, appId,
					appSecret);
			// Returns the server reply unparsed.
			Logger.debug(TAG, "getUserSubscription jsonResult: " );
			return jsonResult;
		} catch (ApiException e) {
			return "{\"code\":" + e.getCode() + ",\"msg\":\"" + e.getMessage()
					+ "\"}";
		}
	}

	/**
	 * 退订
	 */
	public String unSubscribe(String userToken, String devId,
			String appId, String appSecret, String productId,
			String subId) {
		try {
			String jsonResult = new ApiActions().unSubscribe(userToken, devId, appId,
					appSecret, productId,subId);
			Logger.debug(TAG, "unSubscribe jsonResult: " );
			return jsonResult;
		} catch (ApiException e) {
			return "{\"code\":" + e.getCode() + ",\"msg\":\"" + e.getMessage()
					+ "\"}";
		}
	}

	/**
	 * 获取播放信息
	 */
	public String getPlayInfo(String userToken, String devId, String appId,
			String appSecret, String pType, String productId,
			String contentId) {
		String result = "";
		try {
			String jsonResult = new ApiActions().getPlayInfo(userToken, devId,
					appId, appSecret, pType, productId,
					contentId);

			Logger.debug(TAG, "getPlayInfo jsonResult: " + jsonResult);

			// A reply that fails reshaping turns into the error JSON with code 980.
			result = ResponseParser.toPlayInfo(jsonResult);

		} catch (ApiException e) {
			result = "{\"code\":" + e.getCode() + ",\"msg\":\"" + e.getMessage()
					+ "\"}";
		}
		Logger.info(TAG, "getPlayInfoResult: " + result);
		return result;
	}

}
