/*
 * Robolectric tests of handleRequest. It sends a path and a Bundle of string parameters to the SSO
 * tasks, to earn, to data storage or to the charge page, and answers through a Result. The request
 * helper builds that Bundle from alternating key/value strings and waits for the answer. The tests
 * also check side effects: local storage, started activities, the back end's earn log and the
 * SDK's database.
 */
package com.cytedor.trade.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.cytedor.trade.TradeActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HandleRequestTest extends SdkTestBase {
    private Result request(String path, String... keyValues) throws InterruptedException {
        Bundle parameters = new Bundle();
        // Reads keyValues in pairs; an odd count throws at the index past the end.
        for (int i = 0; i < keyValues.length; i += 2) {
            parameters.putString(keyValues[i], keyValues[i + 1]);
        }
        Result result = new Result();
        sdk.handleRequest(path, result, parameters);
        return result.await();
    }

    @Test
    public void registerThenLogin() throws Exception {
        init(options());
        Result registered = request("sso/register", "username", "ann", "password", "pw1");
        assertTrue(registered.success);
        String id = registered.bundle.getString("user_id");
        // Registering stores the new user id in local storage under UNIQUE_USER_ID.
        assertEquals(id, sdk.getLocalStorage().get("UNIQUE_USER_ID", null));
        // A username that is already taken fails, even with a different password.
        assertFalse(request("sso/register", "username", "ann", "password", "other").success);

        assertEquals(id, request("sso/login", "username", "ann", "password", "pw1").bundle.getString("user_id"));
        assertFalse(request("sso/login", "username", "ann", "password", "wrong").success);
        // Login without a username fails.
        assertFalse(request("sso/login", "password", "pw1").success);
    }

    @Test
    public void checkAndConnect() throws Exception {
        init(options());
        request("sso/register", "username", "bob", "password", "pw");
        assertTrue(request("sso/check", "username", "bob").bundle.getBoolean("exists"));
        assertFalse(request("sso/check", "username", "nobody").bundle.getBoolean("exists"));
        // A check without a username fails, rather than answering exists=false.
        assertFalse(request("sso/check").success);

        Result connected = request("sso/connect");
        assertTrue(connected.success);
        // Repeated connects give the same user id.
        assertEquals(connected.bundle.getString("user_id"), request("sso/connect").bundle.getString("user_id"));
    }

    @Test
    public void earnRecordsTheRewardAndOpensTheMarket() throws Exception {
        init(options());
        // The package name after earn/ is the key. Its local count becomes 1, the market page for
        // it opens, and the back end's earn log eventually gets key=1.
        assertTrue(request("earn/com.example.game").success);
        assertEquals(1, sdk.getLocalStorage().getInt("com.example.game", -1));
        assertEquals("market://details?id=com.example.game", shadowOf(app).getNextStartedActivity().getDataString());
        waitFor(() -> backEnd.earnLog().contains("com.example.game=1"));
    }

    @Test
    public void dataIsStoredInTheDatabase() throws Exception {
        init(options());
        assertTrue(request("data/score", "data", "{\"level\":3}").success);
        Result noData = new Result();
        // A null parameter Bundle supplies no data, so the request fails.
        sdk.handleRequest("data/score", noData, null);
        assertFalse(noData.success);

        // The stored row's JSON holds type "custom_" plus the last path segment, and the data
        // parsed into an object.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("com.cytedor.PushServiceDatabase").getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
        Cursor rows = db.rawQuery("SELECT data FROM Data", null);
        assertEquals(1, rows.getCount());
        rows.moveToFirst();
        JSONObject row = new JSONObject(rows.getString(0));
        assertEquals("custom_score", row.getString("type"));
        assertEquals(3, row.getJSONObject("data").getInt("level"));
        db.close();
    }

    @Test
    public void pageRequestConnectsAndOpensTheChargePage() throws Exception {
        Bundle options = options();
        // Removing IMSI leaves the SDK without a mobile country code at the start.
        options.remove("IMSI");
        init(options);
        Bundle parameters = new Bundle();
        parameters.putString("item", "gems 10");
        Result result = new Result();
        sdk.handleRequest("shop/buy", result, parameters);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(TradeActivity.class.getName(), started.getComponent().getClassName());
        // The URL is built from the page base, then a # route made of the path, then the
        // form-encoded parameters, with the space in "gems 10" becoming +.
        assertEquals(backEnd.url() + "page/#/shop/buy?item=gems+10", started.getStringExtra("Url"));
        // No MCC: the location comes first, then the session
        waitFor(() -> sdk.sessionId != null);
        assertEquals("310", sdk.countryCode);

        ActivityController<TradeActivity> page = Robolectric.buildActivity(TradeActivity.class, started).setup();
        WebView webView = (WebView) ((ViewGroup) page.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(started.getStringExtra("Url"), shadowOf(webView).getLastLoadedUrl());
        // A dialog is showing once the page activity has been set up.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        page.destroy();
        // Destroying the page without finishing answers the request with failure.
        assertFalse(result.await().success);

        // Once the page is downloaded, requests open the local copy
        waitFor(() -> new java.io.File(app.getFilesDir(), "web/index.html").exists());
        sdk.handleRequest("shop", new Result(), null);
        // Once the local copy exists, the route is appended to its file URL in the same way.
        assertTrue(shadowOf(app).getNextStartedActivity().getStringExtra("Url").matches("file:///.*/web/index.html#/shop"));
    }

    @Test
    public void newPageRequestAnswersThePendingOneAndFinishesWithItsReward() throws Exception {
        init(options());
        Result first = new Result();
        sdk.handleRequest("shop/buy", first, null);
        Result second = new Result();
        sdk.handleRequest("shop", second, null);
        // A new page request answers the earlier pending one with failure right away.
        assertFalse(first.await().success);

        // finishPending(true) answers the newer request with success, exactly once.
        sdk.finishPending(true);
        assertTrue(second.await().success);
        assertEquals(1, second.calls);
    }

    @Test
    public void getGollarBringsTheBalance() throws Exception {
        init(options());
        Result changed = new Result();
        sdk.setCallback(changed);
        // The first getGollar(true) returns the stored 0 and starts a fetch. The callback reports
        // the change; after that, getGollar(false) returns the back end's starting balance and a
        // session exists.
        assertEquals(0, sdk.getGollar(true));
        assertTrue(changed.await().success);
        assertEquals(backEnd.startBalance, sdk.getGollar(false));
        assertNotNull(sdk.sessionId);
    }
}
