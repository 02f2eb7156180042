package com.zalvafen.sdk_auth_ui;

/** Hears the server's code and msg of an unsubscribe by SMS. */
public interface UnsubscribeCallback {
    void onSuccess(int code, String msg);

    void onFailure(int code, String msg);
}
