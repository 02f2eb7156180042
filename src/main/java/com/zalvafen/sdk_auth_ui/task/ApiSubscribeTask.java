package com.zalvafen.sdk_auth_ui.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.zalvafen.sdk_auth_ui.OnOrderListener;
import com.zalvafen.sdk_auth_ui.api.AuthApi;
import com.zalvafen.sdk_auth_ui.parser.ResponseParser;
import com.zalvafen.sdk_auth_ui.security.ApiException;
import com.zalvafen.sdk_auth_ui.security.Logger;

/**
 * Places an order through the API off the UI thread. The request Bundle is the one the caller
 * passed in. It comes back with "code" and "msg" added, and the listener is told the outcome.
 */
public class ApiSubscribeTask extends AsyncTask<Bundle,Integer,Bundle> {
	private final String logTag = ApiSubscribeTask.class.getSimpleName();
	
	private Context context ;
	private ProgressDialog progressDialog ;
	
	private OnOrderListener listener;
	
	public ApiSubscribeTask(Context context, OnOrderListener listener){
		this.context = context ;
		this.listener = listener;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage("正在订购，请稍候...");
		progressDialog.show();
		// Back cannot dismiss the dialog, so it stays up until onPostExecute or onCancelled
		// cancels it.
		progressDialog.setCancelable(false);
		
		if(null != listener){
			listener.OnOrderPre();
		}
	}

	@Override
	protected Bundle doInBackground(Bundle... params) {
		// Only the first Bundle is used. Parsed keys are written into it, so the request keys stay
		// in the result.
		Bundle bundle = params[0];
		
		try {
			AuthApi api = new AuthApi();
			String result = api.subscribe(
					context, 
					bundle.getString("url"), 
					bundle.getString("devid"), 
					bundle.getString("appid"), 
					bundle.getString("appSecret"), 
					bundle.getString("productId"), 
					bundle.getString("contentId"), 
					bundle.getString("purchaseType"), 
					bundle.getString("channelID"));
			
			Logger.info(logTag, "APISubcribeTask  result : " + result);
			
			bundle.putAll(ResponseParser.getInstance().parseResult(result));
			
		} catch (ApiException e) {
			// On an API error the parsed keys are absent; only "code" and "msg" are set.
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
		
		if(!isSuccessCode(result)){
			//失败
			Toast.makeText(context, "订购失败("+result.getInt("code")+"),请稍候再试！", Toast.LENGTH_SHORT).show();
			if (null != listener) {
				listener.OnOrderFail(result.getString("msg"));
			}
		}else{
			//成功
			Toast.makeText(context, "恭喜你,订购成功！", Toast.LENGTH_SHORT).show();
			if(null != listener){
				listener.OnOrderSuccess(result.getString("msg")); 
			}
		}
	}
	
	// Result codes that count as a successful order.
	private boolean isSuccessCode(Bundle bundle){
		// Codes 0, 136, 709997, 110 and 112 all count as success, and a null bundle as failure. A
		// missing "code" reads as 0 and so counts as success.
		return null != bundle && (bundle.getInt("code") == 0 || bundle.getInt("code") == 136 
						|| bundle.getInt("code") == 709997 || bundle.getInt("code") == 110 || bundle.getInt("code") == 112);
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
