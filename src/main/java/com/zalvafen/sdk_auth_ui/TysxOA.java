/*
 * Exposes the SDK's account, authorization, playback and billing calls as one facade. Most methods
 * build an ApiActions or AuthApi, forward their arguments and return the reply string. An
 * ApiException becomes a JSON string with the same code and msg fields instead of being thrown.
 * Login and password change open an AuthDialog and report back through listeners. Billing goes
 * through order, which picks apiSubscribe or smsSubscribe by paymode; both put the entity into
 * OrderEntity's static holder and hand it to an asynchronous task. Shared state lives in static
 * fields: AppConfig values written by loading and subscribe, and the second-confirmation listener
 * kept in this class.
 */
package com.zalvafen.sdk_auth_ui;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.zalvafen.sdk_auth_ui.api.AuthApi;
import com.zalvafen.sdk_auth_ui.bean.OrderEntity;
import com.zalvafen.sdk_auth_ui.bean.UnsubOrderBean;
import com.zalvafen.sdk_auth_ui.task.ApiSubscribeTask;
import com.zalvafen.sdk_auth_ui.task.SmsSubscribeTask;
import com.zalvafen.sdk_auth_ui.task.UnsubscribeTask;
import com.zalvafen.sdk_auth_ui.ui.log.LogEntry;
import com.zalvafen.sdk_auth_ui.ui.log.LogRecorder;

import com.zalvafen.sdk_auth_ui.config.AppConfig;
import com.zalvafen.sdk_auth_ui.http.ApiActions;
import com.zalvafen.sdk_auth_ui.parser.ResponseParser;
import com.zalvafen.sdk_auth_ui.security.ApiException;
import com.zalvafen.sdk_auth_ui.security.LocalStore;
import com.zalvafen.sdk_auth_ui.security.Logger;

