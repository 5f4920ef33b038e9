package com.cytedor.billing;

import org.json.JSONException;
import org.json.JSONObject;

// One purchase as the billing service gives it: its JSON data and their signature
public final class PurchaseInfo {
    final String sku;
    final String token;
    private final String json;

    PurchaseInfo(String json) throws JSONException {
        JSONObject data = new JSONObject(json);
        this.sku = data.getString("productId");
        this.token = data.getString("purchaseToken");
        this.json = json;
    }

    @Override
    public String toString() {
        return "PurchaseInfo:" + json;
    }
}
