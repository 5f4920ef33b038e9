/*
 * Binds the sso/connect path to a ClientTask, passing client, parameters and callback through
 * unchanged.
 */
package com.cytedor.trade.core;

import org.json.JSONObject;

final class SsoConnectTask extends ClientTask {
    SsoConnectTask(TradeClient client, JSONObject params, TradeClient.Callback callback) {
        super(client, "sso/connect", params, callback);
    }
}
