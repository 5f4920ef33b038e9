/*
 * Robolectric tests of the SDK against an in-process BackEnd server. They cover push messages
 * filtered by channel, downloads that end in an install or in nothing, rewards earned when another
 * app comes to the foreground, and the order rules for reward statuses. Each test calls init from
 * SdkTestBase first. It then moves the main looper with waitFor, or with idleFor to jump the clock
 * ahead. What the SDK sent is read back from BackEnd's logs (pushActivities, earnLog) and from the
 * SDK's local storage.
 */
package com.cytedor.trade.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushAndRewardTest extends SdkTestBase {
    @Test
    public void pushMessageOfTheChannelReachesTheCallback() throws Exception {
        Bundle options = options();
        // BackEnd's poll answers only messages whose channel equals the one the request names, so
        // the push to "other" must never reach the callback.
        options.putString("PushChannel", "news");
        init(options);
        final List<String> received = new ArrayList<>();
        sdk.registerPushCallback((type, message) -> received.add(type + ":" + message.optString("title")));
        // postPush numbers messages in posting order: "other" gets id 1, "Gems -50%" id 2, and
        // "Update" below id 3.
        backEnd.postPush("other", new JSONObject().put("type", "offer").put("title", "Not ours"));
        backEnd.postPush("news", new JSONObject().put("type", "offer").put("title", "Gems -50%"));
        waitFor(() -> !received.isEmpty());

        backEnd.postPush("news", new JSONObject().put("type", "news").put("title", "Update"));
        // Update is queued only after the first message has arrived, so the clock is moved on by
        // PushService.INTERVAL_MS before waiting for it. BackEnd returns every message above the
        // request's "after", so the exact two-item list below also checks that message 2 was not
        // delivered twice.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(PushService.INTERVAL_MS));
        waitFor(() -> received.size() == 2);
        assertEquals(List.of("offer:Gems -50%", "news:Update"), received);
    }

    @Test
    public void completedDownloadIsRecordedAndInstalled() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        init(options());
        sdk.startDownload("Broken", backEnd.url() + "files/broken.apk", true, false, "push-8");
        sdk.startDownload("Game", backEnd.url() + "files/game.apk", true, false, "push-9");
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        for (long downloadId : sdk.downloadIds.keySet()) {
            // sdk.downloadIds maps each DownloadManager id to the push id given to startDownload;
            // push-8's request is marked failed and push-9's successful.
            boolean failed = sdk.downloadIds.get(downloadId).equals("push-8");
            shadowOf(downloads.getRequest(downloadId)).setStatus(failed ? DownloadManager.STATUS_FAILED : DownloadManager.STATUS_SUCCESSFUL);
        }

        // A failed download has nothing to install
        for (long downloadId : sdk.downloadIds.keySet()) {
            // One completion broadcast is sent per id, the failed one included, the way
            // DownloadManager announces each finished download.
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloadId));
        }
        // BackEnd records each /sdk/push/activity call as push_id=status; the test waits for
        // status 7 on push-9.
        waitFor(() -> backEnd.pushActivities().contains("push-9=7"));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getDataString().endsWith("/Game.apk"));
        // A second started activity would mean the failed push-8 download also led to an install.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void appComingToTheForegroundEarnsTheRewardAndRefreshesTheBalance() throws Exception {
        init(options());
        sdk.getGollar(true);
        // A non-null session id shows that /api/connect has answered, and BackEnd has given this
        // new device startBalance.
        waitFor(() -> sdk.sessionId != null);
        Result balanceChanged = new Result();
        sdk.setCallback(balanceChanged);

        sdk.runRewardAction("com.example.game", null, null, 1);
        ActivityManager.RunningAppProcessInfo game = new ActivityManager.RunningAppProcessInfo("com.example.game", 42, new String[] {"com.example.game"});
        game.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(game));
        // Moves the main-looper clock by AppUsageMonitor.INTERVAL_MS, so work scheduled that far
        // ahead runs while the game is the foreground process.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(AppUsageMonitor.INTERVAL_MS));

        assertEquals(3, sdk.getLocalStorage().getInt("com.example.game", -1));
        balanceChanged.await();
        // BackEnd adds the reward once, when status 3 first arrives for a device with a session:
        // 100 + 10 = 110 with the default settings.
        assertEquals(backEnd.startBalance + backEnd.reward, sdk.getGollar(false));
        assertTrue(backEnd.earnLog().containsAll(List.of("com.example.game=1", "com.example.game=2", "com.example.game=3")));
    }

    @Test
    public void rewardStatusRules() throws Exception {
        init(options());
        // 2 and 3 only follow a recorded 1
        sdk.runRewardAction("com.example.a", null, null, 2);
        sdk.runRewardAction("com.example.a", null, null, 3);
        assertFalse(sdk.getLocalStorage().contains("com.example.a"));

        sdk.runRewardAction("com.example.b", null, null, 1);
        sdk.runRewardAction("com.example.b", null, null, 2);
        assertEquals(2, sdk.getLocalStorage().getInt("com.example.b", -1));
        sdk.runRewardAction("com.example.b", null, null, 3);
        sdk.runRewardAction("com.example.b", null, null, 3);
        sdk.runRewardAction("com.example.b", null, null, 4);
        waitFor(() -> backEnd.earnLog().size() == 3);
        // The pause gives a wrongly sent extra report (a second 3, or a 4) time to arrive before
        // the exact comparison.
        Thread.sleep(200);
        List<String> log = backEnd.earnLog();
        // Reports may reach the server in any order, so the log is sorted before comparing; for
        // example 2,1,3 becomes 1,2,3.
        Collections.sort(log);
        assertEquals(List.of("com.example.b=1", "com.example.b=2", "com.example.b=3"), log);
    }
}
