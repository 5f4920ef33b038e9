package com.cytedor.trade.core;

import com.app.notify.ErrorLogger;

final class UncaughtHandler implements Thread.UncaughtExceptionHandler {
    private TradeServiceImpl service;

    UncaughtHandler(TradeServiceImpl service) {
        this.service = service;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        ErrorLogger.log(ex);
        this.service.defaultExceptionHandler.uncaughtException(thread, ex);
    }
}
