package com.zalvafen.sdk_auth_ui;

/** Hears the JSON of a login from the login dialog. */
public interface OnLoginListener {
    void OnLoginClick(String result);
}
