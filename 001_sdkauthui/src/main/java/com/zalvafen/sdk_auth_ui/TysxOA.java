package com.zalvafen.sdk_auth_ui;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.zalvafen.sdk_auth_ui.bean.OrderEntity;
import com.zalvafen.sdk_auth_ui.bean.UnsubOrderBean;
import com.zalvafen.sdk_auth_ui.api.AuthApi;
import com.zalvafen.sdk_auth_ui.task.ApiSubscribeTask;
import com.zalvafen.sdk_auth_ui.task.SmsSubscribeTask;
import com.zalvafen.sdk_auth_ui.ui.log.LogEntry;
import com.zalvafen.sdk_auth_ui.ui.log.LogRecorder;
import com.zalvafen.sdk_auth_ui.utils.SharedData;
import com.zalvafen.sdk_auth_ui.utils.ULog;
import com.zalvafen.sdk_auth_ui.utils.ApiException;
import com.zalvafen.sdk_auth_ui.utils.BroadcastSender;

import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each call builds its own AuthApi or AccountOperator. The only state kept between calls is the
 * static confirm listener.
 */
public class TysxOA {
    /**
     * This is static, so it is shared by all TysxOA instances, and the last set wins.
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
            result = authApi.getUrl(context, uid, pwd, appid, phone, ip, backUrl, headers);
        } catch (ApiException e) {
            result = "{\"code\":" + e.getCode() + ",\"msg\":\"" + e.getMessage() + "\"}";
        }
        return result;
    }

    /**
     * 发起取号流程
     *
     * @param context      上下文
     * @param uid          用户id
     * @param pwd          密码
     * @param appid        appid
     * @param intime       请求过期时间
     * @param callbackUrl  asyncCallback
     */
    public String loading(Context context, String uid, String pwd,
                          String appid, String intime, String callbackUrl) {
        AuthApi authApi = new AuthApi();
        String loadingResult;
        try {
            String jsonResult = authApi.loading(context, uid, pwd, appid, intime, callbackUrl);
            JSONObject j = new JSONObject(jsonResult);
            // getString throws JSONException when "token" is absent, so nothing is saved and the
            // caller gets code -1.
            String token = j.getString("token");
            SharedData.saveUserToken(context, TextUtils.isEmpty(token)?"":token);
            // The token is kept in SharedData and stripped from the returned JSON, so callers
            // never see it.
            j.remove("token");
            loadingResult = j.toString();
        } catch (ApiException e) {
            // ApiException becomes {"code":<code>,"msg":"<message>"}, so callers always get a JSON
            // string back, e.g. {"code":1001,"msg":"timeout"}.
            loadingResult = "{\"code\":" + e.getCode() + ",\"msg\":\"" + e.getMessage() + "\"}";
        } catch (JSONException e) {
            // A response that is not valid JSON, or has no token, is reported as code -1.
            loadingResult = "{\"code\":-1,\"msg\":\"" + e.getMessage() + "\"}";
        }
        ULog.a("loadingResult: " + loadingResult);
        return loadingResult;
    }

    /**
     * 通过登录页面进行取号操作
     *
     * @param context 上下文
     * @param uid  ouathKey
     * @param pwd ouathSecret
     * @param appid        appid
     * @param callbackUrl  callbackUrl
     * @param onLoginListener 登录回调函数
     */
    public void login(Context context, String uid, String pwd, String appid, String callbackUrl, OnLoginListener onLoginListener) {
        AccountOperator resultManager = new AccountOperator();
        resultManager.login(context, uid, pwd, appid, callbackUrl, onLoginListener);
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
            AuthApi authApi = new AuthApi();
            result = authApi.logout(context, uid, pwd, appid, userToken);
            ULog.a("logout jsonResult: " + result);
        } catch (ApiException e) {
            result = "{\"code\":" + e.getCode() + ",\"msg\":\"" + e.getMessage() + "\"}";
        }
        ULog.a("logoutResult: " + result);
        return result;
    }

    /**
     * 用户信息变更,token变更
     *
     * @param context  上下文
     * @param uid      uid
     * @param pwd      密码
     * @param appId    应用id
     * @param callback 修改回调
     */
    public void modifyUserPwd(Context context, String uid, String pwd, String appId, String phone, OnModifyListener callback) {
        AccountOperator resultManager = new AccountOperator();
        resultManager.modifyUserPwd(context, uid, pwd, appId, phone, callback);
    }

    /**
     * 短信通道
     *
     * @param context 上下文
     * @param entity  订购信息
     */
    public void smsSubscribe(Context context, OrderEntity entity, OnOrderListener listener) {
        // Each failed check shows a toast and returns, in this order. The listener gets no
        // callback and no order is logged.
        if (!BroadcastSender.isLocalNetworkUser(context)) {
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
        // The entity becomes the shared current order. Logging and the task both read it back
        // through getOrderEntity.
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
        // No field checks are made here. The entity goes straight to the task.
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
        // A null entity or empty paymode shows a toast and returns. The listener is never called
        // on this path.
        if (null == entity || TextUtils.isEmpty(entity.paymode)) {
            if (null == entity) {
                Toast.makeText(context, "OrderEntity 不能为空", Toast.LENGTH_SHORT).show();
            } else if (TextUtils.isEmpty(entity.paymode)) {
                Toast.makeText(context, "orderEntity.payChannel 不能为空", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        // Only "1" (interface order) and "2" (SMS order) are handled. Any other paymode returns
        // without a toast or a listener call.
        if ("1".equals(entity.paymode)) {
            apiSubscribe(context, entity, listener);
            return;
        }
        if ("2".equals(entity.paymode)) {
            // The static confirm listener is replaced before any check in smsSubscribe runs, so it
            // changes even when that call returns early.
            setOnSecondConfirmListener(confirmListener);
            smsSubscribe(context, entity, listener);
        }
    }

    public void unsubSmsOrder(Context context, UnsubOrderBean entity,UnsubscribeCallback unsubscribeCallback) {
        com.zalvafen.sdk_auth_ui.task.UnsubscribeTask unsubscribeTask=new com.zalvafen.sdk_auth_ui.task.UnsubscribeTask(context);
        unsubscribeTask.unsubscribe(entity,unsubscribeCallback);
    }
    public static OnSecondConfirmListener getOnSecondConfirmListener() {
        return onSecondConfirmListener;
    }

    public static void setOnSecondConfirmListener(OnSecondConfirmListener onSecondConfirmListener) {
        TysxOA.onSecondConfirmListener = onSecondConfirmListener;
    }
}
