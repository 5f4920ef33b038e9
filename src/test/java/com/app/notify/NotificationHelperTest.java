/*
 * Robolectric tests of NotificationHelper. They post notifications with and without a target
 * activity, broadcast a home-screen shortcut request, and build file URLs from a JSON template.
 * Posted notifications and broadcasts are read back from Robolectric's shadows of the
 * NotificationManager and the application.
 */
package com.app.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.cytedor.trade.TradeActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void notificationsArePostedWithTheirContentAndExtras() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        Bitmap largeIcon = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // Here the caller picks the id, 41. The ticker text is expected to repeat the title.
        NotificationHelper.showNotification(app, 41, "Title", "Text", android.R.drawable.ic_menu_save, largeIcon, null);
        Notification plain = shadowOf(manager).getNotification(41);
        assertEquals("Title", plain.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Text", plain.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Title", plain.tickerText.toString());
        assertEquals(android.R.drawable.ic_menu_save, plain.getSmallIcon().getResId());

        Bundle extras = new Bundle();
        extras.putString("offer", "gems");
        // This variant picks and returns the id itself. The intent it opens carries that id under
        // NOTIF_ID, together with the caller's extras.
        int id = NotificationHelper.showNotificationForActivity(app, "Offer", "Gems", android.R.drawable.ic_menu_save, null, TradeActivity.class, extras);
        // The saved intent inside the PendingIntent is the one a tap on the notification would
        // start.
        Intent opened = shadowOf(shadowOf(manager).getNotification(id).contentIntent).getSavedIntent();
        assertEquals(TradeActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("gems", opened.getStringExtra("offer"));
        assertEquals(id, opened.getIntExtra("NOTIF_ID", -1));
    }

    @Test
    public void createShortcutBroadcastsTheInstallRequest() {
        Bundle extras = new Bundle();
        extras.putString("page", "shop");
        NotificationHelper.createShortcut(app, "Shop", null, TradeActivity.class, extras);
        // The request is the first broadcast sent. It carries the shortcut name and the inner
        // intent that the shortcut will launch.
        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", sent.getAction());
        assertEquals("Shop", sent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent target = sent.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        // The inner intent is flagged SHORTCUT and keeps the caller's extras.
        assertTrue(target.getBooleanExtra("SHORTCUT", false));
        assertEquals("shop", target.getStringExtra("page"));
    }

    @Test
    public void resolveFileUrlBranches() throws Exception {
        // fileUrl is a template with {name} and {id} placeholders. The other keys hold either bare
        // file names or full URLs.
        JSONObject base = new JSONObject().put("fileUrl", "http://files.test/{name}?id={id}")
                .put("icon", " a.png ").put("banner", "https://cdn.test/b.png");
        // A value that is already a full URL comes back unchanged.
        assertEquals("https://cdn.test/b.png", NotificationHelper.resolveFileUrl(base, "banner"));
        assertEquals("http://files.test/a.png?id=a.png", NotificationHelper.resolveFileUrl(base, "icon"));
        // A missing key gives null, and so does a bare name when there is no fileUrl template to
        // expand it.
        assertNull(NotificationHelper.resolveFileUrl(base, "missing"));
        assertNull(NotificationHelper.resolveFileUrl(new JSONObject().put("icon", "a.png"), "icon"));
    }
}
