package com.zalvafen.sdk_auth_ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.zalvafen.sdk_auth_ui.bean.OrderEntity;
import com.zalvafen.sdk_auth_ui.bean.UnsubOrderBean;
import com.zalvafen.sdk_auth_ui.service.TelecomSDKService;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import stubs.StandInServer;

/** Jobs 13 to 16: orders by API and by SMS, and unsubscribing by SMS. */
@RunWith(RobolectricTestRunner.class)
public class OrderTest extends StandInTest {

    private final TysxOA oa = new TysxOA();
    /**
     * Shared by every Heard in a test; entries appear in the order the callbacks ran, and the
     * assertions read them by index.
     */
    private final List<String> heard = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        // The second-confirm listener is static on TysxOA, so it would outlive a test; clearing it
        // here lets orderChecksEntityAndPaymode start from null.
        TysxOA.setOnSecondConfirmListener(null);
    }

    /**
     * Records each outcome under its name, so the order listener and the second-confirm listener
     * can be told apart in heard; OnOrderPre is not recorded.
     */
    private class Heard implements OnSecondConfirmListener {
        private final String name;

        Heard(String name) {
            this.name = name;
        }

        public void OnOrderPre() {
        }

        public void OnOrderSuccess(String msg) {
            heard.add(name + " success " + msg);
        }

        public void OnOrderFail(String msg) {
            heard.add(name + " fail " + msg);
        }

        public void OnOrderCancel() {
            heard.add(name + " cancel");
        }
    }

    /**
     * Waits through StandInTest.await until at least count callbacks arrived, then insists on
     * exactly count, printing the whole list if an extra one came too.
     */
    private void awaitHeard(int count) throws InterruptedException {
        await(() -> heard.size() >= count);
        assertEquals(heard.toString(), count, heard.size());
    }

    private OrderEntity entity(String paymode) {
        OrderEntity e = new OrderEntity();
        e.paymode = paymode;
        e.url = server.url();
        e.devid = "d";
        e.appid = "a";
        e.appSecret = "s";
        e.productId = "p1";
        e.contentId = "c1";
        e.purchaseType = "1";
        e.smsContent = "BUY 42";
        e.smsUpCode = "10001";
        e.smsDownCode = StandInServer.SMS_DOWN_CODE;
        return e;
    }

    /**
     * Sets the SIM operator code on Robolectric's TelephonyManager shadow; the tests show the SMS
     * path accepting or refusing the user by this code.
     */
    private void operatorSim(String mccMnc) {
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator(mccMnc);
    }

    @Test
    public void apiOrderCountsTheUnpaidCodeAsSuccess() throws Exception {
        oa.order(activity, entity("1"), new Heard("order"), null);
        awaitHeard(1);
        assertEquals("order success not paid", heard.get(0));
        assertEquals("恭喜你,订购成功！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void apiOrderFailsOnOtherCodes() throws Exception {
        OrderEntity e = entity("1");
        e.productId = "";
        oa.apiSubscribe(activity, e, new Heard("order"));
        awaitHeard(1);
        assertEquals("order fail missing productId", heard.get(0));
        assertEquals("订购失败(1001),请稍候再试！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void orderChecksEntityAndPaymode() {
        // A null entity and then an empty paymode are each refused with their own toast.
        oa.order(activity, null, new Heard("order"), null);
        assertEquals("OrderEntity 不能为空", ShadowToast.getTextOfLatestToast());
        oa.order(activity, entity(""), new Heard("order"), null);
        assertEquals("orderEntity.payChannel 不能为空", ShadowToast.getTextOfLatestToast());
        OnSecondConfirmListener confirm = new Heard("confirm");
        // Paymode "3" must not store the confirm listener, while "2" stores it; with no SIM
        // operator set in this test, the SMS path is expected to stop at the off-network toast.
        oa.order(activity, entity("3"), new Heard("order"), confirm);
        assertNull(TysxOA.getOnSecondConfirmListener());
        oa.order(activity, entity("2"), new Heard("order"), confirm);
        assertEquals(confirm, TysxOA.getOnSecondConfirmListener());
        assertEquals("非本网用户", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void smsOrderChecksInTheirOrder() {
        // 46001 is refused as off-network, while 46011 here and 46003 in the next test pass.
        operatorSim("46001");
        oa.smsSubscribe(activity, entity("2"), new Heard("order"));
        assertEquals("非本网用户", ShadowToast.getTextOfLatestToast());
        operatorSim("46011");
        // Both SMS fields start blank and are filled one at a time, so each toast shows which
        // check comes next: content, then up code, then down code.
        OrderEntity e = entity("2");
        e.smsContent = "";
        e.smsUpCode = "";
        oa.smsSubscribe(activity, e, new Heard("order"));
        assertEquals("短信内容 不能为空", ShadowToast.getTextOfLatestToast());
        e.smsContent = "BUY 42";
        oa.smsSubscribe(activity, e, new Heard("order"));
        assertEquals("上行号码 不能为空", ShadowToast.getTextOfLatestToast());
        e.smsUpCode = "10001";
        e.smsDownCode = null;
        oa.smsSubscribe(activity, e, new Heard("order"));
        assertEquals("下行号码 不能为空", ShadowToast.getTextOfLatestToast());
        // None of these refusals reaches the order listener.
        assertTrue(heard.isEmpty());
    }

    @Test
    public void smsOrderSendsTheSmsAndAnswersTheSecondConfirmation() throws Exception {
        operatorSim("46003");
        oa.order(activity, entity("2"), new Heard("order"), new Heard("confirm"));
        awaitHeard(1);
        assertEquals("order success sms order of p1 taken", heard.get(0));
        // The order hands the sending to TelecomSDKService; Robolectric records the start but does
        // not run the service, so it is built and started here to make the SMS go out.
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(TelecomSDKService.ACTION_SMS_SEND, started.getAction());
        Robolectric.buildService(TelecomSDKService.class, started).create().startCommand(0, 1);
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        // The first SMS goes to smsUpCode and carries smsContent.
        assertEquals("10001", sent.getDestinationAddress());
        assertEquals("BUY 42", sent.getText());

        activity.sendBroadcast(incomingSms(StandInServer.SMS_DOWN_CODE, "Reply 7 to confirm"));
        awaitHeard(2);
        assertEquals("confirm success Y7", heard.get(1));
        sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals(StandInServer.SMS_DOWN_CODE, sent.getDestinationAddress());
        assertEquals("Y7", sent.getText());
    }

    @Test
    public void unsubscribeBySmsRunsTheApiCallOnceSent() throws Exception {
        // markPaid gives p1 the subId sub1, which the beans below name, so the final unsubscribe
        // call is accepted.
        server.markPaid("p1");
        List<String> results = new ArrayList<String>();
        UnsubscribeCallback callback = new UnsubscribeCallback() {
            public void onSuccess(int code, String msg) {
                results.add(code + " " + msg);
            }

            public void onFailure(int code, String msg) {
                results.add("failure " + code + " " + msg);
            }
        };
        // Pay mode 51 sends no SMS, and neither does 52 without an unsub code, so the last sent
        // message stays null.
        oa.unsubSmsOrder(activity, unsubBean(51), callback);
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
        UnsubOrderBean unavailable = unsubBean(52);
        unavailable.smsUnsubCode = null;
        oa.unsubSmsOrder(activity, unavailable, callback);
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());

        oa.unsubSmsOrder(activity, unsubBean(52), callback);
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("TD p1", sent.getText());
        // The sent-status PendingIntent is fired by hand: RESULT_CANCELED must end in onFailure,
        // then RESULT_OK in the unsubscribe call and onSuccess. Idling the looper between them
        // lets the first broadcast be handled before the second is sent.
        sent.getSentIntent().send(activity, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        sent.getSentIntent().send(activity, Activity.RESULT_OK, null);
        await(() -> results.size() == 2);
        assertEquals("failure 0 unsubscribe sms not sent", results.get(0));
        assertEquals("0 unsubscribed p1", results.get(1));

        // A further unsubscribe must give a PendingIntent whose saved intent carries its own
        // productId, p2, not the p1 of the earlier one.
        UnsubOrderBean next = unsubBean(52);
        next.productId = "p2";
        oa.unsubSmsOrder(activity, next, callback);
        sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("p2", shadowOf(sent.getSentIntent()).getSavedIntent().getStringExtra("productId"));
    }

    private UnsubOrderBean unsubBean(int payMode) {
        UnsubOrderBean bean = new UnsubOrderBean();
        bean.payMode = payMode;
        bean.url = server.url();
        bean.devId = "d";
        bean.appId = "a";
        bean.appSecret = "s";
        bean.productId = "p1";
        bean.subId = "sub1";
        bean.smsUpCode = "10001";
        bean.smsUnsubCode = "TD p1";
        return bean;
    }

    /** An SMS_RECEIVED broadcast carrying one GSM SMS-DELIVER PDU, as the radio hands it on. */
    private static Intent incomingSms(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0); // no SMSC
        pdu.write(0x04); // SMS-DELIVER
        // The address length counts digits, not bytes: 8 for the down code.
        pdu.write(from.length());
        pdu.write(0x81);
        // Digits are stored as swapped pairs, padded with F when odd: 10659000 becomes 0x01 0x56
        // 0x09 0x00, and 123 would become 123F, giving 0x21 0xF3.
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        pdu.write(0); // PID
        pdu.write(0); // 7-bit alphabet
        for (int i = 0; i < 7; i++) {
            pdu.write(0x11); // time stamp
        }
        // For the 7-bit alphabet the length is in characters, not bytes: 18 for "Reply 7 to
        // confirm".
        pdu.write(text.length());
        int bits = 0;
        int value = 0;
        // Packs each character's low 7 bits, least significant first, writing a byte whenever 8
        // bits are waiting: "Re" gives 0xD2 from R (0x52) plus the low bit of e (0x65), with 6
        // bits carried.
        for (char c : text.toCharArray()) {
            value |= (c & 0x7f) << bits;
            bits += 7;
            while (bits >= 8) {
                pdu.write(value & 0xff);
                value >>= 8;
                bits -= 8;
            }
        }
        // Writes the last partial byte: 18 characters make 126 bits, so 6 bits are left after 15
        // full bytes.
        if (bits > 0) {
            pdu.write(value & 0xff);
        }
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        // Telephony.Sms.Intents.getMessagesFromIntent reads the PDUs from "pdus" and their
        // encoding from "format".
        intent.putExtra("pdus", new Object[] {pdu.toByteArray()});
        intent.putExtra("format", "3gpp");
        return intent;
    }
}
