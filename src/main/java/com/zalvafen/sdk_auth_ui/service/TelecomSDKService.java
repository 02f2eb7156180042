package com.zalvafen.sdk_auth_ui.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.SmsManager;

/** Sends the SMS of an order (smsContent to smsUpCode) and stops. */
public class TelecomSDKService extends Service {

    public static final String ACTION_SMS_SEND = "com.zalvafen.sdk_auth_ui.service.ACTION_SMS_SEND";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_SMS_SEND.equals(intent.getAction()) && intent.getExtras() != null) {
            Bundle order = intent.getExtras();
            SmsManager.getDefault().sendTextMessage(order.getString("smsUpCode"), null,
                    order.getString("smsContent"), null, null);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
