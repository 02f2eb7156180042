/*
 * Builds the parameter lists for login, registration, password, SMS, subscription, logging and
 * custom requests, signs them, and sends them through HttpRequester, returning its String result.
 * Each request method clears the one shared params list directly or through send or sendRequest.
 * It then fills the list with fixed values, caller arguments and data read from LocalStore and
 * AppConfig, and calls buildSignedParams. That step drops blank values, sorts the list and appends
 * time and sign. Signing has to come after every field is in place, because anything added later
 * is neither sorted nor part of the signed string. All methods write into the same list, so calls
 * on one instance must not overlap.
 */
package com.zalvafen.sdk_auth_ui.api;

import android.content.Context;
import android.text.TextUtils;

import com.zalvafen.sdk_auth_ui.config.AppConfig;
import com.zalvafen.sdk_auth_ui.http.HttpRequester;
import com.zalvafen.sdk_auth_ui.security.LocalStore;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Builds the parameter lists for the fixed auth, SMS and subscription requests, signs them and
 * sends them through the shared HttpRequester instance.
 */
public class AuthApi {

    /**
     * Set from HttpRequester.getInstance(). loginByMobile calls doRequest on it and every other
     * method calls doGet.
     */
    private HttpRequester httpClient;
    /**
     * Working list of NameValuePair entries, reused by the request methods. buildSignedParams
     * edits it in place, so after a call it still holds that request's signed parameters until the
     * next call clears it.
     */
    private List params;
    /**
     * Fixed value sent as clienttype by most requests. writeAppInfoLog and sendRequest, and so
     * getUrl, do not add it.
     */
    private final String CLIENT_TYPE = "3";
    /**
     * Fixed value sent as pcode, only by loginByMobile, userLogin, register, pgwTempSubscribe,
     * subscribe and unsubscribe.
     */
    private final String PCODE = "4";
    /**
     * checkReservedName matches these as substrings of the function name and of every custom
     * parameter name. So "mobilelogin_v2" or a parameter called "xcheckIMSI" is refused as well.
     */
    private final String[] reservedNames = {"mobilelogin", "userRegister", "modifyUserPwd", "TVlogin", "checkIMSI"};

    public AuthApi() {
        this.httpClient = HttpRequester.getInstance();
        this.params = new ArrayList();
    }

    public static final String TAG = AuthApi.class.getName();

    /**
     * 根据手机IMIS 终端 屏幕信息（宽高，是否超清）,渠道号信息（影响多屏接口返回内容）
     *
     * @param domain    接口根目录
     * @param appId     应用ID
     * @param appSecret 应用密钥
     * @param devId     设备ID
     */
    public String loginByMobile(Context context, String domain, String devId, String appId, String appSecret, String channelId) {
        // 必填
        params.clear();
        params.add(new BasicNameValuePair("ac", "login"));
        params.add(new BasicNameValuePair("f", "mobilelogin_v2"));
        params.add(new BasicNameValuePair("terminal", LocalStore.getDeviceModel()));
        // The screen size goes out as width*height, for example 1080*1920 for a screen 1080 wide
        // and 1920 tall.
        params.add(new BasicNameValuePair("resolution", LocalStore.getScreenWidth(context) + "*" + LocalStore.getScreenHeight(context)));
        // An empty IMSI from LocalStore is still added here, and buildSignedParams then removes
        // it, provided appSecret is non-empty.
        params.add(new BasicNameValuePair("imsiid", LocalStore.getImsi(context)));
        params.add(new BasicNameValuePair("os", LocalStore.getAndroidVersion()));
        params.add(new BasicNameValuePair("ver", LocalStore.getAppVersionName(context)));
        params.add(new BasicNameValuePair("clienttype", CLIENT_TYPE));
        // channelID is sent only for a non-empty caller value; TextUtils.isEmpty treats null and
        // "" alike, so both skip it.
        if (!TextUtils.isEmpty(channelId))
            params.add(new BasicNameValuePair("channelID", channelId));
        params.add(new BasicNameValuePair("pcode", PCODE));
        params.add(new BasicNameValuePair("appid", appId));
        params.add(new BasicNameValuePair("devid", devId));
        // Signing runs after the last field is added, so every non-blank field above goes into the
        // sign.
        buildSignedParams(appId, appSecret);
        // This is the only method that calls doRequest with explicit limits of 2000 and 5000. The
        // others use doGet.
        return httpClient.doRequest(domain + "/Internet", params, 2000, 5000);
    }

