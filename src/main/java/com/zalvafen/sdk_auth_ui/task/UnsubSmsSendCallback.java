package com.zalvafen.sdk_auth_ui.task;

import android.app.Activity;
import android.os.Bundle;

/** Runs the unsubscribe API call once its SMS is sent; tells the listener when it is not. */
public class UnsubSmsSendCallback {

    private final UnsubscribeTask task;
    private final Bundle bundle;

    public UnsubSmsSendCallback(UnsubscribeTask task, Bundle bundle) {
        this.task = task;
        this.bundle = bundle;
    }

    public void onSendResult(int resultCode) {
        if (resultCode == Activity.RESULT_OK) {
            task.execute(bundle);
        } else if (task.listener != null) {
            task.listener.onFailure(resultCode, "unsubscribe sms not sent");
        }
    }
}
