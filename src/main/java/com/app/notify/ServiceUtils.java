package com.app.notify;

import android.content.Context;
import android.util.DisplayMetrics;

public final class ServiceUtils {
    private static String screen = null;

    public static void init(Context context) {
        screen = null;
        getScreen(context);
    }

    // The screen size in pixels, "<width>x<height>"
    public static String getScreen(Context context) {
        if (screen == null) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            screen = metrics.widthPixels + "x" + metrics.heightPixels;
        }
        return screen;
    }
}