import java.net.URLEncoder;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TysxOA {

	private static String TAG = TysxOA.class.getName();

	/**
	 * 模块调用
	 */
	public String loading(Context context, String devId,
			String appId, String appSecret, String sdkUrl, String channelId) {
		// These AppConfig fields are static, so every call overwrites them for the whole process,
		// and they are set even when the request below fails.
		AppConfig.sdkUrl = sdkUrl;
		AppConfig.channelId = channelId;
		String result = "";
		ApiActions actions = new ApiActions();
		try {
			result = actions.load(context, devId, appId, appSecret);
			Logger.debug(TAG, "loading jsonResult: " + result);
			// The token of a successful reply is kept where AuthApi's requests read it; the reply
			// itself is returned as it came.
			String token = new JSONObject(result).optString("token");
			LocalStore.saveUserToken(context, TextUtils.isEmpty(token)?"":token);
		} catch (JSONException e) {
			// A reply that is not JSON is logged and returned unchanged, and no token is saved for
			// it.
			Logger.warn(TAG, "loading reply without JSON: " + result);
		} catch (ApiException e) {
			// Same code/msg shape as a server reply, built by concatenation with the exception
			// message quoted as a JSON string.
			result = "{\"code\":" + e.getCode() + ",\"msg\":" + JSONObject.quote(e.getMessage())
					+ "}";
		}
		Logger.info(TAG, "loadingResult: " + result);
		return result;
	}

	/**
	 * 用户登录
	 */
	public void login(Context context, String userToken, String devId,
			String appId, String appSecret, OnLoginListener onLoginListener) {
		// The outcome reaches the caller only through onLoginListener; this method returns
		// nothing.
		new AuthDialog().showLoginDialog(context, userToken, devId, appId, appSecret,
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
			result = "{\"code\":" + e.getCode() + ",\"msg\":" + JSONObject.quote(e.getMessage())
					+ "}";
		}
		Logger.info(TAG, "logoutResult: " + result);
		return result;
	}

	/**
	 * 修改用户密码
	 */
	public void modifyUserPwd(Context context, String userToken, String devId,
			String appId, String appSecret, OnModifyListener onModifyListener) {
		// As with login, the result arrives through onModifyListener rather than a return value.
		new AuthDialog().showModifyPwdDialog(context, userToken, devId, appId, appSecret,
				onModifyListener);
	}

	/**
	 * 鉴权
	 */
	public String authorize(String userToken, String devId, String appId,
			String appSecret, String productId, String contentId) {
		String result = "";
		try {
			// Returned as the server sent it; subscribe below reads this same reply for its
			// Products array.
			result = new ApiActions().authorize(userToken, devId, appId, appSecret,
					productId, contentId);
			Logger.debug(TAG, "authorize jsonResult: " + result);
		} catch (ApiException e) {
			result = "{\"code\":" + e.getCode() + ",\"msg\":" + JSONObject.quote(e.getMessage())
					+ "}";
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
		// Written to static AppConfig fields before the request, so they stay set even when the
		// subscribe call fails.
		AppConfig.partner = partner;
		AppConfig.seller = seller;
		AppConfig.notifyUrl = notify_url;
		try {
			ApiActions actions = new ApiActions();
			String subscribeResult = actions
					.subscribe(userToken, devId, appId, appSecret,
							productId, contentId, purchaseType);
			Logger.info(TAG, "subscribe jsonResult: " + subscribeResult);
			result = subscribeResult;
			// Only a reply whose code is 709997 goes on to payment orders; any other reply,
			// including a successful one, is returned unchanged. The contains check avoids parsing
			// text that has no code key at all.
			if (subscribeResult.contains("code")
					&& 709997 == new JSONObject(subscribeResult).optInt("code")) {
				// This class's authorize never throws ApiException; a failed authorization comes
				// back as error JSON without Products, so result stays the subscribe reply.
				String authResult = authorize(userToken, devId, appId, appSecret,
						productId, contentId);
				Logger.info(TAG, "authResult: " + authResult);
				if (authResult.contains("Products")) {
					JSONArray feesObj = new JSONObject(authResult)
							.optJSONArray("Products");
					JSONObject result_obj = new JSONObject();
					JSONArray info_array = new JSONArray();
					// One payment order is requested for each product in the authorization reply,
					// using that product's fee.
					for (int i = 0; i < feesObj.length(); i++) {
						JSONObject fee = feesObj.optJSONObject(i);
						String productName = fee.optString("productName");
						String productBody = fee.optString("productDesc");

						// A blank description or name is sent as the literal text null.
						productBody = TextUtils.isEmpty(productBody) ? "null"
								: productBody;
						productName = TextUtils.isEmpty(productName) ? "null"
								: productName;
						String fees = fee.optString("fee");
						// A missing or non-numeric fee makes Integer.parseInt throw
						// NumberFormatException, which neither catch below handles, so it reaches
						// the caller.
						String alipayResult = actions
								.createAlipayOrder(userToken, devId, appId, appSecret,
										appId, productId, 1,
										Integer.parseInt(fees), productName,
										productBody, contentId, 0, "null");
						Logger.debug(TAG, "alipayResult: " + alipayResult);
						// A reply without out_trade_no adds nothing to infos, and the loop moves
						// on to the next product.
						if (alipayResult.contains("out_trade_no")) {
							String tradeNo = new JSONObject(alipayResult)
									.optString("out_trade_no");
							String sign = new JSONObject(alipayResult).optString("sign");
							Logger.verbose(TAG, "tradeNo : " + tradeNo + ", sign : " + sign);
							if(TextUtils.isEmpty(tradeNo) || TextUtils.isEmpty(sign) || tradeNo.equals("null") || sign.equals("sign"))
							{
								// Caught below, so one bad order replaces the whole result with an
								// error and drops the infos built so far.
								throw new ApiException("订单号或sign为空");
							}
							String  orderInfo=LocalStore.buildPayOrderParams(tradeNo,productName,productBody,1, Integer.parseInt(fees));
							// Appends the URL-encoded signature and the RSA sign type to the order
							// parameters; a sign of ab+c= becomes
							// &sign="ab%2Bc%3D"&sign_type="RSA".
							String info=orderInfo+"&sign="+"\""+URLEncoder.encode(sign)+"\"&sign_type="+"\"RSA\"";
							Logger.info("info:", info);

							JSONObject json_sign = new JSONObject();
							json_sign.put("info", info);
							info_array.put(json_sign);
						}
					}
					// Code 0 and success are reported even when infos is empty, for example when
					// no order reply had out_trade_no.
					result_obj.put("code", 0);
					result_obj.put("msg", "success");
					result_obj.put("infos", info_array);
					result= result_obj.toString();
				}
			}
		} catch (JSONException e) {
		} catch (ApiException e) {
			result = "{\"code\":" + e.getCode() + ",\"msg\":" + JSONObject.quote(e.getMessage())
					+ "}";
		}
		// After a JSON error, result still holds the raw subscribe reply, because all parsing
		// comes after that assignment and result is replaced only after the last put.
		Logger.info(TAG, "resultStr: " + result);
		return result;
	}

	/**
	 * 获取用户订购关系
	 */
	public String getUserSubscribe(String userToken, String devId,
			String appId, String appSecret) {
		try {
			// The reply is returned raw, without going through ResponseParser; unSubscribe below
			// works the same way.
			String jsonResult = new ApiActions().getUserSubscribe(userToken, devId, appId,
					appSecret);
			Logger.debug(TAG, "getUserSubscription jsonResult: " );
			return jsonResult;
		} catch (ApiException e) {
			return "{\"code\":" + e.getCode() + ",\"msg\":" + JSONObject.quote(e.getMessage())
					+ "}";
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
			return "{\"code\":" + e.getCode() + ",\"msg\":" + JSONObject.quote(e.getMessage())
					+ "}";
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

			// ResponseParser keeps only code, msg and info's title and videos; its ApiException
			// lands in the catch below.
			result = ResponseParser.toPlayInfo(jsonResult);

		} catch (ApiException e) {
			result = "{\"code\":" + e.getCode() + ",\"msg\":" + JSONObject.quote(e.getMessage())
					+ "}";
		}
		Logger.info(TAG, "getPlayInfoResult: " + result);
		return result;
	}

	/**
	 * Public and static, so one listener is shared by all instances; each order with paymode 2
	 * replaces it, even with null.
	 */
	public static OnSecondConfirmListener onSecondConfirmListener;

	public void setTysxOALogStatu(boolean isOpen) {
		// The log switch has no effect.
	}

	public String getUrl(Context context, String uid, String pwd,
						 String appid, String phone, String ip, String backUrl, List headers) {
		String result = "";
		try {
			AuthApi authApi = new AuthApi();
			// Goes through AuthApi rather than ApiActions, and unlike most methods here it logs
			// nothing.
			result = authApi.getUrl(context, uid, pwd, appid, phone, ip, backUrl, headers);
		} catch (ApiException e) {
			result = "{\"code\":" + e.getCode() + ",\"msg\":" + JSONObject.quote(e.getMessage()) + "}";
		}
		return result;
	}

	/**
	 * 退出登录
	 *
	 * @param context  上下文
	 * @param uid      uid
	 * @param pwd      密码
	 * @param appid    应用id
	 * @param userToken 用户账号
	 */
	public String logout(Context context, String uid, String pwd, String appid, String userToken) {
		String result = "";
		try {
			// This overload uses AuthApi with uid and password, not the ApiActions logout above
			// that takes appSecret.
			AuthApi authApi = new AuthApi();
			result = authApi.logout(context, uid, pwd, appid, userToken);
			Logger.info(TAG, "logout jsonResult: " + result);
		} catch (ApiException e) {
			result = "{\"code\":" + e.getCode() + ",\"msg\":" + JSONObject.quote(e.getMessage()) + "}";
		}
		Logger.info(TAG, "logoutResult: " + result);
		return result;
	}

	/**
	 * 短信通道
	 *
	 * @param context 上下文
	 * @param entity  订购信息
	 */
	public void smsSubscribe(Context context, OrderEntity entity, OnOrderListener listener) {
		// The checks run in this order and stop at the first failure, which shows a toast and
		// returns without calling listener.
		if (!LocalStore.isLocalNetworkUser(context)) {
			Toast.makeText(context, "非本网用户", Toast.LENGTH_SHORT).show();
			return;
		}
		if (TextUtils.isEmpty(entity.smsContent)) {
			Toast.makeText(context, "短信内容 不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		if (TextUtils.isEmpty(entity.smsUpCode)) {
			Toast.makeText(context, "上行号码 不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		if (TextUtils.isEmpty(entity.smsDownCode)) {
			Toast.makeText(context, "下行号码 不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		// The task receives the stored static entity, and both log records are written before it
		// starts.
		OrderEntity.setEntity(entity);
		LogRecorder.record(context, new LogEntry(new Date(), "confirm sub -- " + OrderEntity.print(OrderEntity.getOrderEntity())));
		LogRecorder.recordOrder(context, OrderEntity.getOrderEntity());
		SmsSubscribeTask task = new SmsSubscribeTask(context, listener);
		task.execute(OrderEntity.getOrderEntity());
	}

	/**
	 * 接口订购
	 *
	 * @param context 上下文
	 * @param entity  订单信息对象
	 */
	public void apiSubscribe(Context context, OrderEntity entity, OnOrderListener listener) {
		// Unlike smsSubscribe, no network or field checks run before the task starts.
		OrderEntity.setEntity(entity);
		ApiSubscribeTask task = new ApiSubscribeTask(context, listener);
		task.execute(OrderEntity.getOrderEntity());
	}

	/**
	 * 计费统一接口
	 *
	 * @param context 上下文
	 * @param entity  订单信息对象
	 * @param listener   回调函数
	 */
	public void order(Context context, OrderEntity entity, OnOrderListener listener, OnSecondConfirmListener confirmListener) {
		// A null entity or empty paymode only shows a toast; neither listener is called.
		if (null == entity || TextUtils.isEmpty(entity.paymode)) {
			if (null == entity) {
				Toast.makeText(context, "OrderEntity 不能为空", Toast.LENGTH_SHORT).show();
			} else if (TextUtils.isEmpty(entity.paymode)) {
				Toast.makeText(context, "orderEntity.payChannel 不能为空", Toast.LENGTH_SHORT).show();
			}
			return;
		}
		// Paymode 1 takes the API path and 2 the SMS path; any other value returns without calling
		// anything.
		if ("1".equals(entity.paymode)) {
			apiSubscribe(context, entity, listener);
			return;
		}
		if ("2".equals(entity.paymode)) {
			// Stored before smsSubscribe validates, so the listener stays set even if a check
			// there fails.
			setOnSecondConfirmListener(confirmListener);
			smsSubscribe(context, entity, listener);
		}
	}

	public void unsubSmsOrder(Context context, UnsubOrderBean entity,UnsubscribeCallback unsubscribeCallback) {
		// The outcome comes back through unsubscribeCallback.
		UnsubscribeTask unsubscribeTask=new UnsubscribeTask(context);
		unsubscribeTask.unsubscribe(entity,unsubscribeCallback);
	}
	public static OnSecondConfirmListener getOnSecondConfirmListener() {
		return onSecondConfirmListener;
	}

	public static void setOnSecondConfirmListener(OnSecondConfirmListener onSecondConfirmListener) {
		TysxOA.onSecondConfirmListener = onSecondConfirmListener;
	}
}
