package com.zalvafen.sdk_auth_ui;

/** Hears the steps of an order. */
public interface OnOrderListener {
    void OnOrderPre();

    void OnOrderSuccess(String msg);

    void OnOrderFail(String msg);

    void OnOrderCancel();
}
