/*
 * Builds a dialog-based account UI in code for login, registration, password reset and password
 * change, with every view created programmatically and skinned from PNG assets. Each show method
 * first stores the caller's token, device id, app id, secret and listener in fields. It then
 * builds a view tree whose buttons carry fixed integer IDs, so every click lands in the one
 * onClick switch. onClick checks the input, then starts an AsyncTask that calls ApiActions off the
 * UI thread and hands the JSON-style result to OnLoginListener or OnModifyListener. One Dialog
 * field is shared by all screens, and a Timer-driven countdown locks a get-code button for about a
 * minute after each code request.
 */
package com.zalvafen.sdk_auth_ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import com.zalvafen.sdk_auth_ui.parser.ResponseParser;
import com.zalvafen.sdk_auth_ui.task.VerifyCodeTask;
import com.zalvafen.sdk_auth_ui.security.ApiException;
import com.zalvafen.sdk_auth_ui.security.LocalStore;
import com.zalvafen.sdk_auth_ui.security.Logger;
import com.zalvafen.sdk_auth_ui.http.ApiActions;

/**
 * Instances hold state across screens: the credential and listener fields come from the last show
 * call, and the widget fields point at the widgets of the screen built most recently, which are
 * the ones the onClick branches read.
 */
public class AuthDialog implements View.OnClickListener {

    /**
     * The full class name is the log tag for the login, register and password-change results;
     * ResetPwdTask declares its own shorter tag that hides this one.
     */
    public static final String TAG = AuthDialog.class.getName();
    /**
     * Recreated on every buildTitleBar call; IDs 1000010 and 1000020 send their clicks to the
     * onClick branches that show the login and register screens.
     */
    private Button loginTab, registerTab;
    /**
     * Set by both show methods and used for every view, asset lookup, Toast and ProgressDialog;
     * CountdownTask casts it to Activity, so it has to be an Activity whenever a code is
     * requested.
     */
    private Context context;
    //用户账号
    private EditText loginUsername;
    //密码框
    private EditText loginPassword;
    //保存我的登陆信息标签
    private TextView rememberLoginLabel;
    //忘记密码标签
    private TextView forgetPwdLink;
    /**
     * buildButtonRow gives these IDs 1000012 (submit login) and 1000013 (dismiss).
     */
    private Button loginButton, cancelLoginButton;
    //注册账号
    private EditText registerAccount;
    //注册密码
    private EditText registerPassword;
    //确认注册密码
    private EditText registerConfirmPassword;
    //注册验证码
    private EditText registerVerifyCode;
    //---注册获取验证码
    private Button registerGetCodeButton;
    //验证码布局容器
    private LinearLayout registerVerifyLayout;
    /**
     * ID 1000022, assigned in buildRegisterView, which routes to the registration submit branch.
     */
    private Button registerButton;
    /**
     * ID 1000023, one of the cancel IDs that only dismiss the dialog.
     */
    private Button registerCancelButton;
    /**
     * Old, new and confirm fields exist only after showModifyPwdDialog has built them, and only
     * the 1000031 branch reads them.
     */
    private EditText oldPassword;
    private EditText newPassword;
    private EditText confirmNewPassword;
    /**
     * ID 1000031 triggers the change-password validation in onClick.
     */
    private Button modifyConfirmButton;
    /**
     * ID 1000032 shares the plain dismiss branch with the other cancel buttons.
     */
    private Button modifyCancelButton;
    /**
     * The reset screen's fields are created by buildResetPasswordView and read by the 1000041
     * (request code) and 1000042 (submit) branches.
     */
    private EditText resetAccount;
    private EditText resetNewPassword;
    private EditText resetConfirmPassword;
    private EditText resetVerifyCode;
    //重置密码-获取验证码
    private Button resetGetCodeButton, resetConfirmButton, resetCancelButton;
    /**
     * The single dialog shared by all screens: the login and register paths reuse it when non-null
     * and just swap its content. The reset and change-password paths put a freshly created Dialog
     * in this field instead.
     */
    private Dialog dialog;
    /**
     * Passed unchanged into every ApiActions call and every VerifyCodeTask bundle; a tab switch or
     * a return to login reuses whatever the last show call stored.
     */
    private String userToken, devId, appId, appSecret;
    /**
     * Receives the login JSON from LoginTask, from RegisterTask after an automatic login, and is
     * handed on again whenever a screen goes back to login.
     */
    private OnLoginListener loginListener;
    /**
     * Only ModifyPwdTask calls this, with the change-password response string.
     */
    private OnModifyListener modifyListener;
    /**
     * One LayoutParams instance, matching the parent's width and wrapping its height, is set on
     * many views at once. Changing its fields would therefore resize every view that holds it.
     */
    private LinearLayout.LayoutParams fullWidthParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    /**
     * Builders copy these fields onto views when they build them, so initListeners has to run
     * before a screen is built; otherwise the views receive the previous objects, or null on the
     * first build.
     */
    private View.OnFocusChangeListener focusListener;
    private View.OnTouchListener touchListener;
    /**
     * Holds the latest countdown. Each get-code click replaces both fields, and a finishing
     * CountdownTask clears them only while they still point at itself.
     */
    Timer timer = null;
    CountdownTask timertask = null;
    /**
     * 保持我的登录信息标记
     */
    private boolean rememberChecked = false;

