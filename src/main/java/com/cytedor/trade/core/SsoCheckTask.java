/*
 * Binds the sso/check path to a ClientTask, passing client, parameters and callback through
 * unchanged.
 */
package com.cytedor.trade.core;

import org.json.JSONObject;

final class SsoCheckTask extends ClientTask {
    SsoCheckTask(TradeClient client, JSONObject params, TradeClient.Callback callback) {
        super(client, "sso/check", params, callback);
    }
}