    /**
     * 用户登陆 手机号登陆
     */
    public String userLogin(Context context, String domain, String devId, String appId, String appSecret, String username, String pwd) {
        params.clear();
        // 必填
        params.add(new BasicNameValuePair("ac", "login"));
        params.add(new BasicNameValuePair("f", "userlogin"));
        // The token is optional. An absent or empty stored token is left out rather than sent as a
        // blank value.
        String token = LocalStore.getToken(context);
        if (!TextUtils.isEmpty(token))
            params.add(new BasicNameValuePair("token", token));
        params.add(new BasicNameValuePair("clienttype", CLIENT_TYPE));
        params.add(new BasicNameValuePair("pcode", PCODE));
        params.add(new BasicNameValuePair("uname", username));
        params.add(new BasicNameValuePair("upass", pwd));
        params.add(new BasicNameValuePair("appid", appId));
        params.add(new BasicNameValuePair("devid", devId));
        buildSignedParams(appId, appSecret);
        return httpClient.doGet(domain + "/Internet", params);
    }

    /**
     * 登出
     */
    public String userLogout(Context context, String domain, String devId, String appId, String appSecret) {
        //必填
        params.clear();
        params.add(new BasicNameValuePair("ac", "login"));
        // This is the same f value that logout sends through send, but here the token comes from
        // LocalStore instead of from a caller argument.
        params.add(new BasicNameValuePair("f", "userloginout"));
        params.add(new BasicNameValuePair("clienttype", CLIENT_TYPE));
        String token = LocalStore.getToken(context);
        if (!TextUtils.isEmpty(token))
            params.add(new BasicNameValuePair("token", token));
        params.add(new BasicNameValuePair("appid", appId));
        params.add(new BasicNameValuePair("devid", devId));
        buildSignedParams(appId, appSecret);
        return httpClient.doGet(domain + "/Internet", params);
    }

    /**
     * 注册 手机号
     */
    public String register(Context context, String domain, String devId, String appId, String appSecret, String mobile, String pwd, String smsCode) {
        //必填
        params.clear();
        params.add(new BasicNameValuePair("ac", "user"));
        params.add(new BasicNameValuePair("f", "userRegister"));
        String token = LocalStore.getToken(context);
        if (!TextUtils.isEmpty(token))
            params.add(new BasicNameValuePair("token", token));
        params.add(new BasicNameValuePair("clienttype", CLIENT_TYPE));
        params.add(new BasicNameValuePair("accountNo", mobile));
        params.add(new BasicNameValuePair("password", pwd));
        params.add(new BasicNameValuePair("checkNo", smsCode));
        params.add(new BasicNameValuePair("pcode", PCODE));
        params.add(new BasicNameValuePair("appid", appId));
        params.add(new BasicNameValuePair("devid", devId));
        buildSignedParams(appId, appSecret);
       // Sent to the /Live path, as are modifyPassword, resetPassword and unsubscribe; the other
       // named methods use /Internet.
       return httpClient.doGet(domain + "/Live", params);
    }

    /**
     * 修改密码
     */
    public String modifyPassword(Context context, String domain, String devId, String appId, String appSecret, String oldPwd, String newPwd) {
        //必填
        params.clear();
        params.add(new BasicNameValuePair("ac", "user"));
        params.add(new BasicNameValuePair("f", "modifyUserPwd"));
        String token = LocalStore.getToken(context);
        if (!TextUtils.isEmpty(token))
            params.add(new BasicNameValuePair("token", token));
        params.add(new BasicNameValuePair("clienttype", CLIENT_TYPE));
        params.add(new BasicNameValuePair("newPassword", newPwd));
        // The old password travels as "password" and the new one as "newPassword".
        params.add(new BasicNameValuePair("password", oldPwd));
        // channelID comes from AppConfig here, not from a caller argument as in loginByMobile and
        // the subscribe methods.
        params.add(new BasicNameValuePair("channelID", AppConfig.channelId));
        params.add(new BasicNameValuePair("appid", appId));
        params.add(new BasicNameValuePair("devid", devId));
        buildSignedParams(appId, appSecret);
        return httpClient.doGet(domain + "/Live", params);
    }


