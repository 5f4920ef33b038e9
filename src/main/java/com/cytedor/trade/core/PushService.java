package com.cytedor.trade.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.app.net.HttpService;
import com.app.notify.ErrorLogger;
import com.cytedor.trade.IPushCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Polls the back end under sdkUrlBase for the push channel's messages and hands each to the
// handlers of its type and of "*"
public final class PushService {
    static final long INTERVAL_MS = 60000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, List<IPushCallback>> handlers = new HashMap<String, List<IPushCallback>>();
    private long lastMessageId = 0;
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            poll();
        }
    };

    public PushService(Context context) {
        handler.post(poll);
    }

    public void addHandler(String type, IPushCallback callback) {
        if (!handlers.containsKey(type)) {
            handlers.put(type, new ArrayList<IPushCallback>());
        }
        handlers.get(type).add(callback);
    }

    // Polls again at once, with the device identity as it now is
    public void restart() {
        handler.removeCallbacks(poll);
        handler.post(poll);
    }

    public void recordActivity(String pushId, int status) {
        JSONObject params = identity();
        try {
            params.put("push_id", pushId);
            params.put("status", status);
        } catch (JSONException e) {
            ErrorLogger.log(e);
        }
        send("push/activity", params, new HttpService.Callback() {
            @Override
            public void onResponse(int status, String body) {
            }
        });
    }

    private JSONObject identity() {
        TradeServiceImpl service = TradeServiceImpl.getInstance();
        JSONObject params = new JSONObject();
        try {
            params.put("channel", service.pushChannel);
            params.put("imsi", service.imsi);
            params.put("imei", service.imei);
        } catch (JSONException e) {
            ErrorLogger.log(e);
        }
        return params;
    }

    private void send(String path, JSONObject params, HttpService.Callback callback) {
        TradeServiceImpl service = TradeServiceImpl.getInstance();
        service.getRemoteClient().request(service.sdkUrlBase + path, params.toString(), callback);
    }

    private void poll() {
        JSONObject params = identity();
        try {
            params.put("after", lastMessageId);
        } catch (JSONException e) {
            ErrorLogger.log(e);
        }
        send("push/poll", params, new HttpService.Callback() {
            @Override
            public void onResponse(int status, String body) {
                if (status == 200 && body != null) {
                    try {
                        JSONArray messages = new JSONObject(body).getJSONArray("messages");
                        for (int i = 0; i < messages.length(); i++) {
                            deliver(messages.getJSONObject(i));
                        }
                    } catch (JSONException e) {
                        ErrorLogger.log(e);
                    }
                }
                handler.removeCallbacks(poll);
                handler.postDelayed(poll, INTERVAL_MS);
            }
        });
    }

    private void deliver(JSONObject message) {
        long id = message.optLong("id");
        if (id <= lastMessageId) {
            return;
        }
        lastMessageId = id;
        String type = message.optString("type");
        ErrorLogger.log("Push " + id + " : " + type);
        List<IPushCallback> receivers = new ArrayList<IPushCallback>();
        if (handlers.containsKey(type)) {
            receivers.addAll(handlers.get(type));
        }
        if (!"*".equals(type) && handlers.containsKey("*")) {
            receivers.addAll(handlers.get("*"));
        }
        for (IPushCallback callback : receivers) {
            callback.onPush(type, message);
        }
    }
}
