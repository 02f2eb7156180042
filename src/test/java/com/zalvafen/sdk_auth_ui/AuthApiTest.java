package com.zalvafen.sdk_auth_ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.os.Bundle;

import com.zalvafen.sdk_auth_ui.api.AuthApi;
import com.zalvafen.sdk_auth_ui.parser.ResponseParser;
import com.zalvafen.sdk_auth_ui.security.ApiException;
import com.zalvafen.sdk_auth_ui.security.LocalStore;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** Jobs 18 and 19: AuthApi called directly; and the parsing rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class AuthApiTest extends StandInTest {

    private final AuthApi api = new AuthApi();

    private static int code(String reply) throws Exception {
        return new JSONObject(reply).getInt("code");
    }

    @Test
    public void eachPublicRequestReachesTheServer() throws Exception {
        String url = server.url();
        String token = new JSONObject(api.loginByMobile(activity, url, "d", "a", "s", "ch")).getString("token");
        LocalStore.saveUserToken(activity, token);
        assertEquals(0, code(api.sendSms(activity, url, "d", "a", "s", "18900000001", "register")));
        String smsCode = server.lastCode("18900000001");
        assertEquals(0, code(api.register(activity, url, "d", "a", "s", "18900000001", "pass01", smsCode)));
        assertEquals(0, code(api.userLogin(activity, url, "d", "a", "s", "18900000001", "pass01")));
        assertEquals(1002, code(api.modifyPassword(activity, url, "d", "a", "s", "pass01", "pass02")));
        assertEquals(0, code(api.resetPassword(activity, url, "d", "a", "s", "18900000001", "pass03", smsCode)));
        assertEquals(0, code(api.userLogin(activity, url, "d", "a", "s", "18900000001", "pass03")));
        assertEquals(0, code(api.pgwTempSubscribe(activity, url, "d", "a", "s", "p1", "c1", "1", "ch")));
        assertEquals(709997, code(api.subscribe(activity, url, "d", "a", "s", "p1", "c1", "1", "ch")));
        server.markPaid("p1");
        assertEquals(0, code(api.unsubscribe(activity, url, "d", "a", "s", "p1", "sub1")));
        assertFalse(server.lastRequest().containsKey("appSecret"));
        assertEquals("Y123", new JSONObject(api.getSmsConfirmCode(activity, url, "d", "a", "s", "order 123")).getString("replyContent"));
        assertEquals("logged 5 chars", new JSONObject(api.writeAppInfoLog(activity, url, "a", "s", "d", "hello")).getString("msg"));
        assertFalse(server.lastRequest().containsKey("appSecret"));
        assertEquals(0, code(api.userLogout(activity, url, "d", "a", "s")));
    }

    @Test
    public void sendRequestGoesToTheDomainAsGivenAndLeavesBlankValuesOut() throws Exception {
        List params = new ArrayList();
        params.add(new BasicNameValuePair("x", "1"));
        String reply = api.sendRequest(activity, server.url() + "/Live", "custom", "myFunction", "d", "a", "s", params);
        params.add(new BasicNameValuePair("blank", "  "));
        assertEquals(reply, api.sendRequest(activity, server.url() + "/Live", "custom", "myFunction", "d", "a", "s", params));
        // x, ac, f, devid, appid, loginKey, time and sign
        assertEquals("received myFunction with 8 fields", new JSONObject(reply).getString("msg"));
    }

    @Test
    public void sendRequestRefusesReservedNamesWithoutSending() throws Exception {
        server.stop();
        List params = new ArrayList();
        assertEquals(-1, code(api.sendRequest(activity, server.url(), "a", "mobilelogin_v2", "d", "a", "s", params)));
        params.add(new BasicNameValuePair("myTVloginX", "1"));
        assertEquals(-1, code(api.sendRequest(activity, server.url(), "a", "custom", "d", "a", "s", params)));
    }

    @Test
    public void subscribeDropsAProductWhoseOrderHasNoTradeNumber() throws Exception {
        TysxOA oa = new TysxOA();
        String token = new JSONObject(oa.loading(activity, "d", "a", "s", server.url(), "ch")).getString("token");
        JSONObject reply = new JSONObject(oa.subscribe(token, "d", "a", "s", "product-with-long-id", "c", "1", "P", "S", "N"));
        assertEquals(0, reply.getInt("code"));
        assertEquals(0, reply.getJSONArray("infos").length());
    }

    @Test
    public void parserRulesForEmptyFailedAndUnshapedReplies() throws Exception {
        try {
            ResponseParser.parseResult("");
            fail();
        } catch (ApiException e) {
            assertEquals(970, e.getCode());
        }
        try {
            ResponseParser.parseResult("{\"code\":709997,\"msg\":\"not paid\"}");
            fail();
        } catch (ApiException e) {
            assertEquals(709997, e.getCode());
            assertEquals("not paid", e.getMessage());
        }
        Bundle ok = ResponseParser.parseSmsConfirmResult("{\"code\":0,\"replyContent\":\"Y1\",\"smsDownCode\":\"106\"}");
        assertEquals("Y1", ok.getString("replyContent"));
        assertEquals("106", ok.getString("smsDownCode"));
        try {
            ResponseParser.toPlayInfo("{\"code\":0,\"info\":{\"title\":\"t\"}}");
            fail();
        } catch (ApiException e) {
            assertEquals(980, e.getCode());
        }
    }
}
