package com.zalvafen.sdk_auth_ui.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.zalvafen.sdk_auth_ui.TysxOA;
import com.zalvafen.sdk_auth_ui.bean.OrderEntity;
import com.zalvafen.sdk_auth_ui.task.SmsConfirmTask;
import com.zalvafen.sdk_auth_ui.task.UnsubSmsSendCallback;

/**
 * Hands the send result of the unsubscribe SMS to its callback, and starts the second
 * confirmation of an SMS order when the operator's SMS arrives from the order's smsDownCode.
 */
public class SMSBroadcastReceiver extends BroadcastReceiver {

    public static final String SMS_UNSUB_SEND_RESULT_ACTION = "com.zalvafen.sdk_auth_ui.SMS_UNSUB_SEND_RESULT_ACTION";

    public static UnsubSmsSendCallback unsubSmsSendCallback;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (SMS_UNSUB_SEND_RESULT_ACTION.equals(intent.getAction())) {
            if (unsubSmsSendCallback != null) {
                unsubSmsSendCallback.onSendResult(getResultCode());
            }
        } else if (Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) {
            Bundle order = OrderEntity.getOrderEntity();
            String downCode = order.getString("smsDownCode");
            for (SmsMessage message : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
                if (downCode != null && downCode.equals(message.getOriginatingAddress())) {
                    order.putString("smsContent", message.getMessageBody());
                    new SmsConfirmTask(context, TysxOA.getOnSecondConfirmListener()).execute(order);
                    return;
                }
            }
        }
    }
}
