package com.cytedor.trade.core;

import android.os.Bundle;

import com.app.notify.ErrorLogger;
import com.cytedor.billing.BillingException;
import com.cytedor.billing.BillingHelper;
import com.cytedor.billing.BillingResult;
import com.cytedor.billing.Inventory;
import com.cytedor.billing.PurchaseInfo;
import com.cytedor.trade.ICallback;

import java.util.ArrayList;
import java.util.List;

final class PurchaseListener implements BillingHelper.OnPurchaseFinishedListener {
    private final boolean consume;
    private final String productId;
    private final ICallback callback;
    final PurchaseTask outer;

    PurchaseListener(PurchaseTask outer, boolean consume, String productId, ICallback callback) {
        this.outer = outer;
        this.consume = consume;
        this.productId = productId;
        this.callback = callback;
    }

    @Override
    public void onPurchaseFinished(BillingResult result, PurchaseInfo purchase) {
        ErrorLogger.log("Purchase finished: " + result + ", purchase: " + purchase
                + " | " + result.isFailure() + "," + this.consume + "," + result.getResponse());
        if (result.isFailure()) {
            boolean force = this.consume;
            if (!this.consume) {
                ErrorLogger.warn("Force consume : " + consume);
                force = true;
            }
            if (force && result.getResponse() == 7) {
                List<String> skus = new ArrayList<String>();
                skus.add(this.productId);
                try {
                    outer.impl.billingHelper.queryInventoryAsync(true, skus, new BillingHelper.OnInventoryQueriedListener() {
                        @Override
                        public void onInventoryQueried(BillingResult result, Inventory inventory) {
                            ErrorLogger.log("onQueryInventoryFinished : " + result);
                            ErrorLogger.log("onQueryInventoryFinished : " + inventory);
                        }
                    });
                    Inventory inventory = outer.impl.billingHelper.queryInventory(true, skus);
                    ErrorLogger.log("Inventory : " + inventory);
                    purchase = inventory.getPurchase(productId);
                    ErrorLogger.log("Purchase : " + purchase);
                    if (purchase == null) {
                        callback.onResult(false, null, null);
                        return;
                    } else {
                        // Start consumption
                        outer.impl.billingHelper.consumeAsync(purchase, new ConsumeListener(this, callback, this.productId, this.consume));
                        return;
                    }
                } catch (BillingException e) {
                    ErrorLogger.log(e);
                    callback.onResult(false, null, null);
                    return;
                }
            } else {
                callback.onResult(false, null, null);
                return;
            }
        }
        // Debug onResult messages
        final Bundle bundle = new Bundle();
        bundle.putString("result", result.getMessage());
        if (this.consume) {
            outer.impl.billingHelper.consumeAsync(purchase, new BillingHelper.OnConsumeFinishedListener() {
                @Override
                public void onConsumeFinished(PurchaseInfo purchase, BillingResult result) {
                    ErrorLogger.log("Consumption finished. Purchase: " + purchase + ", result: " + result);
                    callback.onResult(true, bundle, null);
                }
            });
        } else {
            callback.onResult(true, bundle, null);
        }
    }
}
