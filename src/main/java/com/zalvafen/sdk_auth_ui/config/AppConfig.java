package com.zalvafen.sdk_auth_ui.config;

/**
 * The library's settings. The server address and the order settings are set by TysxOA from the
 * caller's values; no server address is written here.
 */
public class AppConfig {

    public static final String PREFS_NAME = "sdk_auth_ui";
    public static final String USERNAME_KEY = "username";

    public static String sdkUrl;
    public static String channelId;
    public static String partner;
    public static String seller;
    public static String notifyUrl;
}
