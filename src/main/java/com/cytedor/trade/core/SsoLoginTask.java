/*
 * Binds the sso/login path to a ClientTask, passing client, parameters and callback through
 * unchanged.
 */
package com.cytedor.trade.core;

import org.json.JSONObject;

final class SsoLoginTask extends ClientTask {
    SsoLoginTask(TradeClient client, JSONObject params, TradeClient.Callback callback) {
        super(client, "sso/login", params, callback);
    }
}