    /**
     * 发送短信验证码
     */
    public String sendSms(Context context, String domain, String devId, String appId, String appSecret, String phone, String type) {
        params.clear();
        params.add(new BasicNameValuePair("ac", "sendMessage"));
        params.add(new BasicNameValuePair("f", "sendMsg"));
        //----------------------------普通验证
        params.add(new BasicNameValuePair("appid", appId));
        params.add(new BasicNameValuePair("devid", devId));
        // AppConfig.channelId is read at call time. If it is empty, the pair is dropped during
        // signing and the request carries no channelID.
        params.add(new BasicNameValuePair("channelID", AppConfig.channelId));
        params.add(new BasicNameValuePair("clienttype", CLIENT_TYPE));
        String token = LocalStore.getToken(context);
        if (!TextUtils.isEmpty(token))
            params.add(new BasicNameValuePair("token", token));

        // phone and type go out as given. A blank phone is removed during signing rather than
        // refused here.
        params.add(new BasicNameValuePair("phone", phone));
        params.add(new BasicNameValuePair("type", type));

        buildSignedParams(appId, appSecret);
        return httpClient.doGet(domain + "/Internet", params);
    }

    /**
     * pgw验证码，,手机号
     */
    public String getSmsConfirmCode(Context context, String domain, String devId, String appId, String appSecret, String smsContent) {
        params.clear();
        params.add(new BasicNameValuePair("ac", "subScribe"));
        params.add(new BasicNameValuePair("f", "getSmsConfirmCode"));
        //----------------------------普通验证
        params.add(new BasicNameValuePair("appid", appId));
        params.add(new BasicNameValuePair("devid", devId));
        params.add(new BasicNameValuePair("channelID", AppConfig.channelId));
        params.add(new BasicNameValuePair("clienttype", CLIENT_TYPE));
        String token = LocalStore.getToken(context);
        if (!TextUtils.isEmpty(token))
            params.add(new BasicNameValuePair("token", token));
        // smsContent is sent as given. Like other fields, an empty or whitespace-only value is
        // removed before signing.
        params.add(new BasicNameValuePair("smsContent", smsContent));
        buildSignedParams(appId, appSecret);
        return httpClient.doGet(domain + "/Internet", params);
    }

    /**
     * 重置密码
     */
    public String resetPassword(Context context, String domain, String devId, String appId, String appSecret, String mobile, String pwd, String smsCode) {
        params.clear();
        params.add(new BasicNameValuePair("ac", "user"));
        // No old password is sent. The request carries accountNo together with checkNo, and the
        // new password as newPassword.
        params.add(new BasicNameValuePair("f", "resetUserPwd"));
        params.add(new BasicNameValuePair("clienttype", CLIENT_TYPE));
        params.add(new BasicNameValuePair("channelID", AppConfig.channelId));
        String token = LocalStore.getToken(context);
        if (!TextUtils.isEmpty(token))
            params.add(new BasicNameValuePair("token", token));
        //--------------------------必填

        params.add(new BasicNameValuePair("accountNo", mobile));
        params.add(new BasicNameValuePair("checkNo", smsCode));
        params.add(new BasicNameValuePair("newPassword", pwd));

        params.add(new BasicNameValuePair("appid", appId));
        params.add(new BasicNameValuePair("devid", devId));
        buildSignedParams(appId, appSecret);
        return httpClient.doGet(domain + "/Live", params);
    }

