package com.app.net;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Runs the tasks on a pool of threads
public final class ThreadPoolTaskService implements TaskExecutor {
    private ExecutorService pool;

    @Override
    public void init() {
        pool = Executors.newFixedThreadPool(4);
    }

    @Override
    public void execute(Runnable task) {
        pool.execute(task);
    }
}
