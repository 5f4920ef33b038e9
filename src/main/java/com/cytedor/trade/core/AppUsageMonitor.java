package com.cytedor.trade.core;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.app.storage.LocalStorage;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

// Watches the running processes on a timer and reports each app that comes to the foreground
final class AppUsageMonitor {
    interface AppUsageListener {
        void onAppForeground(String packageName);
    }

    static final long INTERVAL_MS = 3000;
    // The apps in the foreground at the last look, kept across restarts
    private static final String LAST_FOREGROUND = "AppUsageMonitor.foreground";

    private final ActivityManager activityManager;
    private final LocalStorage storage;
    private final AppUsageListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            checkForeground();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    AppUsageMonitor(Context context, LocalStorage storage, AppUsageListener listener) {
        this.activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        this.storage = storage;
        this.listener = listener;
    }

    void start() {
        handler.removeCallbacks(check);
        handler.postDelayed(check, INTERVAL_MS);
    }

    private void checkForeground() {
        Set<String> before = new HashSet<String>(Arrays.asList(storage.get(LAST_FOREGROUND, "").split(",")));
        Set<String> now = new HashSet<String>();
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && process.pkgList != null) {
                    now.addAll(Arrays.asList(process.pkgList));
                }
            }
        }
        storage.put(LAST_FOREGROUND, TextUtils.join(",", now));
        for (String packageName : now) {
            if (!before.contains(packageName)) {
                listener.onAppForeground(packageName);
            }
        }
    }
}
