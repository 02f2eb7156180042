package com.zalvafen.sdk_auth_ui.http;

import android.content.Context;

import com.zalvafen.sdk_auth_ui.api.AuthApi;
import com.zalvafen.sdk_auth_ui.config.AppConfig;
import com.zalvafen.sdk_auth_ui.security.ApiException;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The requests of the dialogs and TysxOA: each is one request signed by AuthApi and sent to
 * AppConfig.sdkUrl, returning the reply text. A transport failure is an ApiException.
 */
public class ApiActions {

    private final AuthApi api = new AuthApi();

    public String load(Context context, String devId, String appId, String appSecret) throws ApiException {
        return api.loginByMobile(context, AppConfig.sdkUrl, devId, appId, appSecret, AppConfig.channelId);
    }

    public String login(String userToken, String devId, String appId, String appSecret,
                        String userName, String password) throws ApiException {
        return api.send("/Internet", "login", "userlogin", userToken, devId, appId, appSecret,
                fields("pcode", "4", "uname", userName, "upass", password));
    }

    public String logout(String userToken, String devId, String appId, String appSecret) throws ApiException {
        return api.logout(null, devId, appSecret, appId, userToken);
    }

    public String register(String userToken, String devId, String appId, String appSecret,
                           String account, String password, String checkNo) throws ApiException {
        return api.send("/Live", "user", "userRegister", userToken, devId, appId, appSecret,
                fields("accountNo", account, "password", password, "checkNo", checkNo, "pcode", "4"));
    }

    public String modifyUserPwd(String userToken, String devId, String appId, String appSecret,
                                String oldPassword, String newPassword) throws ApiException {
        return api.send("/Live", "user", "modifyUserPwd", userToken, devId, appId, appSecret,
                fields("newPassword", newPassword, "password", oldPassword, "channelID", AppConfig.channelId));
    }

    public String resetPassword(String userToken, String devId, String appId, String appSecret,
                                String accountNo, String newPassword, String checkNo) throws ApiException {
        return api.send("/Live", "user", "resetUserPwd", userToken, devId, appId, appSecret,
                fields("channelID", AppConfig.channelId, "accountNo", accountNo, "checkNo", checkNo,
                        "newPassword", newPassword));
    }

    public String sendVerifyCode(String userToken, String devId, String appId, String appSecret,
                                 String phone, String type) throws ApiException {
        return api.send("/Internet", "sendMessage", "sendMsg", userToken, devId, appId, appSecret,
                fields("channelID", AppConfig.channelId, "phone", phone, "type", type));
    }

    public String authorize(String userToken, String devId, String appId, String appSecret,
                            String productId, String contentId) throws ApiException {
        return api.send("/Internet", "user", "authorize", userToken, devId, appId, appSecret,
                fields("productId", productId, "contentId", contentId, "channelID", AppConfig.channelId));
    }

    public String subscribe(String userToken, String devId, String appId, String appSecret,
                            String productId, String contentId, String purchaseType) throws ApiException {
        return api.send("/Internet", "user", "Subscribe", userToken, devId, appId, appSecret,
                fields("productId", productId, "contentId", contentId, "pcode", "4",
                        "purchaseType", purchaseType, "ccg", "1", "channelID", AppConfig.channelId));
    }

    public String createAlipayOrder(String userToken, String devId, String appId, String appSecret,
                                    String orderAppId, String productId, int quantity, int fee,
                                    String productName, String productDesc, String contentId,
                                    int discount, String remark) throws ApiException {
        return api.send("/Internet", "alipay", "createAlipayOrder", userToken, devId, appId, appSecret,
                fields("orderAppId", orderAppId, "productId", productId, "quantity", String.valueOf(quantity),
                        "fee", String.valueOf(fee), "productName", productName, "productDesc", productDesc,
                        "contentId", contentId, "discount", String.valueOf(discount), "remark", remark));
    }

    public String getUserSubscribe(String userToken, String devId, String appId, String appSecret) throws ApiException {
        return api.send("/Internet", "user", "getUserSubscribe", userToken, devId, appId, appSecret,
                fields());
    }

    public String unSubscribe(String userToken, String devId, String appId, String appSecret,
                              String productId, String subId) throws ApiException {
        return api.send("/Live", "instantSubscribe", "unSubscribe", userToken, devId, appId, appSecret,
                fields("pcode", "4", "productId", productId, "subId", subId));
    }

    public String getPlayInfo(String userToken, String devId, String appId, String appSecret,
                              String pType, String productId, String contentId) throws ApiException {
        return api.send("/Internet", "play", "getPlayInfo", userToken, devId, appId, appSecret,
                fields("pType", pType, "productId", productId, "contentId", contentId));
    }

    private static List<NameValuePair> fields(String... namesAndValues) {
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            list.add(new BasicNameValuePair(namesAndValues[i], namesAndValues[i + 1]));
        }
        return list;
    }
}
