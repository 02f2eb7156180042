package com.zalvafen.sdk_auth_ui.bean;

import android.text.TextUtils;

/** An unsubscribe by SMS: the SMS to send and the API call that follows it. */
public class UnsubOrderBean {

    public int payMode;
    public String url;
    public String devId;
    public String appId;
    public String appSecret;
    public String productId;
    public String subId;
    public String smsUpCode;
    public String smsUnsubCode;

    /** What the SMS and the API call need is there. */
    public boolean isAvailable() {
        return !TextUtils.isEmpty(smsUpCode) && !TextUtils.isEmpty(smsUnsubCode)
                && !TextUtils.isEmpty(url) && !TextUtils.isEmpty(productId);
    }

    @Override
    public String toString() {
        return "UnsubOrderBean{payMode=" + payMode + ", url=" + url + ", devId=" + devId
                + ", appId=" + appId + ", productId=" + productId + ", subId=" + subId
                + ", smsUpCode=" + smsUpCode + ", smsUnsubCode=" + smsUnsubCode + "}";
    }
}
