package com.zalvafen.sdk_auth_ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.zalvafen.sdk_auth_ui.api.AuthApi;
import com.zalvafen.sdk_auth_ui.config.AppConfig;
import com.zalvafen.sdk_auth_ui.security.AesCipher;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


/** Jobs 2 to 5: the login, register, reset and change-password dialogs, driven as a user would. */
@RunWith(RobolectricTestRunner.class)
public class AuthDialogTest extends StandInTest {

    private static final String PHONE = "18912345678";
    private String token;
    private final List<String> heard = new ArrayList<String>();
    private final TysxOA oa = new TysxOA();

    @Before
    public void setUp() throws Exception {
        token = new JSONObject(oa.loading(activity, "d", "a", "s", server.url(), "ch")).getString("token");
    }

    private void registered(String password) throws Exception {
        AuthApi api = new AuthApi();
        api.sendSms(activity, server.url(), "d", "a", "s", PHONE, "register");
        api.register(activity, server.url(), "d", "a", "s", PHONE, password, server.lastCode(PHONE));
    }

    private void openLogin() {
        oa.login(activity, token, "d", "a", "s", result -> heard.add(result));
    }

    /** The latest dialog of the library's own, not a progress dialog of a task. */
    private static Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; ; i--) {
            if (!(shown.get(i) instanceof ProgressDialog)) {
                return shown.get(i);
            }
        }
    }

    private static EditText field(String hint) {
        return find(dialog().getWindow().getDecorView(), hint);
    }

    private static EditText find(View view, String hint) {
        if (view instanceof EditText && hint.equals(String.valueOf(((EditText) view).getHint()))) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = find(((ViewGroup) view).getChildAt(i), hint);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void click(int id) {
        dialog().findViewById(id).performClick();
    }

    private static void awaitToast(String text) throws InterruptedException {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void loginHandsOnTheReplyAndRemembersTheName() throws Exception {
        registered("secret1");
        openLogin();
        click(1000012);
        assertEquals("输入项不能为空！", ShadowToast.getTextOfLatestToast());
        field("用户名").setText(PHONE);
        field("密码").setText("secret1");
        click(2000014);
        Dialog login = dialog();
        click(1000012);
        await(() -> heard.size() == 1);
        assertEquals(0, new JSONObject(heard.get(0)).getInt("code"));
        assertFalse(login.isShowing());
        String stored = activity.getSharedPreferences(AppConfig.PREFS_NAME, 0).getString(AppConfig.USERNAME_KEY, null);
        assertNotEquals(PHONE, stored);
        assertEquals(PHONE, AesCipher.decrypt(AppConfig.USERNAME_KEY, stored));
        openLogin();
        assertEquals(PHONE, field("用户名").getText().toString());
    }

    @Test
    public void registerWithACodeLogsIn() throws Exception {
        openLogin();
        click(1000020);
        field("电信手机号码/邮箱帐户").setText("13012345678");
        click(1000021);
        assertEquals("电信手机号码错误，请重新输入!", ShadowToast.getTextOfLatestToast());
        field("电信手机号码/邮箱帐户").setText(PHONE);
        click(1000021);
        awaitToast("验证码发送成功，请注意查收！");
        Button getCode = (Button) dialog().findViewById(1000021);
        await(() -> !getCode.isEnabled());
        assertTrue(getCode.getText().toString().endsWith(" S"));
        field("验证码").setText(server.lastCode(PHONE));
        field("密码").setText("secret1");
        field("确认密码").setText("secret2");
        click(1000022);
        assertEquals("两次输入密码不一致,请重新输入！", ShadowToast.getTextOfLatestToast());
        field("密码").setText("abc");
        field("确认密码").setText("abc");
        click(1000022);
        assertEquals("密码长度不能小于6,请重新输入！", ShadowToast.getTextOfLatestToast());
        field("密码").setText("secret1");
        field("确认密码").setText("secret1");
        click(1000022);
        await(() -> heard.size() == 1);
        assertEquals(0, new JSONObject(heard.get(0)).getInt("code"));
    }

    @Test
    public void registerAnEmailHidesTheCodeRowThenFailedLoginAndRefusal() throws Exception {
        openLogin();
        click(1000020);
        EditText account = field("电信手机号码/邮箱帐户");
        account.setText("me@example.com");
        account.getOnFocusChangeListener().onFocusChange(account, false);
        assertEquals(View.GONE, ((View) dialog().findViewById(1000021).getParent()).getVisibility());
        field("密码").setText("secret1");
        field("确认密码").setText("secret1");
        click(1000022);
        // registered, but the automatic login is refused: a toast and the login form
        awaitToast("注册成功！");
        assertNotNull(dialog().findViewById(1000012));
        assertTrue(heard.isEmpty());
        click(1000020);
        field("电信手机号码/邮箱帐户").setText("me@example.com");
        field("密码").setText("secret1");
        field("确认密码").setText("secret1");
        click(1000022);
        awaitToast("注册失败：account exists(1005)");
    }

    @Test
    public void forgottenPasswordIsResetWithACode() throws Exception {
        registered("secret1");
        openLogin();
        click(1000011);
        field("电信手机号码").setText("13012345678");
        click(1000041);
        assertEquals("非电信手机用户，请重新输入!", ShadowToast.getTextOfLatestToast());
        field("电信手机号码").setText(PHONE);
        click(1000041);
        awaitToast("验证码发送成功，请注意查收！");
        field("新密码").setText("secret9");
        field("确认密码").setText("secret9");
        field("验证码").setText("000000".equals(server.lastCode(PHONE)) ? "111111" : "000000");
        click(1000042);
        awaitToast("密码重置失败(1004),请稍候再试！");
        field("验证码").setText(server.lastCode(PHONE));
        click(1000042);
        awaitToast("密码重置成功！");
        assertNotNull(dialog().findViewById(1000012));
        String reply = new AuthApi().userLogin(activity, server.url(), "d", "a", "s", PHONE, "secret9");
        assertEquals(0, new JSONObject(reply).getInt("code"));
    }

    @Test
    public void aFinishedCountdownLeavesTheOtherButtonsCountdownRunning() throws Exception {
        AuthDialog authDialog = new AuthDialog();
        authDialog.showLoginDialog(activity, token, "d", "a", "s", result -> heard.add(result));
        click(1000020);
        field("电信手机号码/邮箱帐户").setText(PHONE);
        click(1000021);
        AuthDialog.CountdownTask registerCountdown = authDialog.timertask;
        click(1000010);
        click(1000011);
        field("电信手机号码").setText(PHONE);
        click(1000041);
        AuthDialog.CountdownTask resetCountdown = authDialog.timertask;
        registerCountdown.count = 0;
        registerCountdown.run();
        // a tick after its end, before its timer stops
        registerCountdown.run();
        assertSame(resetCountdown, authDialog.timertask);
        authDialog.timer.cancel();
        // both code requests end here, not in the next test's Activity
        await(() -> ShadowToast.shownToastCount() == 2);
    }

    @Test
    public void passwordIsChangedInTheChangeDialog() throws Exception {
        registered("secret1");
        String userToken = new JSONObject(new AuthApi().userLogin(activity, server.url(), "d", "a", "s", PHONE, "secret1")).getString("token");
        oa.modifyUserPwd(activity, userToken, "d", "a", "s", result -> heard.add(result));
        click(1000031);
        assertEquals("输入项不能为空！", ShadowToast.getTextOfLatestToast());
        field("旧密码").setText("secret1");
        field("新密码").setText("secret2");
        field("确认密码").setText("secret3");
        click(1000031);
        assertEquals("两次输入新密码不一致，请重新输入！", ShadowToast.getTextOfLatestToast());
        field("确认密码").setText("secret2");
        click(1000031);
        await(() -> heard.size() == 1);
        assertEquals(0, new JSONObject(heard.get(0)).getInt("code"));
        String reply = new AuthApi().userLogin(activity, server.url(), "d", "a", "s", PHONE, "secret2");
        assertEquals(0, new JSONObject(reply).getInt("code"));
    }
}
