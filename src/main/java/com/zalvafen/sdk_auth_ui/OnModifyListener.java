package com.zalvafen.sdk_auth_ui;

/** Hears the JSON of a password change from the change-password dialog. */
public interface OnModifyListener {
    void onModifyPwdClick(String result);
}
