package com.cytedor.trade.core;

import org.json.JSONObject;

// Sends one request through the client and hands the answer to its callback
class ClientTask implements Runnable {
    private final TradeClient client;
    private final String path;
    private final JSONObject params;
    private final TradeClient.Callback callback;

    ClientTask(TradeClient client, String path, JSONObject params, TradeClient.Callback callback) {
        this.client = client;
        this.path = path;
        this.params = params;
        this.callback = callback;
    }

    final void start() {
        run();
    }

    @Override
    public final void run() {
        client.request(path, params, callback);
    }
}
