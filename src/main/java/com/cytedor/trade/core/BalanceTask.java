package com.cytedor.trade.core;

import org.json.JSONObject;

final class BalanceTask extends ClientTask {
    BalanceTask(TradeClient client, TradeClient.Callback callback) {
        super(client, "balance", new JSONObject(), callback);
    }
}
