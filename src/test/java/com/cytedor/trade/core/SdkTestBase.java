/*
 * Common setup for the SDK tests. Before each test a BackEnd server starts on a free loopback port
 * and the static state of TradeService and ErrorLogger is reset; after each test the server stops.
 * Tests pass options() to init and wait with waitFor, which keeps running the main looper. Result
 * collects an ICallback answer for await().
 */
package com.cytedor.trade.core;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.app.notify.ErrorLogger;
import com.cytedor.trade.ICallback;
import com.cytedor.trade.TradeService;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.BackEnd;

// Starts the back-end stand-in and gives each test a new SDK, as an app process would have
public abstract class SdkTestBase {
    static final String APP_ID = "app-1";
    static final String SECRET = "secret-1";

    Application app;
    BackEnd backEnd;
    TradeServiceImpl sdk;

    @Before
    public void startBackEnd() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system choose a free port, which url() reads back, so tests never clash
        // over a fixed port.
        backEnd = new BackEnd(APP_ID, SECRET, 0);
        // These statics would otherwise carry one test's SDK instance and log file into the next
        // test run in the same JVM.
        ReflectionHelpers.setStaticField(TradeService.class, "instance", null);
        ReflectionHelpers.setStaticField(ErrorLogger.class, "logFile", null);
        TradeService.DEBUG = false;
    }

    @After
    public void stopBackEnd() {
        backEnd.stop();
    }

    // The options that point the SDK at the stand-in, for a device whose IMSI gives MCC 310
    Bundle options() {
        Bundle options = new Bundle();
        options.putString("ApiUrlBase", backEnd.url() + "api/");
        options.putString("PageUrlBase", backEnd.url() + "page/");
        options.putString("SdkUrlBase", backEnd.url() + "sdk/");
        options.putString("IMSI", "310260000000001");
        options.putString("IMEI", "356938035643809");
        return options;
    }

    TradeServiceImpl init(Bundle options) {
        sdk = TradeServiceImpl.getInstance();
        // A failed init fails the test here, before any step that needs the SDK.
        assertTrue(sdk.init(app, APP_ID, SECRET, options));
        return sdk;
    }

    // Runs the main looper until the condition holds, as the app's main thread would
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // idle() runs only tasks already due and never moves the clock, so delayed work needs
        // idleFor. The sleep lets the HTTP server and other threads answer between rounds. After
        // 10 seconds the assertion fails with "timed out".
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /**
     * Keeps the last answer's success flag and bundle and counts calls; await() returns as soon as
     * at least one call has come, including calls made before it was invoked.
     */
    static final class Result implements ICallback {
        int calls = 0;
        boolean success;
        Bundle bundle;

        @Override
        public void onResult(boolean success, Bundle result, Throwable exception) {
            this.calls++;
            this.success = success;
            this.bundle = result;
        }

        Result await() throws InterruptedException {
            waitFor(() -> calls > 0);
            return this;
        }
    }
}
