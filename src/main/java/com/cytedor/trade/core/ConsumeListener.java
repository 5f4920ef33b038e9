package com.cytedor.trade.core;

import android.os.Bundle;

import com.app.notify.ErrorLogger;
import com.cytedor.billing.BillingHelper;
import com.cytedor.billing.BillingResult;
import com.cytedor.billing.PurchaseInfo;
import com.cytedor.trade.ICallback;

final class ConsumeListener implements BillingHelper.OnConsumeFinishedListener {
    final PurchaseListener outer;
    private final ICallback callback;
    private final String productId;
    private final boolean consume;

    ConsumeListener(PurchaseListener outer, ICallback callback, String productId, boolean consume) {
        this.outer = outer;
        this.callback = callback;
        this.productId = productId;
        this.consume = consume;
    }

    @Override
    public void onConsumeFinished(PurchaseInfo purchase, BillingResult result) {
        ErrorLogger.log("2. Consumption finished. Purchase: " + purchase + ", result: " + result);
        if (result.isFailure()) {
            callback.onResult(false, null, null);
        } else {
            // Buy the item again
            outer.outer.impl.billingHelper.launchPurchaseFlow(outer.outer.impl.activity,
                    productId, 0, new BillingHelper.OnPurchaseFinishedListener() {
                        @Override
                        public void onPurchaseFinished(BillingResult result, PurchaseInfo purchase) {
                            ErrorLogger.log("2. Purchase finished: " + result + ", purchase: " + purchase
                                    + " | " + result.isFailure() + "," + consume + "," + result.getResponse());
                            if (result.isFailure()) {
                                callback.onResult(false, null, null);
                            } else {
                                // Debug onResult messages
                                final Bundle bundle = new Bundle();
                                bundle.putString("result", result.getMessage());
                                outer.outer.impl.billingHelper.consumeAsync(purchase, new BillingHelper.OnConsumeFinishedListener() {
                                    @Override
                                    public void onConsumeFinished(PurchaseInfo purchase, BillingResult result) {
                                        ErrorLogger.log("3. Consumption finished. Purchase: " + purchase + ", result: " + result);
                                        callback.onResult(true, bundle, null);
                                    }
                                });
                            }
                        }
                    });
        }
    }
}
