import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.zalvafen.sdk_auth_ui.OnOrderListener;
import com.zalvafen.sdk_auth_ui.TysxOA;
import com.zalvafen.sdk_auth_ui.bean.OrderEntity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.StandInServer;

/**
 * The library's example: an app's part, with Robolectric as the Android host and the stand-in
 * server on this machine. Run: mvn -q -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {

    @Test
    public void run() throws Exception {
        StandInServer server = new StandInServer(0);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TysxOA oa = new TysxOA();
        String devId = "example-device", appId = "example-app", appSecret = "example-secret";

        String loading = oa.loading(activity, devId, appId, appSecret, server.url(), "example-channel");
        System.out.println("loading:   " + loading);
        String token = new JSONObject(loading).getString("token");
        System.out.println("authorize: " + oa.authorize(token, devId, appId, appSecret, "month", "film-1"));
        System.out.println("subscribe: " + oa.subscribe(token, devId, appId, appSecret, "month", "film-1", "1",
                "example-partner", "example-seller", "http://127.0.0.1/notify"));

        OrderEntity order = new OrderEntity();
        order.paymode = "1";
        order.url = server.url();
        order.devid = devId;
        order.appid = appId;
        order.appSecret = appSecret;
        order.productId = "month";
        order.contentId = "film-1";
        order.purchaseType = "1";
        final String[] outcome = new String[1];
        oa.order(activity, order, new OnOrderListener() {
            public void OnOrderPre() {
            }

            public void OnOrderSuccess(String msg) {
                outcome[0] = "success: " + msg;
            }

            public void OnOrderFail(String msg) {
                outcome[0] = "fail: " + msg;
            }

            public void OnOrderCancel() {
                outcome[0] = "cancelled";
            }
        }, null);
        for (int i = 0; i < 500 && outcome[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.out.println("order:     " + outcome[0]);
        server.stop();
    }
}
