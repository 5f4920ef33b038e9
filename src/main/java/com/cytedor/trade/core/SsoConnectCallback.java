package com.cytedor.trade.core;

import android.os.Bundle;

import com.app.notify.ErrorLogger;
import com.cytedor.trade.ICallback;

import org.json.JSONException;
import org.json.JSONObject;

final class SsoConnectCallback implements TradeClient.Callback {
    private TradeServiceImpl service;
    private final ICallback callback;

    SsoConnectCallback(TradeServiceImpl service, ICallback callback) {
        this.service = service;
        this.callback = callback;
    }

    @Override
    public void onResult(JSONObject result) {
        if (result == null) {
            this.service.triggerCallback(this.callback, false, null, null);
            return;
        }
        try {
            ErrorLogger.log("SsoConnect Result : " + result.toString(4));
            if (result.has("id")) {
                String id = result.get("id") + "";
                Bundle data = new Bundle();
                data.putString("user_id", id);
                this.service.setUserId(id);
                this.service.triggerCallback(this.callback, true, data, null);
            } else {
                this.service.triggerCallback(this.callback, false, null, null);
            }
        } catch (JSONException e) {
            ErrorLogger.log(e);
            this.service.triggerCallback(this.callback, false, null, null);
        }
    }
}
