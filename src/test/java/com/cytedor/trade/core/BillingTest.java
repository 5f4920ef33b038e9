/*
 * Robolectric tests of consumePurchase through the SDK's billing helper, run against PlayBilling,
 * which each test installs, stocks and pays through. ShopActivity forwards activity results to the
 * billing helper, because that is how purchase results come back. startApp starts the SDK before
 * every test, and each answer is read from a Result.
 */
package com.cytedor.trade.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.PlayBilling;

@RunWith(RobolectricTestRunner.class)
public class BillingTest extends SdkTestBase {
    // The app's activity forwards its results to the SDK's billing helper
    public static class ShopActivity extends Activity {
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Purchase results reach the billing helper only through this call.
            TradeServiceImpl.getInstance().getBillingHelper().handleActivityResult(requestCode, resultCode, data);
        }
    }

    private final PlayBilling play = new PlayBilling();
    private ShopActivity activity;

    @Before
    public void startApp() {
        // Runs before each test: starts the SDK, then registers a live activity with it.
        init(options());
        activity = Robolectric.buildActivity(ShopActivity.class).setup().get();
        sdk.setActivity(activity);
    }

    @Test
    public void withoutPlayStoreItAnswersFalse() throws Exception {
        Result result = new Result();
        // With no store installed, the request answers false.
        sdk.consumePurchase("gems", true, result);
        assertFalse(result.await().success);
    }

    @Test
    public void unpaidItAnswersFalse() throws Exception {
        play.install(app);
        Result result = new Result();
        sdk.consumePurchase("gems", true, result);
        assertFalse(result.await().success);
        // The helper is ready once the store is installed, even though the purchase is never paid
        // and answers false.
        assertTrue(sdk.getBillingHelper().isReady());
    }

    @Test
    public void saleWithConsumeFirstEndsConsumed() throws Exception {
        play.install(app);
        play.sell("gems");
        Result result = new Result();
        sdk.consumePurchase("gems", true, result);
        // The answer arrives only after payment. Afterwards the item is no longer owned and has
        // been consumed exactly once.
        waitFor(() -> play.pay(activity));
        assertTrue(result.await().success);
        assertFalse(play.owns("gems"));
        assertEquals(List.of("gems"), play.consumed());
    }

    @Test
    public void ownedItemIsConsumedAndBoughtAgainOnce() throws Exception {
        play.install(app);
        play.sell("gems");
        // The item is already owned. It is consumed first, then bought and consumed again, so two
        // consumptions are expected.
        play.own("gems");
        Result result = new Result();
        sdk.consumePurchase("gems", true, result);
        waitFor(() -> play.pay(activity));
        waitFor(() -> play.consumed().size() == 2);
        // The pause and looper idle give any late extra answer time to arrive, so a count of 1
        // shows the callback fires only once.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, result.calls);
        assertTrue(result.success);
        assertFalse(play.owns("gems"));
    }
}
