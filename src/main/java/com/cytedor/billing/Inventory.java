package com.cytedor.billing;

import java.util.HashMap;
import java.util.Map;

// The items the user owns, by sku
public final class Inventory {
    private final Map<String, PurchaseInfo> purchases = new HashMap<String, PurchaseInfo>();

    void add(PurchaseInfo purchase) {
        purchases.put(purchase.sku, purchase);
    }

    public PurchaseInfo getPurchase(String sku) {
        return purchases.get(sku);
    }

    @Override
    public String toString() {
        return "Inventory:" + purchases.values();
    }
}
