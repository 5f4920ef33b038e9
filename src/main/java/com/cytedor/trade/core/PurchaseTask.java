package com.cytedor.trade.core;

import com.cytedor.trade.ICallback;

final class PurchaseTask implements Runnable {
    private final String productId;
    private final ICallback callback;
    private final boolean consume;
    TradeServiceImpl impl;

    PurchaseTask(TradeServiceImpl impl, String productId, boolean consume,
                 ICallback callback) {
        this.impl = impl;
        this.productId = productId;
        this.consume = consume;
        this.callback = callback;
    }

    @Override
    public void run() {
        this.impl.billingHelper.launchPurchaseFlow(
                this.impl.activity, this.productId, 0,
                new PurchaseListener(this, this.consume, this.productId, this.callback));
    }
}
