package com.zalvafen.sdk_auth_ui.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.zalvafen.sdk_auth_ui.OnOrderListener;
import com.zalvafen.sdk_auth_ui.api.AuthApi;
import com.zalvafen.sdk_auth_ui.parser.ResponseParser;
import com.zalvafen.sdk_auth_ui.service.TelecomSDKService;
import com.zalvafen.sdk_auth_ui.ui.log.LogEntry;
import com.zalvafen.sdk_auth_ui.ui.log.LogRecorder;
import com.zalvafen.sdk_auth_ui.security.ApiException;
import com.zalvafen.sdk_auth_ui.security.Logger;

import java.util.Date;

/**
 * Places an order by SMS. On success the full result Bundle goes to TelecomSDKService, which
 * performs the send.
 */
public class SmsSubscribeTask extends AsyncTask<Bundle,Integer,Bundle> {
	private final String logTag = SmsSubscribeTask.class.getSimpleName();
	
	private Context context ;
	private ProgressDialog progressDialog ;
	private OnOrderListener listener;
	
	public SmsSubscribeTask(Context context, OnOrderListener listener){
		this.context = context ;
		this.listener = listener;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage("正在订购，请稍候...");
		// This dialog stays cancelable, so Back can hide it while the task keeps running.
		progressDialog.show();
		
		if(null != listener){
			listener.OnOrderPre();
		}
	}

	@Override
	protected Bundle doInBackground(Bundle... params) {
		Bundle bundle = params[0];
		
		try {
			AuthApi api = new AuthApi();
			String result = api.pgwTempSubscribe(
					context, 
					bundle.getString("url"), 
					bundle.getString("devid"), 
					bundle.getString("appid"), 
					bundle.getString("appSecret"), 
					bundle.getString("productId"), 
					bundle.getString("contentId"), 
					bundle.getString("purchaseType"), 
					bundle.getString("channelID"));
			
			Logger.info(logTag, "SMSSubcribeTask  result : " + result);
			
			bundle.putAll(ResponseParser.getInstance().parseResult(result));
			
		} catch (ApiException e) {
			bundle.putInt("code", e.getCode());
			bundle.putString("msg", e.getMessage());
		} 
		
		return bundle;
	}
	
	@Override
	protected void onPostExecute(Bundle result) {
		super.onPostExecute(result);
		
		if (null != progressDialog) {
			progressDialog.cancel();
		}
		
		// Logged before branching, so both outcomes are recorded.
		LogRecorder.record(context, 
				new LogEntry(new Date(), "pgwTempSub -- code="+result.getInt("code")+",msg="+result.getString("msg")));
		// Only code 0 counts as success here, unlike the wider set in ApiSubscribeTask.
		if(0 == result.getInt("code")){
			//成功
			Toast.makeText(context, "恭喜你,订购成功！", Toast.LENGTH_SHORT).show();
			if(null != listener){
				listener.OnOrderSuccess(result.getString("msg")); 
			}
			
			// The service starts after the listener's success callback. It receives the request
			// keys plus the parsed ones.
			Intent intent = new Intent(context,TelecomSDKService.class);
			intent.setAction(TelecomSDKService.ACTION_SMS_SEND);
			intent.putExtras(result);
			context.startService(intent);
			
		}else{
			//失败
			Toast.makeText(context, "订购失败("+result.getInt("code")+"),请稍候再试！", Toast.LENGTH_SHORT).show();
			if (null != listener) {
				listener.OnOrderFail(result.getString("msg"));
			}
		}
	}
	
	@Override
	protected void onCancelled() {
		if (null != progressDialog) {
			progressDialog.cancel();
		}
		if (null != listener) {
			listener.OnOrderCancel();
		}
		super.onCancelled();
	}
}
