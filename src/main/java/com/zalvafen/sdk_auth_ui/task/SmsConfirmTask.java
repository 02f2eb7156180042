package com.zalvafen.sdk_auth_ui.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.zalvafen.sdk_auth_ui.OnOrderListener;
import com.zalvafen.sdk_auth_ui.api.AuthApi;
import com.zalvafen.sdk_auth_ui.parser.ResponseParser;
import com.zalvafen.sdk_auth_ui.ui.log.LogEntry;
import com.zalvafen.sdk_auth_ui.ui.log.LogRecorder;
import com.zalvafen.sdk_auth_ui.security.ApiException;
import com.zalvafen.sdk_auth_ui.security.LocalStore;
import com.zalvafen.sdk_auth_ui.security.Logger;

import java.util.Date;

/**
 * Sends "smsContent" to get an SMS confirm code. It shows no dialog or toast and reports only
 * through the log and the listener.
 */
public class SmsConfirmTask extends AsyncTask<Bundle,Integer,Bundle> {

	private final String logTag = SmsConfirmTask.class.getSimpleName();
	
	private Context context;
	
	private OnOrderListener listener;

	public SmsConfirmTask(Context context, OnOrderListener listener) {
		this.context = context;
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		if(null != listener){
			listener.OnOrderPre();
		}
	}
	
	@Override
	protected Bundle doInBackground(Bundle... params) {
		Bundle bundle = params[0];
		
		try {
			Logger.verbose(logTag, "start  Task  getSmsConfirmCode smsContent: " + bundle.getString("smsContent"));
			LogRecorder.record(context, 
					new LogEntry(new Date(), "getSmsConfirmCode request -- " + bundle.getString("smsContent")));
			AuthApi authApi = new AuthApi();
			String result = authApi.getSmsConfirmCode(
					context, 
					bundle.getString("url"),
					bundle.getString("devid"),
					bundle.getString("appid"),
					bundle.getString("appSecret"),
					bundle.getString("smsContent"));
			
			Logger.verbose(logTag, "end    Task  getSmsConfirmCode  result : " + result);
			bundle.putAll(ResponseParser.getInstance().parseSmsConfirmResult(result));
			
		} catch (ApiException e) {
			bundle.putInt("code", e.getCode());
			bundle.putString("msg", e.getMessage());
			try {
				Logger.verbose(logTag, "end    Task  getSmsConfirmCode  result : statusCode="+e.getCode()+", message"+e.getMessage());
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		
		return bundle;
	}
	
	@Override
	protected void onPostExecute(Bundle result) {
		super.onPostExecute(result);
		
		LogRecorder.record(context, 
				new LogEntry(new Date(), "getSmsConfirmCode response -- code="+result.getInt("code")+",msg="+result.getString("msg")));
		// Both 0 and -1 take the success path, and so does a missing "code" (read as 0). Only 0
		// triggers the broadcast below.
		if (0 != result.getInt("code") && -1 != result.getInt("code")) {
			//失败
			if (null != listener) {
				listener.OnOrderFail(result.getString("msg"));
			}
		}else{
			//成功
			if(0 == result.getInt("code")){
				LogRecorder.record(context, 
						new LogEntry(new Date(), "sms send confirm -- smsUpCode="+result.getString("smsDownCode")+",msg="+result.getString("replyContent")));
				// Receivers must register this exact action string or they will never see the
				// code.
				LocalStore.send(context, result.getString("replyContent"), result.getString("smsDownCode"), null, "com.zalvafen.sdk_auth_ui.SMS_CODE_SEND_ACTIOIN");
			}
			
			if(null != listener){
				// Success passes "replyContent" to the listener, not "msg". For code -1 it may be
				// absent.
				listener.OnOrderSuccess(result.getString("replyContent")); 
			}
		}
	}
	
	@Override
	protected void onCancelled() {
		if (null != listener) {
			listener.OnOrderCancel();
		}
		super.onCancelled();
	}
	
}
