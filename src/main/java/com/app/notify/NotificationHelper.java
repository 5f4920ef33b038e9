/*
 * Builds and posts launcher shortcuts and status-bar notifications, and resolves file URLs from
 * JSON. showNotificationForActivity draws an id from the shared seeded Random, writes it into the
 * caller's extras as NOTIF_ID, uses it as both the PendingIntent request code and the notification
 * id, then hands off to showNotification. createShortcut wraps a launch intent in an
 * install-shortcut broadcast, and resolveFileUrl works on its own.
 */
package com.app.notify;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.notification.compat.NotificationCompat;
import android.os.Bundle;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public final class NotificationHelper {

    /**
     * Shared by every caller of nextRequestId and seeded from the clock at class load.
     */
    private static Random random = new Random(System.currentTimeMillis());

    public static void createShortcut(Context context, String name, final Bitmap icon, Class<?> classToOpen, Bundle extras) {

        // This writes into the caller's Bundle, so the flag stays in it after the call, and extras
        // must be non-null.
        extras.putBoolean("SHORTCUT", true);
        Intent i = new Intent(context, classToOpen);
        i.putExtras(extras);

        /**
         * CREATE SHORTCUT FROM GIVEN DATA
         */
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


        Intent addIntent = new Intent();
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, i);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);

        if (icon != null) {
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
        }


        addIntent.putExtra("duplicate", false);
        addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

        context.sendBroadcast(addIntent);
    }

    public static int nextRequestId() {
        // The result ranges from 0 to Integer.MAX_VALUE - 1, so it is never negative.
        return random.nextInt(Integer.MAX_VALUE);
    }

    @SuppressLint("NewApi")
    public static int showNotification(Context context, int id, String title, String message, int icon, final Bitmap largeIcon, final PendingIntent pi) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.NotificationBuilder builder = new NotificationCompat.NotificationBuilder(context);
        Notification noti = builder
                .setContentTitle(title)
                .setContentText(message)
                .setLargeIcon(largeIcon)
                .setSmallIcon(icon)
                .setContentIntent(pi)
                .setTicker(title)
                .build();

        // Posting again with an id already showing replaces that notification.
        mNotificationManager.notify(id, noti);

        return id;
    }

    public static int showNotificationForActivity(Context context, String title, String message, int icon, Bitmap largeIcon, Class<?> classToOpen, Bundle extras) {
        int requestId = nextRequestId();

        extras.putInt("NOTIF_ID", requestId);
        Intent intent = new Intent(context, classToOpen);
        intent.putExtras(extras);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Extras do not make PendingIntents differ, so a distinct request code keeps one
        // notification's extras from being merged with another's.
        PendingIntent pi = PendingIntent.getActivity(context, requestId, intent, 0);

        return showNotification(context, requestId, title, message, icon, largeIcon, pi);
    }

    public static String resolveFileUrl(JSONObject base, String tag) {
        String url = null;
        try {
            if (base.has(tag) && base.getString(tag) != null) {

                String value = base.getString(tag).trim();

                if (value.contains("://")) {
                    url = value;
                } else if (base.has("fileUrl")) {
                    url = base.getString("fileUrl");
                    url = url.replace("{name}", value);
                    url = url.replace("{id}", value);
                }
            }
        } catch (JSONException e) {
            ErrorLogger.log(e);
        }

        return url;
    }

}