    /**
     * pgw包月,包按次
     *
     * @param channelId(可选)
     */
    public String pgwTempSubscribe(Context context, String domain, String devId, String appId, String appSecret,
                                   String productId, String contentId, String purchaseType, String channelId) {
        params.clear();
        params.add(new BasicNameValuePair("ac", "user"));
        // This method differs from subscribe only in its f value, pgwTempSub instead of Subscribe;
        // every other field is built the same way.
        params.add(new BasicNameValuePair("f", "pgwTempSub"));
        String token = LocalStore.getToken(context);
        if (!TextUtils.isEmpty(token))
            params.add(new BasicNameValuePair("token", token));

        params.add(new BasicNameValuePair("productId", productId));
        params.add(new BasicNameValuePair("contentId", contentId));
        //-------------------------------------------------------写死
        params.add(new BasicNameValuePair("clienttype", CLIENT_TYPE));
        params.add(new BasicNameValuePair("pcode", PCODE));
        params.add(new BasicNameValuePair("purchaseType", purchaseType));
        // ccg is always "1" in both subscription methods.
        params.add(new BasicNameValuePair("ccg", "1"));
        // A null or empty channelId is skipped, and TextUtils.isEmpty alone would already treat
        // null as empty.
        if (channelId != null && !TextUtils.isEmpty(channelId))
            params.add(new BasicNameValuePair("channelID", channelId));
        params.add(new BasicNameValuePair("appid", appId));
        params.add(new BasicNameValuePair("devid", devId));
        buildSignedParams(appId, appSecret);
        return httpClient.doGet(domain + "/Internet", params);
    }

    /**
     * vg包月，包按次
     *
     * @param channelId(可选)
     */
    public String subscribe(Context context, String domain, String devId, String appId, String appSecret,
                            String productId, String contentId, String purchaseType, String channelId) {
        params.clear();
        params.add(new BasicNameValuePair("ac", "user"));
        params.add(new BasicNameValuePair("f", "Subscribe"));
        String token = LocalStore.getToken(context);
        if (!TextUtils.isEmpty(token))
            params.add(new BasicNameValuePair("token", token));
        params.add(new BasicNameValuePair("productId", productId));
        params.add(new BasicNameValuePair("contentId", contentId));
        //-------------------------------------------------------写死
        params.add(new BasicNameValuePair("clienttype", CLIENT_TYPE));
        params.add(new BasicNameValuePair("pcode", PCODE));
        params.add(new BasicNameValuePair("purchaseType", purchaseType));
        params.add(new BasicNameValuePair("ccg", "1"));
        if (channelId != null && !TextUtils.isEmpty(channelId))
            params.add(new BasicNameValuePair("channelID", channelId));
        params.add(new BasicNameValuePair("appid", appId));
        params.add(new BasicNameValuePair("devid", devId));
        buildSignedParams(appId, appSecret);
        return httpClient.doGet(domain + "/Internet", params);
    }

    /**
     * pgw退订
     */
    public String unsubscribe(Context context, String domain, String devId, String appId, String appSecret,
                              String productId, String subId) {
        params.clear();
        // Unsubscribing uses ac instantSubscribe, identifies the subscription by productId and
        // subId, fixes isPgw to "1", and goes to /Live.
        params.add(new BasicNameValuePair("ac", "instantSubscribe"));
        params.add(new BasicNameValuePair("f", "unSubscribe"));
        String token = LocalStore.getToken(context);
        if (!TextUtils.isEmpty(token))
            params.add(new BasicNameValuePair("token", token));
        params.add(new BasicNameValuePair("clienttype", CLIENT_TYPE));
        params.add(new BasicNameValuePair("pcode", PCODE));
        params.add(new BasicNameValuePair("devid", devId));
        params.add(new BasicNameValuePair("appid", appId));
        params.add(new BasicNameValuePair("productId", productId));
        params.add(new BasicNameValuePair("subId", subId));
        params.add(new BasicNameValuePair("isPgw", "1"));
        buildSignedParams(appId, appSecret);
        return httpClient.doGet(domain + "/Live", params);
    }

