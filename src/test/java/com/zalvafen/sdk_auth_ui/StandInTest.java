package com.zalvafen.sdk_auth_ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import stubs.StandInServer;

/** The host of each test: the stand-in server on a free port and an Activity. */
public abstract class StandInTest {

    protected StandInServer server;
    protected Activity activity;

    @Before
    public void startStandIn() throws Exception {
        // Port 0 lets the system pick a free port; tests reach it through server.url().
        server = new StandInServer(0);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopStandIn() {
        server.stop();
    }

    /** Runs the main looper while the library's AsyncTasks work on their own threads. */
    protected static void await(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds, each idling the main looper so that
        // results posted to it are delivered.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }
}
