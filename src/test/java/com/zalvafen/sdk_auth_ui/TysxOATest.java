package com.zalvafen.sdk_auth_ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.zalvafen.sdk_auth_ui.api.AuthApi;
import com.zalvafen.sdk_auth_ui.security.LocalStore;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** Jobs 1 and 6 to 12 through TysxOA, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class TysxOATest extends StandInTest {

    private final TysxOA oa = new TysxOA();

    private String load() throws Exception {
        String reply = oa.loading(activity, "dev1", "app1", "secret1", server.url(), "ch1");
        return new JSONObject(reply).getString("token");
    }

    @Test
    public void loadingReturnsTheTokenAndSavesItForAuthApi() throws Exception {
        String token = load();
        assertEquals(token, LocalStore.getToken(activity));
        // AuthApi's requests carry the saved token: the stand-in ends that very session.
        assertEquals(0, new JSONObject(new AuthApi().userLogout(activity, server.url(), "dev1", "app1", "secret1")).getInt("code"));
        assertEquals(1003, new JSONObject(oa.logout(token, "dev1", "app1", "secret1")).getInt("code"));
    }

    @Test
    public void logoutEndsTheSessionInBothForms() throws Exception {
        assertEquals(0, new JSONObject(oa.logout(load(), "dev1", "app1", "secret1")).getInt("code"));
        // The context form takes its arguments in another order, secret before appid and the token
        // last; each load() opens a new session.
        assertEquals(0, new JSONObject(oa.logout(activity, "dev1", "secret1", "app1", load())).getInt("code"));
    }

    @Test
    public void logoutReportsARefusedConnectionAsJson() throws Exception {
        int port;
        // Binds a free port and closes it at once, so nothing listens there and the connection is
        // refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Only loading is given the address; logout is expected to reach the same closed port and
        // report code 926.
        oa.loading(activity, "dev1", "app1", "secret1", "http://127.0.0.1:" + port, "ch1");
        assertEquals(926, new JSONObject(oa.logout("t", "dev1", "app1", "secret1")).getInt("code"));
        // An address that is not a URL at all gives 925 instead.
        assertEquals(925, new JSONObject(oa.loading(activity, "dev1", "app1", "secret1", "no url", "ch1")).getInt("code"));
    }

    @Test
    public void authorizeListsTheProductsUntilPaid() throws Exception {
        String token = load();
        JSONObject product = new JSONObject(oa.authorize(token, "dev1", "app1", "secret1", "p1", "c1"))
                .getJSONArray("Products").getJSONObject(0);
        assertEquals("Product p1", product.getString("productName"));
        server.markPaid("p1");
        // Once paid, authorize answers code 0 without the list.
        assertEquals(0, new JSONObject(oa.authorize(token, "dev1", "app1", "secret1", "p1", "c1")).getInt("code"));
    }

    @Test
    public void subscribeUnpaidBuildsOneAlipayOrderPerProduct() throws Exception {
        String reply = oa.subscribe(load(), "dev1", "app1", "secret1", "p1", "c1", "1", "PARTNER", "SELLER", "http://n");
        JSONObject result = new JSONObject(reply);
        assertEquals(0, result.getInt("code"));
        JSONArray infos = result.getJSONArray("infos");
        assertEquals(1, infos.length());
        String info = infos.getJSONObject(0).getString("info");
        assertTrue(info, info.startsWith("partner=\"PARTNER\"&seller=\"SELLER\"&out_trade_no=\"T1p1\""));
        assertTrue(info, info.contains("&total_fee=\"2.00\"&notify_url=\"http://n\"&sign=\""));
        assertTrue(info, info.endsWith("%2B%2F%3D\"&sign_type=\"RSA\""));
    }

    @Test
    public void subscribeReturnsAnyOtherReplyAsItCame() throws Exception {
        server.markPaid("p1");
        String token = load();
        // Compared as a raw string: a paid Subscribe reply is expected back character for
        // character.
        assertEquals("{\"code\":0,\"msg\":\"subscribed\"}",
                oa.subscribe(token, "dev1", "app1", "secret1", "p1", "c1", "1", "P", "S", "N"));
        assertEquals(1001, new JSONObject(oa.subscribe(token, "dev1", "app1", "secret1", "", "c1", "1", "P", "S", "N")).getInt("code"));
    }

    @Test
    public void userSubscribeAndUnsubscribeReflectWhatWasPaid() throws Exception {
        server.markPaid("p1");
        String token = load();
        // markPaid on an empty list gives p1 the subId sub1.
        JSONObject sub = new JSONObject(oa.getUserSubscribe(token, "dev1", "app1", "secret1"))
                .getJSONArray("subscriptions").getJSONObject(0);
        assertEquals("sub1", sub.getString("subId"));
        // unSubscribe needs the matching subId and removes the entry, so the next list is empty.
        assertEquals(0, new JSONObject(oa.unSubscribe(token, "dev1", "app1", "secret1", "p1", "sub1")).getInt("code"));
        assertEquals(0, new JSONObject(oa.getUserSubscribe(token, "dev1", "app1", "secret1"))
                .getJSONArray("subscriptions").length());
    }

    @Test
    public void playInfoIsReshapedOnceThePaid() throws Exception {
        String token = load();
        assertEquals(709997, new JSONObject(oa.getPlayInfo(token, "dev1", "app1", "secret1", "1", "p1", "c1")).getInt("code"));
        server.markPaid("p1");
        // Once paid, the reply carries an info object with the content's title and its one video.
        JSONObject info = new JSONObject(oa.getPlayInfo(token, "dev1", "app1", "secret1", "1", "p1", "c1")).getJSONObject("info");
        assertEquals("Content c1", info.getString("title"));
        assertEquals(1, info.getJSONArray("videos").length());
    }

    @Test
    public void getUrlSendsTheCallersListWithPhoneIpAndBackUrl() throws Exception {
        // Called for its side effect: getUrl is given no server address, so it relies on what
        // loading stored.
        load();
        // A raw List of name-value pairs, the type getUrl takes; the extra pair does not show in
        // the reply.
        List headers = new ArrayList();
        headers.add(new BasicNameValuePair("extra", "x"));
        JSONObject reply = new JSONObject(oa.getUrl(activity, "dev1", "secret1", "app1", "18900000000", "127.0.0.9", "http://back", headers));
        assertEquals("http://back?phone=18900000000&ip=127.0.0.9", reply.getString("url"));
        assertFalse(reply.has("Products"));
    }
}
