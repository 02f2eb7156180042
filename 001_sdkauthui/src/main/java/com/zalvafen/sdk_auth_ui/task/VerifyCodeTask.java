package com.zalvafen.sdk_auth_ui.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.zalvafen.sdk_auth_ui.api.AuthApi;
import com.zalvafen.sdk_auth_ui.parser.ResultParser;
import com.zalvafen.sdk_auth_ui.utils.ApiException;
import com.zalvafen.sdk_auth_ui.utils.ULog;

/**
 * Asks the API to send a verification code to "phone". The outcome is shown only as a toast; there
 * is no listener.
 */
public class VerifyCodeTask extends AsyncTask<Bundle,Integer,Bundle> {
	private final String logTag = VerifyCodeTask.class.getSimpleName();

	private ProgressDialog progressDialog ;
	private Context context ;
	
	public VerifyCodeTask(Context context){
		this.context = context ;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage("验证码发送中，请稍候...");
		// This dialog is cancelable, so Back can hide it before the request finishes.
		progressDialog.show();
	}
	
	@Override
	protected Bundle doInBackground(Bundle... params) {
		Bundle bundle = params[0] ;
		
		try{
			String result = new AuthApi().sendVerifyCode(context, 
					bundle.getString("url"), bundle.getString("devid"), bundle.getString("appid"), 
					bundle.getString("appSecret"), bundle.getString("phone"), bundle.getString("code_type"));
			
			ULog.info("Send verifycodd result : " + result);
			bundle.putAll(ResultParser.getInstance().parseVerifyCodeResult(result));
			
		}catch (ApiException e){
			// The exception's code is what appears in the failure toast.
			bundle.putInt("code", e.getCode());
			bundle.putString("msg",e.getMessage());
		}
		
		return bundle;
	}
	
	@Override
	protected void onPostExecute(Bundle result) {
		super.onPostExecute(result);
		
		if(null != progressDialog){
			progressDialog.cancel();
		}
		
		// A missing "code" reads as 0 and shows the success toast.
		if(0 == result.getInt("code")){
			Toast.makeText(context, "验证码发送成功，请注意查收！", Toast.LENGTH_SHORT).show();
		}else{
			Toast.makeText(context, "验证码发送失败("+result.getInt("code")+"),请稍候再试！", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onCancelled() {
		if(null != progressDialog){
			progressDialog.cancel();
		}
		
		super.onCancelled();
	}
}
