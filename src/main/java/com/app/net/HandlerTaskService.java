package com.app.net;

import android.os.Handler;
import android.os.Looper;

// Runs the tasks on the main looper
public final class HandlerTaskService implements TaskExecutor {
    private Handler handler;

    @Override
    public void init() {
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void execute(Runnable task) {
        handler.post(task);
    }
}
