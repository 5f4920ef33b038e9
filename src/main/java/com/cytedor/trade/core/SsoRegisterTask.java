/*
 * Binds the sso/register path to a ClientTask, passing client, parameters and callback through
 * unchanged.
 */
package com.cytedor.trade.core;

import org.json.JSONObject;

final class SsoRegisterTask extends ClientTask {
    SsoRegisterTask(TradeClient client, JSONObject params, TradeClient.Callback callback) {
        super(client, "sso/register", params, callback);
    }
}
