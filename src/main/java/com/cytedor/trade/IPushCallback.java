package com.cytedor.trade;

import org.json.JSONObject;

public interface IPushCallback {
    void onPush(String type, JSONObject message);
}
