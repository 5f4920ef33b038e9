package com.cytedor.trade.core;

import android.os.Bundle;

import com.app.notify.ErrorLogger;
import com.cytedor.trade.ICallback;

import org.json.JSONException;
import org.json.JSONObject;

final class SsoCheckCallback implements TradeClient.Callback {
    private TradeServiceImpl service;
    private final ICallback callback;

    SsoCheckCallback(TradeServiceImpl service, ICallback callback) {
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
            ErrorLogger.log("SsoCheck Result : " + result.toString(4));
            Bundle data = new Bundle();
            data.putBoolean("exists", result.getInt("result") != 0);
            this.service.triggerCallback(this.callback, true, data, null);
        } catch (JSONException e) {
            ErrorLogger.log(e);
            this.service.triggerCallback(this.callback, false, null, null);
        }
    }
}
