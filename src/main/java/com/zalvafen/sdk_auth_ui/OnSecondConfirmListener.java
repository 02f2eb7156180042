package com.zalvafen.sdk_auth_ui;

/** Hears the second confirmation of an SMS order. */
public interface OnSecondConfirmListener extends OnOrderListener {
}
