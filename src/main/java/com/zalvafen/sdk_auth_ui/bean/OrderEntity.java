package com.zalvafen.sdk_auth_ui.bean;

import android.os.Bundle;

/**
 * An order as the app fills it in. The current order is kept here and handed to the tasks as a
 * Bundle under the field names.
 */
public class OrderEntity {

    public String paymode;
    public String url;
    public String devid;
    public String appid;
    public String appSecret;
    public String productId;
    public String contentId;
    public String purchaseType;
    public String channelID;
    public String smsContent;
    public String smsUpCode;
    public String smsDownCode;

    private static OrderEntity current;

    public static void setEntity(OrderEntity entity) {
        current = entity;
    }

    public static Bundle getOrderEntity() {
        Bundle bundle = new Bundle();
        if (current == null) {
            return bundle;
        }
        bundle.putString("paymode", current.paymode);
        bundle.putString("url", current.url);
        bundle.putString("devid", current.devid);
        bundle.putString("appid", current.appid);
        bundle.putString("appSecret", current.appSecret);
        bundle.putString("productId", current.productId);
        bundle.putString("contentId", current.contentId);
        bundle.putString("purchaseType", current.purchaseType);
        bundle.putString("channelID", current.channelID);
        bundle.putString("smsContent", current.smsContent);
        bundle.putString("smsUpCode", current.smsUpCode);
        bundle.putString("smsDownCode", current.smsDownCode);
        return bundle;
    }

    public static String print(Bundle bundle) {
        StringBuilder text = new StringBuilder();
        for (String key : bundle.keySet()) {
            text.append(key).append('=').append(bundle.get(key)).append(';');
        }
        return text.toString();
    }
}