    /**
     * Stores the arguments, refreshes the listeners, then puts a newly built login screen into the
     * shared dialog and shows it. The login tab, the register flow when its automatic login fails,
     * and a successful reset all come back here.
     */
    public final void showLoginDialog(Context mcontext, String mUserToken, String mdevId, String mAppId, String mAppSecret, OnLoginListener listener) {
        context = mcontext;
        userToken = mUserToken;
        devId = mdevId;
        appId = mAppId;
        appSecret = mAppSecret;
        loginListener = listener;
        // buildLoginView reaches addEditTexts, which reads focusListener, so the listeners are
        // rebuilt before the view.
        initListeners(context);
        // requestWindowFeature is only accepted before a dialog gets content, so it is called only
        // on a newly created Dialog; a reused one keeps its earlier title setting.
        if (dialog == null) {
            dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        // setContentView replaces whatever screen the dialog held, which is how switching tabs
        // changes screens inside the same window; the width comes from LocalStore.getAdaptedWidth.
        dialog.setContentView(buildLoginView(context), new LinearLayout.LayoutParams(LocalStore.getAdaptedWidth(context), LinearLayout.LayoutParams.WRAP_CONTENT));
        dialog.show();
        // The window background is set after show(). If the asset can't be opened, the IOException
        // is swallowed and the dialog keeps its default background; the asset is opened twice,
        // giving two separate drawables.
        try {
            dialog.getWindow().setBackgroundDrawable(new BitmapDrawable(context.getAssets().open("dialog_login_bg.png")));
            dialog.setFeatureDrawable(Window.FEATURE_NO_TITLE, new BitmapDrawable(context.getAssets().open("dialog_login_bg.png")));
        } catch (IOException e) {
        }
    }

    /**
     * Unlike showLoginDialog, this always creates a new Dialog and builds its view inline, with a
     * plain header image in place of tabs. The outcome goes to modifyListener, not loginListener.
     */
    public final void showModifyPwdDialog(Context _context, String _userToken, String _devId, String _appId, String _appSecret, OnModifyListener modifyListener) {
        context = _context;
        userToken = _userToken;
        devId = _devId;
        appId = _appId;
        appSecret = _appSecret;
        this.modifyListener = modifyListener;
        initListeners(_context);
        dialog = new Dialog(_context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        int dWidth = LocalStore.getAdaptedWidth(context);
        LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(dWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout modifyView = new LinearLayout(_context);
        modifyView.setLayoutParams(fullWidthParams);
        modifyView.setOrientation(LinearLayout.VERTICAL);
        // Type 0 selects the change-password header image in buildTitleButton.
        modifyView.addView(buildTitleButton(0));
        LinearLayout modifyLayout = new LinearLayout(_context);
        modifyLayout.setPadding(15, 20, 15, 20);
        modifyLayout.setLayoutParams(fullWidthParams);
        modifyLayout.setOrientation(LinearLayout.VERTICAL);
        oldPassword = new EditText(context);
        newPassword = new EditText(context);
        confirmNewPassword = new EditText(context);
        // The three arrays are parallel: addEditTexts walks them by the hints length, so the
        // fields, hints and input types must line up index by index; 129 gives masked text entry,
        // as the reset screen's comment describes for the same value.
        EditText et[] = new EditText[]{oldPassword, newPassword, confirmNewPassword};
        String hints[] = new String[]{"旧密码", "新密码", "确认密码"};
        int inputType[] = new int[]{129, 129, 129};
        addEditTexts(modifyLayout, et, hints, inputType);
        modifyConfirmButton = new Button(context);
        modifyCancelButton = new Button(context);
        Button more_button[] = new Button[]{modifyConfirmButton, modifyCancelButton};
        String button_hint[] = new String[]{"确认", "取消"};
        // buildButtonRow assigns these IDs, which pick the confirm and cancel branches in onClick.
        int id[] = new int[]{1000031, 1000032};
        LinearLayout buttonView = buildButtonRow(_context, more_button, button_hint, id);
        modifyLayout.addView(buttonView, fullWidthParams);
        modifyView.addView(modifyLayout);
        dialog.setContentView(modifyView, layoutparams);
        dialog.show();
        try {
            dialog.getWindow().setBackgroundDrawable(new BitmapDrawable(_context.getAssets().open("dialog_login_bg.png")));
            dialog.setFeatureDrawable(Window.FEATURE_NO_TITLE, new BitmapDrawable(_context.getAssets().open("dialog_login_bg.png")));
        } catch (IOException e) {
        }
    }

    /**
     * Builds the reset screen: a reset header image, phone and two password fields, a
     * verification-code row, then confirm and cancel buttons. Every widget is stored in a field so
     * the onClick branches can read it later.
     */
    private LinearLayout buildResetPasswordView(Context context) {
        LinearLayout resetPwdLayout = new LinearLayout(context);
        resetPwdLayout.setLayoutParams(fullWidthParams);
        resetPwdLayout.setOrientation(LinearLayout.VERTICAL);
        // Type 1 selects the reset-password header image.
        resetPwdLayout.addView(buildTitleButton(1), fullWidthParams);
        //新布局显示
        LinearLayout ll_resetPwd = new LinearLayout(context);
        ll_resetPwd.setPadding(15, 20, 15, 20);
        ll_resetPwd.setLayoutParams(fullWidthParams);
        ll_resetPwd.setOrientation(LinearLayout.VERTICAL);
        resetAccount = new EditText(context);
        resetNewPassword = new EditText(context);
        resetConfirmPassword = new EditText(context);
        EditText et[] = new EditText[]{resetAccount, resetNewPassword, resetConfirmPassword};
        String hints[] = new String[]{"电信手机号码", "新密码", "确认密码"};
        // The phone field takes digits; the two password fields are masked text.
        int inputType[] = new int[]{InputType.TYPE_CLASS_NUMBER, 129, 129};
        addEditTexts(ll_resetPwd, et, hints, inputType);
        LinearLayout ll_vercode = new LinearLayout(context);
        ll_vercode.setLayoutParams(fullWidthParams);
        ll_vercode.setGravity(Gravity.CENTER_VERTICAL);
        ll_vercode.setPadding(0, 15, 0, 0);
        ll_resetPwd.addView(ll_vercode, fullWidthParams);
        resetVerifyCode = new EditText(context);
        // Zero width with weight 1 lets the code field take all the row width left over after the
        // wrap-content get-code button.
        LinearLayout.LayoutParams b_params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        b_params.weight = 1;
        resetVerifyCode.setLayoutParams(b_params);
        resetVerifyCode.setSingleLine();
        resetVerifyCode.setInputType(InputType.TYPE_CLASS_TEXT);
        resetVerifyCode.setHint("验证码");
        resetVerifyCode.setHintTextColor(-6315872);
        resetVerifyCode.setTextSize(14F);
        try {
            resetVerifyCode.setBackgroundDrawable(new BitmapDrawable(context.getAssets().open("codebox_up.png")));
        } catch (IOException e) {
        }
        // The shared listener swaps the field's image between codebox_down.png while focused and
        // codebox_up.png otherwise.
        resetVerifyCode.setOnFocusChangeListener(focusListener);
        ll_vercode.addView(resetVerifyCode);
        resetGetCodeButton = new Button(context);
        LinearLayout.LayoutParams ly_getcode = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        ly_getcode.setMargins(5, 0, 0, 0);
        resetGetCodeButton.setLayoutParams(ly_getcode);
        try {
            resetGetCodeButton.setBackgroundDrawable(new BitmapDrawable(context.getAssets().open("getcode_down.png")));
        } catch (IOException e) {
        }
        resetGetCodeButton.setText("获取验证码");
        resetGetCodeButton.setTextColor(Color.WHITE);
        // ID 1000041 makes onClick validate the phone number and request a reset code.
        resetGetCodeButton.setId(1000041);
        resetGetCodeButton.setTextSize(13F);
        // This listener swaps the button image on press and returns false, so the click listener
        // set next still receives the click.
        resetGetCodeButton.setOnTouchListener(new GetCodeTouchListener());
        resetGetCodeButton.setOnClickListener(this);
        ll_vercode.addView(resetGetCodeButton);
        resetConfirmButton = new Button(context);
        resetCancelButton = new Button(context);
        Button more_button[] = new Button[]{resetConfirmButton, resetCancelButton};
        String button_hint[] = new String[]{"确认", "取消"};
        // 1000042 submits the reset and 1000043 only dismisses.
        int id[] = new int[]{1000042, 1000043};
        LinearLayout buttonView = buildButtonRow(context, more_button, button_hint, id);
        ll_resetPwd.addView(buttonView, fullWidthParams);
        resetPwdLayout.addView(ll_resetPwd);
        return resetPwdLayout;
    }

    /**
     * Builds the register screen under a title bar in state 1, with the register tab disabled. The
     * account field takes either a phone number or an email, and a focus rule shows or hides the
     * code row to match.
     */
    private LinearLayout buildRegisterView(Context context) {
        LinearLayout registerLayout = new LinearLayout(context);
        registerLayout.setLayoutParams(fullWidthParams);
        registerLayout.setOrientation(LinearLayout.VERTICAL);
        registerLayout.addView(buildTitleBar(1));
        LinearLayout ll_register = new LinearLayout(context);
        ll_register.setPadding(15, 20, 15, 20);
        ll_register.setLayoutParams(fullWidthParams);
        ll_register.setOrientation(LinearLayout.VERTICAL);
        registerAccount = new EditText(context);
        // The focus listener below checks for this ID before applying its email test.
        registerAccount.setId(1000024);
        registerPassword = new EditText(context);
        registerConfirmPassword = new EditText(context);
        EditText et[] = new EditText[]{registerAccount, registerPassword, registerConfirmPassword};
        String hints[] = new String[]{"电信手机号码/邮箱帐户", "密码", "确认密码"};
        int inputType[] = new int[]{InputType.TYPE_CLASS_TEXT, 129, 129};
        addEditTexts(ll_register, et, hints, inputType);
        // This listener replaces the shared focusListener that addEditTexts set on the account
        // field. It repeats the highlight swap and also decides whether a code is needed. An
        // account matching the email pattern hides the code row; anything else
        // shows it. registerVerifyLayout is assigned further down, which works
        // because it is only read when focus changes.
        registerAccount.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    try {
                        view.setBackgroundDrawable(new BitmapDrawable(context.getAssets().open("codebox_down.png")));
                    } catch (IOException e) {
                    }
                } else {
                    try {
                        if (1000024 == view.getId() && registerAccount.getText().toString().trim().matches("[a-zA-Z0-9][a-zA-Z\\._0-9]*@[a-zA-Z0-9]+\\.[a-zA-Z]+(\\.[a-zA-Z]+)*")) {
                            registerVerifyLayout.setVisibility(View.GONE);
                        } else {
                            registerVerifyLayout.setVisibility(View.VISIBLE);
                        }
                        view.setBackgroundDrawable(new BitmapDrawable(context.getAssets().open("codebox_up.png")));
                    } catch (IOException e) {
                    }
                }
            }
        });
        // The code row is created after the listener that refers to it, but the listener only runs
        // on a later focus change, so the field is set by then.
        registerVerifyLayout = new LinearLayout(context);
        registerVerifyLayout.setLayoutParams(fullWidthParams);
        registerVerifyLayout.setGravity(Gravity.CENTER_VERTICAL);
        registerVerifyLayout.setPadding(0, 15, 0, 0);
        ll_register.addView(registerVerifyLayout, fullWidthParams);
        registerVerifyCode = new EditText(context);
        // Zero width with weight 1 lets the code field fill the row beside the wrap-content
        // button.
        LinearLayout.LayoutParams b_params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        b_params.weight = 1;
        registerVerifyCode.setLayoutParams(b_params);
        registerVerifyCode.setSingleLine();
        registerVerifyCode.setInputType(InputType.TYPE_CLASS_TEXT);
        registerVerifyCode.setHint("验证码");
        registerVerifyCode.setHintTextColor(-6315872);
        registerVerifyCode.setTextSize(14F);
        try {
            registerVerifyCode.setBackgroundDrawable(new BitmapDrawable(context.getAssets().open("codebox_up.png")));
        } catch (IOException e) {
        }
        // The code field gets the plain highlight listener, not the account field's email rule.
        registerVerifyCode.setOnFocusChangeListener(focusListener);
        registerVerifyLayout.addView(registerVerifyCode);
        registerGetCodeButton = new Button(context);
        LinearLayout.LayoutParams ly_getcode = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        ly_getcode.setMargins(5, 0, 0, 0);
        registerGetCodeButton.setLayoutParams(ly_getcode);
        try {
            registerGetCodeButton.setBackgroundDrawable(new BitmapDrawable(context.getAssets().open("getcode_down.png")));
        } catch (IOException e) {
        }
        registerGetCodeButton.setText("获取验证码");
        registerGetCodeButton.setTextColor(Color.WHITE);
        // ID 1000021 makes onClick validate the account and request a registration code.
        registerGetCodeButton.setId(1000021);
        registerGetCodeButton.setTextSize(13F);
        // Same press-image swap as on the reset screen; returning false keeps the click working.
        registerGetCodeButton.setOnTouchListener(new GetCodeTouchListener());
        registerGetCodeButton.setOnClickListener(this);
        registerVerifyLayout.addView(registerGetCodeButton);
        registerButton = new Button(context);
        registerCancelButton = new Button(context);
        Button more_button[] = new Button[]{registerButton, registerCancelButton};
        String button_hint[] = new String[]{"注册", "取消"};
        // 1000022 submits the registration and 1000023 only dismisses.
        int id[] = new int[]{1000022, 1000023};
        LinearLayout buttonView = buildButtonRow(context, more_button, button_hint, id);
        ll_register.addView(buttonView, fullWidthParams);
        registerLayout.addView(ll_register);
        return registerLayout;
    }

    /**
     * Builds the login screen: tabs in state 0, username and password fields, a remember toggle
     * and a forgot-password link on one row, then login and cancel buttons.
     */
    private LinearLayout buildLoginView(Context context) {
        LinearLayout mainLayout = new LinearLayout(context);
        // The root gets the adapted width here, and showLoginDialog passes the same width again to
        // setContentView.
        LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(LocalStore.getAdaptedWidth(context), LinearLayout.LayoutParams.WRAP_CONTENT);
        mainLayout.setLayoutParams(layoutparams);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.addView(buildTitleBar(0));
        LinearLayout loginLayout = new LinearLayout(context);
        loginLayout.setLayoutParams(fullWidthParams);
        loginLayout.setPadding(15, 25, 15, 20);
        loginLayout.setOrientation(LinearLayout.VERTICAL);
        String userNameHint = "用户名";
        String pwdHint = "密码";
        loginUsername = new EditText(context);
        loginPassword = new EditText(context);
        EditText New_Edit[] = new EditText[]{loginUsername, loginPassword};
        String editHint[] = new String[]{userNameHint, pwdHint};
        int[] editInputType = new int[]{InputType.TYPE_CLASS_TEXT, 129};
        addEditTexts(loginLayout, New_Edit, editHint, editInputType);
        // Prefills the username that LoginTask saved after a successful login with the remember
        // toggle on; an empty or missing value leaves the field blank.
        String str_user = LocalStore.getSavedUsername(context);
        if (!TextUtils.isEmpty(str_user)) {
            loginUsername.setText(str_user);
        }
        LinearLayout ll_ck_tv = new LinearLayout(context);
        LinearLayout.LayoutParams llp_ck_tv = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ll_ck_tv.setLayoutParams(llp_ck_tv);
        ll_ck_tv.setOrientation(LinearLayout.HORIZONTAL);
        ll_ck_tv.setPadding(0, 15, 0, 0);
        rememberLoginLabel = new TextView(context);
        // ID 2000014 routes taps on the label to the remember toggle branch.
        rememberLoginLabel.setId(2000014);
        rememberLoginLabel.setGravity(Gravity.CENTER_VERTICAL);
        rememberLoginLabel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Caps the label at three fifths of the adapted width, for example 300 px when the width
        // is 500, with longer text ellipsized at the end.
        rememberLoginLabel.setMaxWidth(3 * LocalStore.getAdaptedWidth(AuthDialog.this.context) / 5);
        rememberLoginLabel.setEllipsize(TextUtils.TruncateAt.END);
        rememberLoginLabel.setText("保持我的登陆信息");
        rememberLoginLabel.setSingleLine(true);
        rememberLoginLabel.setTextSize(14F);
        try {
            // The label starts unchecked to match rememberChecked being false; only the toggle
            // branch swaps the image after that.
            rememberLoginLabel.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(context.getAssets().open("ck_uncheck.png")), null, null, null);
        } catch (IOException e) {
        }
        rememberLoginLabel.setOnClickListener(this);
        ll_ck_tv.addView(rememberLoginLabel);
        // An empty view with weight 1 takes the free space, pushing the forgot-password link to
        // the right edge.
        TextView tv_temp = new TextView(AuthDialog.this.context);
        LinearLayout.LayoutParams tv_temp_param = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        tv_temp_param.weight = 1;
        tv_temp.setLayoutParams(tv_temp_param);
        ll_ck_tv.addView(tv_temp);
        forgetPwdLink = new TextView(context);
        LinearLayout.LayoutParams tv_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        forgetPwdLink.setLayoutParams(tv_params);
        forgetPwdLink.setText("忘记密码");
        // ID 1000011 makes onClick replace the dialog with the reset screen.
        forgetPwdLink.setId(1000011);
        forgetPwdLink.setTextColor(Color.RED);
        forgetPwdLink.setTextSize(14F);
        forgetPwdLink.setGravity(Gravity.CENTER_VERTICAL);
        forgetPwdLink.setPadding(0, 0, 2, 0);
        forgetPwdLink.setOnClickListener(this);
        try {
            forgetPwdLink.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(context.getAssets().open("icon_forget_pwd.png")), null, null, null);
        } catch (IOException e) {
        }
        ll_ck_tv.addView(forgetPwdLink, tv_params);
        loginLayout.addView(ll_ck_tv);
        loginButton = new Button(context);
        cancelLoginButton = new Button(context);
        Button More_Button[] = new Button[]{loginButton, cancelLoginButton};
        String hint_button[] = new String[]{"登陆", "取消"};
        // 1000012 submits the login and 1000013 only dismisses.
        int id[] = new int[]{1000012, 1000013};
        LinearLayout buttonView = buildButtonRow(context, More_Button, hint_button, id);
        loginLayout.addView(buttonView);
        mainLayout.addView(loginLayout);
        return mainLayout;
    }


    /**
     * Styles and appends one field per hint: the loop runs over strings.length, so the fields
     * array and the input types array need at least that many entries. Every field except the
     * first gets a 20 px top margin, giving 0, 20, 20 for three fields.
     */
    private void addEditTexts(LinearLayout layout, EditText et_layout[], String strings[], int[] integers) {
        for (int j = 0; j < strings.length; j++) {
            EditText et_temp = et_layout[j];
            LinearLayout.LayoutParams et_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            et_params.setMargins(0, j != 0 ? 20 : 0, 0, 0);
            try {
                // The asset comes from the context field, not a parameter, so a show method must
                // have set it before any build runs.
                et_temp.setBackgroundDrawable(new BitmapDrawable(context.getAssets().open("codebox_up.png")));
            } catch (IOException e) {
            }
            et_temp.setLayoutParams(et_params);
            et_temp.setSingleLine();
            et_temp.setInputType(integers[j]);
            // Gives every field the shared highlight swap; buildRegisterView later replaces it on
            // the account field.
            et_temp.setOnFocusChangeListener(focusListener);
            et_temp.setHint(strings[j]);
            et_temp.setHintTextColor(-6315872);
            et_temp.setTextSize(14F);
            et_temp.setGravity(Gravity.CENTER_VERTICAL);
            layout.addView(et_temp);
        }
    }

    /**
     * 生成标题按钮
     *
     * @param type : 标题样式(0 修改密码标题栏 1 重置密码标题栏)
     */
    private Button buildTitleButton(int type) {
        // A disabled button used only as a header image. Type 0 shows the change-password image,
        // type 1 the reset image, and any other value leaves it without a background.
        Button resetPwdTitle = new Button(context);
        resetPwdTitle.setLayoutParams(fullWidthParams);
        // Disabled so the header does not react to touches.
        resetPwdTitle.setEnabled(false);
        try {
            if (type == 0) {
                resetPwdTitle.setBackgroundDrawable(new BitmapDrawable(context.getAssets().open("dialog_mpwd_title_bg.png")));
            } else if (1 == type) {
                resetPwdTitle.setBackgroundDrawable(new BitmapDrawable(context.getAssets().open("dialog_rpwd_title_bg.png")));
            }
        } catch (IOException e) {
        }
        return resetPwdTitle;
    }

    /**
     * 根据传入的type来生成不同的标题栏
     *
     * @param state:登陆or注册标题栏位
     */
    private LinearLayout buildTitleBar(int state) {
        // Builds the two-tab header. State 0 disables the login tab and shows its pressed image,
        // state 1 does the same for the register tab, and any other state leaves both enabled.
        // Disabling the current tab stops a click on it from rebuilding the same screen.
        LinearLayout ll_title = new LinearLayout(context);
        ll_title.setLayoutParams(fullWidthParams);
        try {
            ll_title.setBackgroundDrawable(new BitmapDrawable(context.getAssets().open("dialog_title_bg.png")));
        } catch (IOException e) {
        }
        // Both tabs share this weight-1 LayoutParams, so they split the header width evenly.
        LinearLayout.LayoutParams ll_title_param = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        ll_title_param.weight = 1;
        loginTab = new Button(context);
        loginTab.setLayoutParams(ll_title_param);
        loginTab.setId(1000010);
        try {
            if (state == 0) {
                loginTab.setEnabled(false);
                loginTab.setBackgroundDrawable(new BitmapDrawable(context.getAssets().open("login_page_down.png")));
            } else {
                loginTab.setBackgroundDrawable(new BitmapDrawable(context.getAssets().open("login_page_up.png")));
            }
        } catch (IOException e) {
        }
        // Both tabs send clicks to onClick, where 1000010 shows login and 1000020 shows register.
        loginTab.setOnClickListener(this);
        registerTab = new Button(context);
        registerTab.setLayoutParams(ll_title_param);
        registerTab.setId(1000020);
        try {
            if (1 == state) {
                registerTab.setEnabled(false);
                registerTab.setBackgroundDrawable(new BitmapDrawable(context.getAssets().open("register_page_down.png")));
            } else {
                registerTab.setBackgroundDrawable(new BitmapDrawable(context.getAssets().open("register_page_up.png")));
            }
        } catch (IOException e) {
        }
        registerTab.setOnClickListener(this);
        ll_title.addView(loginTab);
        ll_title.addView(registerTab);
        return ll_title;
    }

    /**
     * 根据情况生成布局添加按钮.
     *
     * @param btns    按钮组
     * @param hints   按钮提示
     * @param ids     按钮ID组
     */
    private LinearLayout buildButtonRow(Context context, Button btns[], String hints[], int ids[]) {
        // The loop is fixed at two buttons, so each array needs at least two entries and any
        // further ones are ignored. Both buttons get weight 1 for equal widths, and only the
        // second has a 5 px left margin to separate them.
        LinearLayout ll_button = new LinearLayout(context);
        ll_button.setLayoutParams(fullWidthParams);
        ll_button.setPadding(0, 20, 0, 0);
        for (int k = 0; k < 2; k++) {
            Button go_back_button = btns[k];
            go_back_button.setText(hints[k]);
            go_back_button.setId(ids[k]);
            go_back_button.setTextColor(Color.WHITE);
            go_back_button.setTextSize(18F);
            if (k == 0) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.weight = 1;
                lp.setMargins(0, 0, 0, 0);
                go_back_button.setLayoutParams(lp);
            } else {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.weight = 1;
                lp.setMargins(5, 0, 0, 0);
                go_back_button.setLayoutParams(lp);
            }
            try {
                go_back_button.setBackgroundDrawable(new BitmapDrawable(context.getAssets().open("button_up.png")));
            } catch (IOException e) {
            }
            go_back_button.setOnClickListener(this);
            // The shared touch listener swaps in button_down.png while pressed and returns false,
            // so onClick still runs.
            go_back_button.setOnTouchListener(touchListener);
            ll_button.addView(go_back_button);
        }
        ll_button.setGravity(Gravity.CENTER_HORIZONTAL);
        return ll_button;
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the fixed IDs the builders assigned; views without a matching ID do
        // nothing.
        switch (view.getId()) {
            // Register tab: reuses the current dialog and swaps in the register screen, then loads
            // the register and reset background image.
            case 1000020:
                initListeners(context);
                if (dialog == null) {
                    dialog = new Dialog(context);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                }
                dialog.setContentView(buildRegisterView(context), new LinearLayout.LayoutParams(LocalStore.getAdaptedWidth(context), LinearLayout.LayoutParams.WRAP_CONTENT));
                dialog.show();
                try {
                    dialog.getWindow().setBackgroundDrawable(new BitmapDrawable(context.getAssets().open("dialog_reg_mspwd_bg.png")));
                    dialog.setFeatureDrawable(Window.FEATURE_NO_TITLE, new BitmapDrawable(context.getAssets().open("dialog_reg_mspwd_bg.png")));
                } catch (IOException e) {
                }
                return;
            // Forgot password: the current dialog is dismissed and a new one holds the reset
            // screen, so cancelling there closes it without going back to login.
            case 1000011:
                if (dialog != null) {
                    dialog.dismiss();
                }
                initListeners(context);
                dialog = new Dialog(context);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(buildResetPasswordView(context), new LinearLayout.LayoutParams(LocalStore.getAdaptedWidth(context), LinearLayout.LayoutParams.WRAP_CONTENT));
                dialog.show();
                try {
                    dialog.getWindow().setBackgroundDrawable(new BitmapDrawable(context.getAssets().open("dialog_reg_mspwd_bg.png")));
                    dialog.setFeatureDrawable(Window.FEATURE_NO_TITLE, new BitmapDrawable(context.getAssets().open("dialog_reg_mspwd_bg.png")));
                } catch (IOException e) {
                }
                return;
            // Both trimmed values must be non-empty before LoginTask starts; it receives them in
            // the order username, password.
            case 1000012:
                String userName = loginUsername.getText().toString().trim();
                String pwd = loginPassword.getText().toString().trim();
                if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(pwd)) {
                    new LoginTask().execute(new String[]{userName, pwd});
                } else {
                    Toast.makeText(context, "输入项不能为空！", Toast.LENGTH_SHORT).show();
                }
                return;
            // The cancel buttons of all four screens only dismiss the shared dialog.
            case 1000013:
            case 1000023:
            case 1000032:
            case 1000043:
                if (dialog != null) {
                    dialog.dismiss();
                }
                return;
            // Login tab: rebuilds the login screen in the same dialog from the stored credentials
            // and listener.
            case 1000010:
                showLoginDialog(context, userToken, devId, appId, appSecret, loginListener);
                return;
            // Checks only for empty fields and for the two new entries matching; the old password
            // goes to the server without any local check.
            case 1000031:
                //确认修改
                String oldPwd = oldPassword.getText().toString().trim();
                String newPwd = newPassword.getText().toString().trim();
                String confirmNewPwd = confirmNewPassword.getText().toString().trim();
                if (TextUtils.isEmpty(oldPwd) || TextUtils.isEmpty(newPwd) || TextUtils.isEmpty(confirmNewPwd)) {
                    //弹出提示不能为空
                    Toast.makeText(context, "输入项不能为空！", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!newPwd.equals(confirmNewPwd)) {
                    //两次新密码输入不一致
                    Toast.makeText(context, "两次输入新密码不一致，请重新输入！", Toast.LENGTH_SHORT).show();
                    return;
                }
                new ModifyPwdTask().execute(new String[]{oldPwd, newPwd});
                return;
            // The number must be exactly one of the four prefixes followed by eight digits:
            // "18912345678" passes, while "1891234567" has only seven digits after the prefix and
            // is rejected.
            case 1000041:
                //重置密码 获取验证码
                String reset_account = resetAccount.getText().toString().trim();
                if (TextUtils.isEmpty(reset_account)) {
                    Toast.makeText(context, "电信账号不能为空，请重新输入!", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!reset_account.matches("(133|153|180|189)\\d{8}")) {
                    Toast.makeText(context, "非电信手机用户，请重新输入!", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The countdown starts before the request is sent and whatever its result; the
                // first tick comes after one second and the next ones every second.
                timer = new Timer();
                timertask = new CountdownTask(resetGetCodeButton);
                timer.schedule(timertask, 1000, 1000);
                // VerifyCodeTask reads these keys; "code_type" tells a reset code request apart
                // from a registration one.
                Bundle reBundle = new Bundle();
                reBundle.putString("token", userToken);
                reBundle.putString("appid", appId);
                reBundle.putString("devid", devId);
                reBundle.putString("appSecret", appSecret);
                reBundle.putString("phone", reset_account);
                reBundle.putString("code_type", "getResetPwdCode");
                new VerifyCodeTask(context).execute(new Bundle[]{reBundle});
                return;
            // Registration code: the account has to be an 11-digit number with one of the four
            // prefixes, or an address matching the email pattern used by the focus rule.
            case 1000021:
                //注册 获取验证码
                String account = registerAccount.getText().toString().trim();
                if (TextUtils.isEmpty(account)) {
                    Toast.makeText(context, "用户名不能为空，请重新输入!", Toast.LENGTH_SHORT).show();
                    return;
                }
                String standard = "((133|153|180|189)\\d{8})|([a-zA-Z0-9][a-zA-Z\\._0-9]*@[a-zA-Z0-9]+\\.[a-zA-Z]+(\\.[a-zA-Z]+)*)";
                if (!account.matches(standard)) {
                    Toast.makeText(context, "电信手机号码错误，请重新输入!", Toast.LENGTH_SHORT).show();
                    return;
                }
                timer = new Timer();
                timertask = new CountdownTask(registerGetCodeButton);
                timer.schedule(timertask, 1000, 1000);
                Bundle bundle = new Bundle();
                bundle.putString("token", userToken);
                bundle.putString("appid", appId);
                bundle.putString("devid", devId);
                bundle.putString("appSecret", appSecret);
                bundle.putString("phone", account);
                bundle.putString("code_type", "register");
                new VerifyCodeTask(context).execute(new Bundle[]{bundle});
                return;
            // An account matching the email pattern sends the fixed code "1234" in place of the
            // code field, so the empty check passes while the code row is hidden. Checks then run
            // in order: no empty field, matching passwords, at least six characters, so "abc12"
            // fails on length.
            case 1000022:
                String account_temp = registerAccount.getText().toString().trim();
                String reg_pwd = registerPassword.getText().toString().trim();
                String con_pwd = registerConfirmPassword.getText().toString().trim();
                String reg_vcode = "";
                if (account_temp.matches("[a-zA-Z0-9][a-zA-Z\\._0-9]*@[a-zA-Z0-9]+\\.[a-zA-Z]+(\\.[a-zA-Z]+)*")) {
                    reg_vcode = "1234";
                } else {
                    reg_vcode = registerVerifyCode.getText().toString().trim();
                }
                if (TextUtils.isEmpty(account_temp) || TextUtils.isEmpty(reg_pwd) || TextUtils.isEmpty(con_pwd) || TextUtils.isEmpty(reg_vcode)) {
                    //弹出提示不能为空
                    Toast.makeText(context, "输入项不能为空！", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!reg_pwd.equals(con_pwd)) {
                    Toast.makeText(context, "两次输入密码不一致,请重新输入！", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (6 > reg_pwd.length()) {
                    Toast.makeText(context, "密码长度不能小于6,请重新输入！", Toast.LENGTH_SHORT).show();
                    return;
                }
                new RegisterTask().execute(new String[]{account_temp, reg_pwd, reg_vcode});
                return;
            // Checks run in order: no empty field, a valid phone number, matching passwords, then
            // a length of at least six, measured on the confirmation, which equals the new
            // password once the match check has passed.
            case 1000042:
                //重置密码--确认
                String reset_account_temp = resetAccount.getText().toString().trim();
                String reset_pwd = resetNewPassword.getText().toString().trim();
                String reset_con_pwd = resetConfirmPassword.getText().toString().trim();
                String reset_vcode = resetVerifyCode.getText().toString().trim();
                if (TextUtils.isEmpty(reset_account_temp) || TextUtils.isEmpty(reset_pwd) || TextUtils.isEmpty(reset_con_pwd) || TextUtils.isEmpty(reset_vcode)) {
                    Toast.makeText(context, "输入项不能为空！", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!reset_account_temp.matches("(133|153|180|189)\\d{8}")) {
                    Toast.makeText(context, "非电信手机用户，请重新输入!", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!reset_pwd.equals(reset_con_pwd)) {
                    Toast.makeText(context, "两次密码输入不一致，请重新输入！", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (6 > reset_con_pwd.length()) {
                    Toast.makeText(context, "密码长度不能小于6位，请重新输入！", Toast.LENGTH_SHORT).show();
                    return;
                }
                //开启异步任务
                Bundle bundle_temp_reset = new Bundle();
                // requestResetPassword reads these three keys back out of this bundle.
                bundle_temp_reset.putString("accountNo", reset_account_temp);
                bundle_temp_reset.putString("newPassword", reset_con_pwd);
                bundle_temp_reset.putString("checkNo", reset_vcode);
                new ResetPwdTask().execute(new Bundle[]{bundle_temp_reset});
                return;
            // Flips the flag and swaps the checkbox image; only LoginTask.onPostExecute reads the
            // flag, to decide whether to save the username.
            case 2000014:
                //切换记住用户标志
                if (this.rememberChecked) {
                    this.rememberChecked = false;
                    try {
                        rememberLoginLabel.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(context.getAssets().open("ck_uncheck.png")), null, null, null);
                    } catch (IOException e) {
                    }
                } else {
                    this.rememberChecked = true;
                    try {
                        rememberLoginLabel.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(context.getAssets().open("ck_checked.png")), null, null, null);
                    } catch (IOException e) {
                    }
                }
                break;
        }
    }

    /**
     * 异步任务类,用于异步登陆
     *
     */
    final class LoginTask extends AsyncTask<String, Integer, String> {
        /**
         * Created in onPreExecute on the UI thread and closed in onPostExecute or onCancelled.
         */
        private ProgressDialog progressDialog;

        protected final void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("正在为您登陆，请稍后...");
            progressDialog.show();
        }

        /**
         * Calls the login API with the stored credentials plus username and password. An
         * ApiException becomes a JSON object with its code and quoted message, for example code
         * 500 with message "timeout" gives {"code":500,"msg":"timeout"}, so a failure reaches the
         * listener in the same form as a response.
         */
        private String requestLogin(String... strings) {
            ApiActions api = new ApiActions();
            String jsonResult;
            try {
                jsonResult = api.login(userToken, devId, appId, appSecret, strings[0], strings[1]);
                Logger.info(TAG, "Login jsonResult: " + jsonResult);
            } catch (ApiException e) {
                jsonResult = "{\"code\":" + e.getCode() + ",\"msg\":" + JSONObject.quote(e.getMessage()) + "}";
            }
            return jsonResult;
        }

        @Override
        protected final void onCancelled() {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (dialog != null) {
                dialog.dismiss();
            }
            super.onCancelled();
        }

        @Override
        protected final String doInBackground(String... strings) {
            return requestLogin(strings);
        }

        @Override
        protected final void onPostExecute(String loginResult) {
            super.onPostExecute(loginResult);
            Logger.debug(TAG, "loginResult: " + loginResult);
            try {
                if (rememberChecked) {
                    JSONObject j_object = new JSONObject(loginResult);
                    // optInt returns 0 when "code" is missing, so such a response also counts as a
                    // success here.
                    int code = j_object.optInt("code");
                    if (code == 0) {
                        // put UserName into Local Store
                        LocalStore.saveUsername(context, loginUsername.getText().toString().trim());
                    }
                }
            } catch (JSONException jsonexception) {
            }
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (loginListener != null) {
                loginListener.OnLoginClick(loginResult);
            }
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    /**
     * 注册,登陆异步 任务类
     *
     */
    final class RegisterTask extends AsyncTask<String, Integer, Bundle> {
        /**
         * Runs the registration and, if it succeeds, an automatic login in the same background
         * call, returning both results in one Bundle.
         */
        private ProgressDialog pd;
        private Bundle resultBundle;
        private String jsonResult;

        protected final void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(context);
            pd.setMessage("正在为您注册，请稍后...");
            pd.show();
        }

        @Override
        protected final Bundle doInBackground(String... strings) {
            return requestRegister(strings);
        }

        /**
         * Registers first and copies its code and message into "reg_code" and "reg_msg". Only when
         * the code is 0 does it log in with the same account and password, adding "login_code" and
         * the raw "login_str"; a login failure of any kind leaves those keys absent.
         */
        private Bundle requestRegister(String... strings) {
            resultBundle = new Bundle();
            ApiActions api = new ApiActions();
            try {
                jsonResult = api.register(userToken, devId, appId, appSecret, strings[0], strings[1], strings[2]);
                Logger.info(TAG, "RegisterResult jsonResult: " + jsonResult);
            } catch (ApiException e) {
                jsonResult = "{\"code\":" + e.getCode() + ",\"msg\":" + JSONObject.quote(e.getMessage()) + "}";
            }
            try {
                JSONObject j_object = new JSONObject(jsonResult);
                // optInt gives 0 when "code" is missing, while getInt below throws in that case,
                // so such a response is stored as success but no login is tried.
                resultBundle.putInt("reg_code", j_object.optInt("code"));
                resultBundle.putString("reg_msg", j_object.optString("msg"));
            } catch (JSONException e) {
            }
            // 判断登陆
            try {
                int code = new JSONObject(jsonResult).getInt("code");
                // register success
                if (code == 0) {
                    // begin to login
                    ApiActions api_login = new ApiActions();
                    // This local shadows the jsonResult field, so the field keeps the registration
                    // response.
                    String jsonResult = api_login.login(userToken, devId, appId, appSecret, strings[0], strings[1]);
                    Logger.info(TAG, "Login jsonResult: " + jsonResult);
                    JSONObject j_object = new JSONObject(jsonResult);
                    resultBundle.putInt("login_code", j_object.optInt("code"));
                    resultBundle.putString("login_str", jsonResult);
                }
            } catch (Exception ex) {
            }
            return resultBundle;
        }

        @Override
        protected final void onPostExecute(Bundle _resultBundle) {
            super.onPostExecute(_resultBundle);
            Logger.debug(TAG, "Register final result: " + _resultBundle);
            if (pd != null) {
                pd.dismiss();
            }

            int code = _resultBundle.getInt("reg_code", -1);
            if (code == 0) {
                // a missing login code means the automatic login did not complete
                if (_resultBundle.getInt("login_code", -1) != 0) {
                    Toast.makeText(context, "注册成功！", Toast.LENGTH_SHORT).show();
                    showLoginDialog(context, userToken, devId, appId, appSecret, loginListener);
                } else {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    if (loginListener != null) {
                        loginListener.OnLoginClick(_resultBundle.getString("login_str"));
                    }
                }
            } else {
                // Builds a message like "注册失败：exists(1001)" from the stored message and code; a
                // missing message shows as "null".
                String reg_msg = _resultBundle.getString("reg_msg");
                int reg_code = _resultBundle.getInt("reg_code", -1);
                Toast.makeText(context, "注册失败：" + reg_msg + "(" + reg_code + ")", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 设置登陆/注册界面焦点和触摸监听事件
     */
    private void initListeners(Context context) {
        // The listeners capture this method's context parameter. Each call makes new objects, so
        // views built earlier keep the listeners they already had.
        focusListener = new View.OnFocusChangeListener() {

            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    try {
                        view.setBackgroundDrawable(new BitmapDrawable(context.getAssets().open("codebox_down.png")));
                    } catch (IOException e) {
                    }
                } else
                    try {
                        view.setBackgroundDrawable(new BitmapDrawable(context.getAssets().open("codebox_up.png")));
                    } catch (IOException e) {
                    }
            }
        };

        // A press shows button_down.png, and a release or outside touch restores button_up.png;
        // other actions leave the image as it is.
        touchListener = new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                // Returning false lets the click listener still fire.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        try {
                            view.setBackgroundDrawable(new BitmapDrawable(context.getAssets().open("button_down.png")));
                        } catch (IOException e) {
                        }
                        break;
                    case MotionEvent.ACTION_OUTSIDE:
                    case MotionEvent.ACTION_UP:
                        try {
                            view.setBackgroundDrawable(new BitmapDrawable(context.getAssets().open("button_up.png")));
                        } catch (IOException e) {
                        }
                        break;
                }
                return false;
            }
        };
    }

    /**
     * 添加验证码按钮按下/抬起触摸监听事件
     *
     */
    final class GetCodeTouchListener implements View.OnTouchListener {

        /**
         * A press shows getcode_up.png, the same image CountdownTask shows while counting. A
         * release or outside touch restores getcode_down.png, the button's normal image.
         */
        @Override
        public final boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    try {
                        view.setBackgroundDrawable(new BitmapDrawable(context.getAssets().open("getcode_up.png")));
                    } catch (IOException e) {

                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_OUTSIDE:
                    try {
                        view.setBackgroundDrawable(new BitmapDrawable(context.getAssets().open("getcode_down.png")));
                    } catch (IOException e) {

                    }
                    break;
            }
            return false;
        }
    }

    /**
     * 获取验证码按钮60秒倒计时
     *
     *
     */
    final class CountdownTask extends TimerTask {

        /**
         * Starts at 60 and drops by one on the Timer thread after each tick posts its UI update.
         */
        int count;
        Button button;
        Drawable up, down;

        /**
         * Loads both images once, so ticks reuse them; if an asset can't be opened, the drawable
         * that failed and any not yet loaded stay null.
         */
        public CountdownTask(Button button) {
            this.button = button;
            count = 60;
            try {
                down = new BitmapDrawable(context.getAssets().open("getcode_down.png"));
                up = new BitmapDrawable(context.getAssets().open("getcode_up.png"));
            } catch (IOException e) {
            }
        }

        /**
         * Runs on the Timer thread, so the button is only touched inside runOnUiThread, and
         * context must be an Activity or the cast throws ClassCastException. The count starts at
         * 60 and drops by one per tick. The tick that sees zero restores the button and stops
         * this countdown, so the lockout lasts about a minute.
         */
        @Override
        public final void run() {
            ((Activity) context).runOnUiThread(new Runnable() {

                // Executes on the UI thread and reads count at the moment it runs, so the label
                // shows whatever count holds then.
                public void run() {
                    if (count > 0) {
                        button.setBackgroundDrawable(up);
                        button.setEnabled(false);
                        button.setText(count + " S");
                    } else {
                        button.setBackgroundDrawable(down);
                        button.setEnabled(true);
                        button.setText("获取验证码");
                        // Stops this countdown. The fields are cleared only while they still
                        // hold it, so another button's later countdown keeps running.
                        CountdownTask.this.cancel();
                        if (timertask == CountdownTask.this) {
                            timer.cancel();
                            timer = null;
                            timertask = null;
                        }
                    }
                }
            });
            count--;
        }
    }

    /**
     * 异步修改密码任务
     *
     */
    final class ModifyPwdTask extends AsyncTask<String, Integer, String> {
        /**
         * Shown in onPreExecute and dismissed in onPostExecute after the listener has been called.
         */
        private ProgressDialog progressDialog;

        protected final void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("密码修改中，请稍后...");
            progressDialog.show();
        }

        /**
         * Sends the old password and then the new one. An ApiException is turned into the same
         * code and msg JSON form that LoginTask uses.
         */
        private String requestModifyPassword(String[] strings) {
            ApiActions api = new ApiActions();
            String jsonResult;
            try {
                jsonResult = api.modifyUserPwd(userToken, devId, appId, appSecret, strings[0], strings[1]);
                Logger.info(TAG, "modifyUserPwd jsonResult: " + jsonResult);
            } catch (ApiException e) {
                jsonResult = "{\"code\":" + e.getCode() + ",\"msg\":" + JSONObject.quote(e.getMessage()) + "}";
            }
            return jsonResult;
        }

        @Override
        protected final String doInBackground(String... strings) {
            return requestModifyPassword(strings);
        }

        @Override
        protected final void onPostExecute(String ModifyUserPwdResult) {
            super.onPostExecute(ModifyUserPwdResult);
            Logger.debug(TAG, "ModifyUserPwdResult: " + ModifyUserPwdResult);
            if (modifyListener != null) {
                modifyListener.onModifyPwdClick(ModifyUserPwdResult);
            }
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    /**
     * 异步显示重置中的进度条.
     *
     */
    class ResetPwdTask extends AsyncTask<Bundle, Void, Bundle> {

        /**
         * Hides the outer TAG, so reset logs use this class's simple name.
         */
        private final String TAG = ResetPwdTask.class.getSimpleName();
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("正在为您重置密码，请稍候...");
            progressDialog.show();
        }

        /**
         * Writes into the same Bundle it receives and returns it, so the result still holds
         * accountNo, newPassword and checkNo. Keys from the parsed response, or code and msg from
         * an ApiException, are added next to them.
         */
        private Bundle requestResetPassword(Bundle... params) {
            Bundle host = params[0];
            try {
                String json = new ApiActions().resetPassword(userToken, devId, appId, appSecret,
                        host.getString("accountNo"), host.getString("newPassword"), host.getString("checkNo"));
                Logger.debug(TAG, "Send resetPassword result : " + json);
                // putAll merges the parser's keys into this bundle, overwriting any with the same
                // name; onPostExecute then reads "code" from it.
                host.putAll(ResponseParser.getInstance().parseResult(json));
            } catch (ApiException e) {
                host.putInt("code", e.getCode());
                host.putString("msg", e.getMessage());
            }
            return host;
        }

        @Override
        protected void onCancelled() {
            if (progressDialog != null) {
                progressDialog.cancel();
            }
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Bundle result) {
            super.onPostExecute(result);
            if (progressDialog != null) {
                progressDialog.cancel();
            }
            // Bundle.getInt returns 0 when "code" is absent, so a result without that key takes
            // the success branch.
            if (result.getInt("code") == 0) {
                Toast.makeText(context, "密码重置成功！", Toast.LENGTH_SHORT).show();
                if (null != dialog) {
                    // After cancel, showLoginDialog finds the field non-null and reuses this same
                    // Dialog object, replacing its content with the login screen and showing it
                    // again.
                    dialog.cancel();
                }
                //进入登陆界面
                showLoginDialog(context, userToken, devId, appId, appSecret, loginListener);
            } else {
                // The failure toast shows only the numeric code, not the message.
                Toast.makeText(context, "密码重置失败(" + result.getInt("code") + "),请稍候再试！", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected Bundle doInBackground(Bundle... params) {
            return requestResetPassword(params);
        }
    }
}
