package com.cytedor.trade.core;

import org.json.JSONObject;

final class LocationTask extends ClientTask {
    LocationTask(TradeClient client, TradeClient.Callback callback) {
        super(client, "location", new JSONObject(), callback);
    }
}
