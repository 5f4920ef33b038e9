package com.app.net;

public interface TaskExecutor {
    void init();

    void execute(Runnable task);
}