    // The common parameters go into the query string, the log info is sent as form data.
    public String writeAppInfoLog(Context context, String domain, String appId, String appSecret,
                                  String devId, String appLogInfo) {

        // The common parameters are gathered in a fresh list first.
        List commParams = new ArrayList();
        commParams.add(new BasicNameValuePair("appid", appId));
        commParams.add(new BasicNameValuePair("devid", devId));
        String token = LocalStore.getToken(context);
        if (!TextUtils.isEmpty(token))
            commParams.add(new BasicNameValuePair("token", token));
        commParams.add(new BasicNameValuePair("ac", "writelog"));
        commParams.add(new BasicNameValuePair("f", "clientAppInfoLog"));
        commParams.add(new BasicNameValuePair("ver", LocalStore.getAppVersionName(context)));
        commParams.add(new BasicNameValuePair("type", "2"));
        // reportTime is the current time as 14 digits in yyyyMMddHHmmss form, formatted with the
        // device's default locale and time zone.
        String datetime = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
        commParams.add(new BasicNameValuePair("reportTime", datetime));
        // commParams are signed in the shared params list, which then becomes the query string.
        // appLogInfo travels separately as the form body.
        params.clear();
        // buildSignedParams only works on the shared field, so the common pairs must be copied
        // into it before signing.
        params.addAll(commParams);
        buildSignedParams(appId, appSecret);
        // Unlike the other methods, this one turns the signed list into a query string itself,
        // using flag true, and puts it straight into the URL.
        String url = domain + "/Internet" + "?" + LocalStore.buildQueryString(params, true);

        List extParams = new ArrayList();
        extParams.add(new BasicNameValuePair("appInfo", appLogInfo));
        // Only the appInfo pair is handed to doGet, so the log text is not part of the signed
        // string.
        return httpClient.doGet(url, extParams);
    }

    /**
     * 按用户获取地址: the caller's list plus phone, ip and backUrl, as one custom request.
     *
     * @param uid the app's key, sent as devid
     * @param pwd the app's secret
     */
    public String getUrl(Context context, String uid, String pwd, String appid, String phone,
                         String ip, String backUrl, List headers) {
        List custom = new ArrayList();
        // A null headers list is allowed and adds nothing. Each entry must be a NameValuePair,
        // because checkReservedName casts the list to that type.
        if (headers != null)
            custom.addAll(headers);
        custom.add(new BasicNameValuePair("phone", phone));
        custom.add(new BasicNameValuePair("ip", ip));
        custom.add(new BasicNameValuePair("backUrl", backUrl));
        // ac is null, so no ac pair is sent. "getUrl" contains none of the reserved names, so it
        // passes the check. uid goes in as devId, pwd as appSecret, and sendRequest adds any
        // stored token.
        return sendRequest(context, AppConfig.sdkUrl + "/Internet", null, "getUrl", uid, appid, pwd, custom);
    }

    /**
     * 登出 the given userToken.
     *
     * @param uid the app's key, sent as devid
     * @param pwd the app's secret
     */
    public String logout(Context context, String uid, String pwd, String appid, String userToken) {
        // context is not used here. The token comes from userToken, and the empty list means only
        // the common fields are sent.
        return send("/Internet", "login", "userloginout", userToken, uid, appid, pwd, new ArrayList());
    }

    /**
     * One signed request to AppConfig.sdkUrl + path, carrying userToken as "token" and the
     * fields the request adds.
     */
    public String send(String path, String ac, String f, String userToken, String devId,
                       String appId, String appSecret, List fields) {
        params.clear();
        params.add(new BasicNameValuePair("ac", ac));
        params.add(new BasicNameValuePair("f", f));
        if (!TextUtils.isEmpty(userToken))
            params.add(new BasicNameValuePair("token", userToken));
        params.add(new BasicNameValuePair("clienttype", CLIENT_TYPE));
        // fields must not be null, since addAll would throw NullPointerException. Pairs in it with
        // blank values are dropped during signing.
        params.addAll(fields);
        params.add(new BasicNameValuePair("appid", appId));
        params.add(new BasicNameValuePair("devid", devId));
        buildSignedParams(appId, appSecret);
        // The path is appended to AppConfig.sdkUrl, not to a caller-supplied domain as in the
        // named methods.
        return httpClient.doGet(AppConfig.sdkUrl + path, params);
    }

