package com.zalvafen.sdk_auth_ui.task;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.SmsManager;

import com.zalvafen.sdk_auth_ui.bean.UnsubOrderBean;
import com.zalvafen.sdk_auth_ui.UnsubscribeCallback;
import com.zalvafen.sdk_auth_ui.api.AuthApi;
import com.zalvafen.sdk_auth_ui.parser.ResponseParser;
import com.zalvafen.sdk_auth_ui.receiver.SMSBroadcastReceiver;
import com.zalvafen.sdk_auth_ui.security.ApiException;
import com.zalvafen.sdk_auth_ui.security.Logger;

/**
 * Unsubscribes by sending an SMS. The API call in doInBackground runs separately, and its result
 * reaches the listener.
 */
public class UnsubscribeTask extends AsyncTask<Bundle,Integer,Bundle> {
	
	public static final String logTag = UnsubscribeTask.class.getSimpleName();
	
	private Context context;
	/**
	 * Set by unsubscribe() and read in onPostExecute; it stays null until unsubscribe() is called.
	 */
	public UnsubscribeCallback listener;
	
	public UnsubscribeTask(Context context) {
		this.context = context;
	}
	
	/**
	 * For any pay mode other than 52 nothing is sent. The listener is stored but never called.
	 */
	public void unsubscribe(UnsubOrderBean bean, UnsubscribeCallback listener){
		this.listener = listener;
		
		// Only pay mode 52 is unsubscribed by SMS here.
		if(52 == bean.payMode){
			sendUnsubSms(bean);
		}
	}
	
	private void sendUnsubSms(UnsubOrderBean bean){
		Bundle bundle = new Bundle();
		// Stored under "url-prefix"; doInBackground reads the same key.
		bundle.putString("url-prefix", bean.url);
		bundle.putString("devid", bean.devId);
		bundle.putString("appid", bean.appId);
		bundle.putString("appSecret", bean.appSecret);
		bundle.putString("productId", bean.productId);
		bundle.putString("subId", bean.subId);
		
		bundle.putString("smsUpCode", bean.smsUpCode);
		bundle.putString("smsContent", bean.smsUnsubCode);
		
		Logger.debug(logTag, "send unsubscribe sms ---> " + bean.toString());
		
		// An unavailable bean returns before the callback is registered or the SMS is sent, and
		// the listener is never called.
		if(!bean.isAvailable()){
			Logger.info(logTag, "send unsubscribe sms ---> " + bean.toString());
			return;
		}
		
		// The field is static, so a second unsubscribe replaces the first one's callback. It is
		// set before sending so the send-result broadcast can find it.
		SMSBroadcastReceiver.unsubSmsSendCallback = new UnsubSmsSendCallback(this,bundle);
		
		try {
			SmsManager sms = SmsManager.getDefault();
			Intent intent = new Intent();
			// Restricts the result broadcast to this app's own receivers.
			intent.setPackage(context.getPackageName());
			if(null != bundle){
				intent.putExtras(bundle);
			}
			
			intent.setAction(SMSBroadcastReceiver.SMS_UNSUB_SEND_RESULT_ACTION);
			
			PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			
			// No delivery intent is given, so only the send result is reported.
			sms.sendTextMessage(bean.smsUpCode, null, bean.smsUnsubCode, sender, null);
			
		} catch (Throwable e) {
			// A send failure is only logged; the listener is not called.
			Logger.error(logTag, "send unsubscribe sms  ----> exception", e);
		}
		
	}
	
	@Override
	protected Bundle doInBackground(Bundle... params) {
		Bundle bundle = params[0];
		
		try {
			AuthApi api = new AuthApi();
			String result = api.unsubscribe(context, bundle.getString("url-prefix"), bundle.getString("devid"), bundle.getString("appid"), 
					bundle.getString("appSecret"), bundle.getString("productId"), bundle.getString("subId"));
			
			Logger.debug(logTag, "UnsubscribeOrderTask  result : " + result);
			
			bundle.putAll(ResponseParser.getInstance().parseResult(result));
			
		} catch (ApiException e) {
			bundle.putInt("code", e.getCode());
			bundle.putString("msg", e.getMessage());
		}
		
		return bundle;
	}
	
	@Override
	protected void onPostExecute(Bundle result) {
		// Only code 0 counts as success. A missing "code" also reads as 0.
		if(0 == result.getInt("code")){
			Logger.debug(logTag, "UnsubscribeOrderTask  result : 短代退订成功！");
			if(listener != null){
				listener.onSuccess(result.getInt("code"), result.getString("msg"));
			}
		}else{
			if(listener != null){
				listener.onFailure(result.getInt("code"), result.getString("msg"));
			}
		}
	}
	
}
