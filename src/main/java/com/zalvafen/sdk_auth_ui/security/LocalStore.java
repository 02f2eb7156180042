/*
 * Gathers static helpers for the auth UI. They read device and display facts, keep the username
 * and token in the private preferences file AppConfig.PREFS_NAME, format text (MD5 hex,
 * timestamps, query strings, payment order strings, styled text), check the SIM operator and send
 * SMS. The username passes through AesCipher, with AppConfig.USERNAME_KEY used as both the
 * preference key and the seed, so saveUsername and getSavedUsername have to stay paired. The
 * methods that measure the screen cast their Context to Activity.
 */
package com.zalvafen.sdk_auth_ui.security;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;

import com.zalvafen.sdk_auth_ui.config.AppConfig;

public class LocalStore {

    private static final String LOG_TAG = LocalStore.class.getName();
    private static final String TOKEN_KEY = "token";

    /**
     * Get the screen width.
     */
    public static int getScreenWidth(Context context) {
        // The cast means context must be an Activity; any other Context throws ClassCastException.
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    /**
     * Get the screen height.
     */
    public static int getScreenHeight(Context context) {
        // Same Activity requirement as getScreenWidth.
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }

    /**
     * Get device model
     */
    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * Get system version.
     */
    public static String getAndroidVersion() {
        return "Android " + Build.VERSION.RELEASE;
    }

    /**
     * Get current app version name
     */
    public static String getAppVersionName(Context context) {
        // Stays null if the package manager cannot find this package, so callers must allow a null
        // version name.
        String versionName = null;
        try {
            // ---get the package info---
            PackageManager localPackageManager = context.getPackageManager();
            String str = context.getPackageName();
            PackageInfo localPackageInfo = localPackageManager
                    .getPackageInfo(str, 0);
            versionName = localPackageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * get IMSI
     */
    public static String getImsi(Context context) {
        TelephonyManager telMgr = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String imsi = telMgr.getSubscriberId();
        // An empty or null IMSI is reported as the four-letter string "NULL", so this method never
        // returns null.
        if (TextUtils.isEmpty(imsi)) {
            return "NULL";
        } else {
            return imsi;
        }

    }

    /**
     * get username which is already saved on local.
     *
     * @return username
     */
    public static String getSavedUsername(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(
                AppConfig.PREFS_NAME, Activity.MODE_PRIVATE);
        String username = prefs.getString(AppConfig.USERNAME_KEY, null);
        // The stored value is the hex ciphertext from saveUsername; decrypting with the same seed
        // derives the matching key.
        return TextUtils.isEmpty(username) ? null : AesCipher.decrypt(AppConfig.USERNAME_KEY, username);
    }

    /**
     * save username.
     */
    public static boolean saveUsername(Context context,
                                       String username) {
        Logger.log(LOG_TAG, "Save username: " + username);
        // Empty input stores nothing and returns false, so any earlier saved username stays in
        // place.
        if (TextUtils.isEmpty(username)) {
            return false;
        }
        username = AesCipher.encrypt(AppConfig.USERNAME_KEY, username);
        final SharedPreferences prefs = context.getSharedPreferences(
                AppConfig.PREFS_NAME, Activity.MODE_PRIVATE);
        Editor usernameEditor = prefs.edit();
        usernameEditor.putString(AppConfig.USERNAME_KEY, username);
        // commit writes synchronously and returns whether the write succeeded, which becomes this
        // method's result.
        return usernameEditor.commit();
    }

    /**
     * Get current time formatted as yyyyMMddHHmmss.
     */
    public static String getTimestamp() {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe; the
        // output is 14 digits with a 24-hour hour, in the default time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                "yyyyMMddHHmmss");
        String s = simpleDateFormat.format(new Date());
        return s;
    }

    /**
     * use md5 to process the given message
     *
     * @throws ApiException
     */
    public static String md5(String message) throws ApiException {
        // MD5 digests are 16 bytes, so the result is always 32 lowercase hex characters.
        char hexDigits[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
                'a', 'b', 'c', 'd', 'e', 'f'}; // 用来将字节转换成 16
        // 进制表示的字符
        try {
            byte[] btInput = message.getBytes();
            // 获得MD5摘要算法的 MessageDigest 对象
            MessageDigest mdInst = MessageDigest.getInstance("MD5");
            // 使用指定的字节更新摘要
            mdInst.update(btInput);
            // 获得密文
            byte[] md = mdInst.digest();
            // 把密文转换成十六进制的字符串形式
            int j = md.length;
            char str[] = new char[j * 2];
            int k = 0;
            for (int i = 0; i < j; i++) {
                byte byte0 = md[i];
                // >>> binds tighter than &, so this is (byte0 >>> 4) & 0xf; the mask strips the
                // sign bits the byte picks up when it widens to int.
                str[k++] = hexDigits[byte0 >>> 4 & 0xf];
                str[k++] = hexDigits[byte0 & 0xf];
            }
            return new String(str);
        } catch (Exception e) {
            // Any failure, including the NullPointerException from a null message, is wrapped in
            // one ApiException with code 960.
            throw new ApiException(e.toString(), 960);
        }
    }

    /**
     * Get an appropriate width for the sdk UI.
     */
    public static int getAdaptedWidth(Context context) {
        // Like getScreenWidth, this needs an Activity. Wider bands get smaller fractions: 600 px
        // falls in 481–720 and gives 600*3/4 = 450, and 1080 px falls in 1029–1420 and gives 720.
        // Integer division truncates, so 730 px gives 3650/8 = 456.
        int width = ((Activity) context).getWindowManager()
                .getDefaultDisplay().getWidth();
        int adaptedWidth = width;
        if (360 >= width) {
            adaptedWidth = width;
        } else if (480 >= width) {
            adaptedWidth = width * 4 / 5;
        } else if (720 >= width) {
            adaptedWidth = width * 3 / 4;
        } else if (1028 >= width) {
            adaptedWidth = width * 5 / 8;
        } else if (1420 >= width) {
            adaptedWidth = width * 2 / 3;
        } else {
            adaptedWidth = width * 2 / 5;
        }
        return adaptedWidth;
    }

    /**
     * converts a list to String.
     */
    public static String buildQueryString(List<NameValuePair> params,
                                          boolean needEncode) {
        // A null or empty list yields the empty string instead of a lone separator.
        if (null == params || 0 == params.size()) {
            return "";
        }
        StringBuilder queryString = new StringBuilder();
        boolean firstOne = true;
        int size = params.size();
        for (int i = 0; i < size; i++) {
            // firstOne puts "&" before every pair except the first.
            if (firstOne) {
                firstOne = false;
            } else {
                queryString.append("&");
            }
            if (needEncode) {
                // A value that is blank after trimming is written as the literal text null, so
                // ("b", " ") becomes "b=null". Values must be non-null, because trim is called on
                // them directly.
                if (TextUtils.isEmpty(params.get(i).getValue().trim())) {
                    queryString
                            .append(URLEncoder.encode(params.get(i).getName()) + "=null");
                } else {
                    // The value is trimmed and each "+" becomes the word plus before encoding, so
                    // ("a", " x+y z ") becomes "a=xplusy+z", since URLEncoder turns the space into
                    // "+".
                    queryString.append(URLEncoder.encode(params.get(i).getName()))
                            .append("=")
                            .append(URLEncoder.encode(params
                                            .get(i)
                                            .getValue()
                                            .trim()
                                            .replace("+",
                                                    "plus")));
                }
            } else {
                if (TextUtils.isEmpty(params.get(i).getValue().trim())) {
                    queryString
                            .append(params.get(i).getName() + "=null");
                } else {
                    // The same trimming and plus replacement apply here, but names and values are
                    // appended without any escaping.
                    queryString
                            .append(params.get(i).getName())
                            .append("=")
                            .append(params
                                    .get(i)
                                    .getValue()
                                    .trim()
                                    .replace("+",
                                            "plus"));
                }
            }

        }
        return queryString.toString();
    }

    /**
     * Build the order parameter string for payment.
     */
    public static String buildPayOrderParams(String orderId, String sName,
                                             String sDescribe, int tFee, int fee) {
        // Every value is wrapped in double quotes, and the pairs follow a fixed order: partner,
        // seller, out_trade_no, subject, body, total_fee, notify_url.
        String orderParam = "partner=" + "\"" + AppConfig.partner + "\"";
        orderParam += "&seller=" + "\"" + AppConfig.seller + "\"";
        orderParam += "&out_trade_no=" + "\"" + orderId + "\"";
        orderParam += "&subject=" + "\"" + sName + "\"";
        orderParam += "&body=" + "\"" + sDescribe + "\"";
        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        // fee is in hundredths: 1999 gives 19.99 and 5 gives 0.05. The "0.00" pattern always
        // prints two decimals and rounds away the floating-point error of the multiplication.
        double temp = fee * 0.01;
        orderParam += "&total_fee=" + "\"" + decimalFormat.format(temp)
                + "\"";
        orderParam += "&notify_url=" + "\"" + AppConfig.notifyUrl
                + "\"";
        return orderParam;
    }

    /**
     * Customize the style of text.
     */
    public static CharSequence buildStyledText(String text, String color,
                                               String weight) {
        String result = "";
        // Both attributes are written when both are given, only weight when color is empty, and
        // only color when weight is empty; if both are empty, the second branch writes "<font
        // weight=>".
        if (!TextUtils.isEmpty(color) && !TextUtils.isEmpty(weight)) {
            result = "<font color=" + color + " weight="
                    + weight + ">" + text + "</font>";
        } else if (TextUtils.isEmpty(color)) {
            result = "<font weight="
                    + weight + ">" + text + "</font>";
        } else if (TextUtils.isEmpty(weight)) {
            result = "<font color=" + color + ">"
                    + text + "</font>";
        } else {
            return null;
        }
        // fromHtml parses the markup into styled text, so tags or entities inside text are
        // interpreted rather than shown literally.
        CharSequence html = Html.fromHtml(result);
        return html;
    }

    /**
     * The token of the last number login, which AuthApi's requests carry.
     */
    public static String getToken(Context context) {
        // Returns null until saveUserToken has stored a value; the token is kept as given, in the
        // same preferences file as the username.
        return context.getSharedPreferences(AppConfig.PREFS_NAME, Activity.MODE_PRIVATE)
                .getString(TOKEN_KEY, null);
    }

    /**
     * commit writes synchronously, and its success flag is returned.
     */
    public static boolean saveUserToken(Context context, String token) {
        return context.getSharedPreferences(AppConfig.PREFS_NAME, Activity.MODE_PRIVATE)
                .edit().putString(TOKEN_KEY, token).commit();
    }

    /**
     * Whether the SIM is of the operator's network (MCC-MNC 46003, 46005, 46011).
     */
    public static boolean isLocalNetworkUser(Context context) {
        TelephonyManager telMgr = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // getSimOperator gives the SIM's MCC followed by its MNC; calling equals on the constants
        // means a null operator simply yields false.
        String operator = telMgr.getSimOperator();
        return "46003".equals(operator) || "46005".equals(operator) || "46011".equals(operator);
    }

    /**
     * Sends text by SMS to destination; the sent result is broadcast to this app as action,
     * carrying extras.
     */
    public static void send(Context context, String text, String destination, Bundle extras,
                            String action) {
        Intent intent = new Intent(action);
        // Limiting the intent to this package keeps the result broadcast away from other apps'
        // receivers.
        intent.setPackage(context.getPackageName());
        if (null != extras) {
            intent.putExtras(extras);
        }
        // FLAG_IMMUTABLE stops holders of the PendingIntent from changing the extras set here, and
        // newer Android releases require every PendingIntent to declare its mutability.
        PendingIntent sent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE);
        // No delivery intent is passed, so only the sent result is broadcast; the null
        // service-center argument leaves the default in use.
        SmsManager.getDefault().sendTextMessage(destination, null, text, sent, null);
    }
}