    /**
     * 自定义请求
     *
     * @param params 自定义参数
     */
    public String sendRequest(Context context, String domain, String ac, String functionName, String devId, String appId, String appSecret, List params) {
        // The argument named params hides the field, so the shared list is reached below as
        // this.params. Reserved names are checked before that list is touched. A match returns a
        // JSON string with code -1 and the message, and nothing is sent.
        String ebporRes = checkReservedName(functionName, params);
        if (null != ebporRes) {
            return "{\"code\":-1 ,\"msg\":\"" + ebporRes + "\"}";
        }
        this.params.clear();
        String token_data = LocalStore.getToken(context);
        if (!TextUtils.isEmpty(token_data)) {
            this.params.add(new BasicNameValuePair("token", token_data));
        }
        // Caller pairs go in after the token. ac, f, devid and appid are then appended only when
        // non-empty, so a request can be sent without any of them.
        this.params.addAll(params);
        // 需要公共参数时添加下面的代码
        if (!TextUtils.isEmpty(ac))
            this.params.add(new BasicNameValuePair("ac", ac));
        if (!TextUtils.isEmpty(functionName))
            this.params.add(new BasicNameValuePair("f", functionName));
        if (!TextUtils.isEmpty(devId))
            this.params.add(new BasicNameValuePair("devid", devId));
        if (!TextUtils.isEmpty(appId))
            this.params.add(new BasicNameValuePair("appid", appId));
        buildSignedParams(appId, appSecret);
        return httpClient.doGet(domain, this.params);
    }

    /**
     * Returns null when nothing matches. Otherwise it returns a message naming the first hit, and
     * the function name is checked before any parameter name. For example, function "TVlogin2"
     * gives "function TVlogin2 has been defined. ".
     */
    private String checkReservedName(String functionName, List params) {
        if (!TextUtils.isEmpty(functionName)) {
            for (String name : reservedNames)
                if (functionName.contains(name))
                    return "function " + functionName + " has been defined. ";
        }


        // params must not be null and must hold only NameValuePair entries, or this loop throws.
        // Only names are checked here, never values.
        for (NameValuePair property : (List<NameValuePair>) params) {
            for (String name : reservedNames)
                if (property.getName().contains(name))
                    return "function " + property.getName() + " has been defined. ";
        }
        return null;
    }

    private List buildSignedParams(String appId, String appSecret) {
        // With a null or empty appSecret the list is returned unchanged. That means no loginKey,
        // no removal of blank values, no sorting, and no time or sign.
        if (TextUtils.isEmpty(appSecret))
            return params;
        String time = LocalStore.getTimestamp();
        // With appSecret "s", appId "a" and time "t", the input passed to LocalStore.md5 is
        // "s1a1t".
        String loginKey = appSecret + "1" + appId + "1" + time;
        loginKey = LocalStore.md5(loginKey);
        if (!TextUtils.isEmpty(appSecret)) {
            params.add(new BasicNameValuePair("loginKey", loginKey));
        }

        // The loop walks backwards so that removing an entry does not shift entries it has yet to
        // visit. It removes null, empty and whitespace-only values: a token of "  " is dropped,
        // while " x " stays with its spaces.
        for (int i = params.size() - 1; i > -1; i--) {
            NameValuePair pair = (NameValuePair) params.get(i);
            if (TextUtils.isEmpty(pair.getValue())) {
                params.remove(pair);
            } else if (!TextUtils.isEmpty(pair.getValue()) && TextUtils.isEmpty(pair.getValue().trim())) {
                params.remove(pair);
            }
        }
        // The sort with ParamComparator comes after loginKey is added, so loginKey is part of the
        // signed string.
        Collections.sort(params, new ParamComparator(this));

        StringBuffer buffer = new StringBuffer();
        // The signed string is the buildQueryString output for the sorted pairs with flag false,
        // then "&time=" plus the timestamp, then "&" and the secret. With time "t" and secret "s"
        // it ends in "&time=t&s".
        buffer.append(LocalStore.buildQueryString(params, false)).append("&");
        buffer.append("time").append("=").append(time).append("&");
        buffer.append(appSecret);
        String sign = LocalStore.md5(buffer.toString());

        // time and sign are appended after the sort, so they end the list. time was written into
        // the signed string directly, and sign is the hash of that string.
        params.add(new BasicNameValuePair("time", time));
        params.add(new BasicNameValuePair("sign", sign));
        return params;
    }

}
