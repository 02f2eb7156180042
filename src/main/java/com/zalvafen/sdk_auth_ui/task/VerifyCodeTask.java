/*
 * Sends a verification-code request off the UI thread while a progress dialog shows, then toasts
 * success or the failure code. The caller's Bundle supplies token, devid, appid, appSecret, phone
 * and code_type. That same Bundle comes back with code and msg added for onPostExecute.
 */
package com.zalvafen.sdk_auth_ui.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.zalvafen.sdk_auth_ui.http.ApiActions;
import com.zalvafen.sdk_auth_ui.parser.ResponseParser;
import com.zalvafen.sdk_auth_ui.security.ApiException;
import com.zalvafen.sdk_auth_ui.security.Logger;

public class VerifyCodeTask extends AsyncTask<Bundle, Void, Bundle> {

    private final String TAG = VerifyCodeTask.class.getSimpleName();

    private Context context;
    private ProgressDialog progressDialog;

    public VerifyCodeTask(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Created on the UI thread before the request; onPostExecute or onCancelled closes it.
        progressDialog = new ProgressDialog(this.context);
        progressDialog.setMessage("验证码发送中，请稍候...");
        progressDialog.show();
    }

    @Override
    protected Bundle doInBackground(Bundle... params) {
        return sendVerifyCode(params);
    }

    private Bundle sendVerifyCode(Bundle... params) {
        // Only the first Bundle is used, so execute needs at least one; it is filled in and
        // returned.
        Bundle values = params[0];
        String result = "";
        try {
            result = new ApiActions().sendVerifyCode(values.getString("token"),
                    values.getString("devid"), values.getString("appid"),
                    values.getString("appSecret"), values.getString("phone"),
                    values.getString("code_type"));
            Logger.info(TAG, "Send verifycodd result : " + result);
            values.putAll(ResponseParser.parseResult(result));
        } catch (ApiException e) {
            // Failures from the request and from parseResult both end here, so code is set on
            // every path.
            values.putInt("code", e.getCode());
            values.putString("msg", e.getMessage());
        }

        return values;
    }

    @Override
    protected void onCancelled() {
        // AsyncTask skips onPostExecute after cancellation, so the dialog has to be closed here
        // too.
        if (progressDialog != null) {
            progressDialog.cancel();
        }

        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Bundle values) {
        super.onPostExecute(values);
        if (progressDialog != null) {
            progressDialog.cancel();
        }

        // "code" is always set: parseResult turns a malformed reply into code 970.
        int resultCode = values.getInt("code");

        // Any nonzero code is shown; an empty or malformed reply, for example, gives 验证码发送失败(970).
        if (resultCode != 0) {
            Toast.makeText(context, "验证码发送失败(" + values.getInt("code")
                    + "),请稍候再试！", Toast.LENGTH_SHORT).show();
            return;
        }

        Toast.makeText(context, "验证码发送成功，请注意查收！", Toast.LENGTH_SHORT).show();
    }
}
