/*
 * Sends JSON requests to paths under baseUrl through HttpService and hands each parsed answer, or
 * null, to a Callback. Once sessionId is set, every request carries it as "sid". connect forwards
 * its answer to the caller first, then runs the tasks that whenSessionReady queued, but only if a
 * session now exists. A connect that ends without a session leaves those tasks queued for the next
 * one.
 */
package com.cytedor.trade.core;

import android.notification.compat.NotificationCompat;
import android.os.Bundle;

import com.app.net.HttpService;
import com.app.notify.ErrorLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

// The back end's API under baseUrl: JSON bodies, JSON answers, the session id sent once known
final class TradeClient {
    interface Callback {
        // result is null when the request failed
        void onResult(JSONObject result);
    }

    private final HttpService http;
    String baseUrl;
    String sessionId = null;
    /**
     * Tasks added while no session exists. connect runs them in the order they were added, and
     * keeps them while sessionId is still null.
     */
    private final List<Runnable> waitingForSession = new ArrayList<Runnable>();

    TradeClient(HttpService http, String baseUrl, Bundle options) {
        this.http = http;
        this.baseUrl = baseUrl;
    }

    void request(final String path, JSONObject params, final Callback callback) {
        try {
            if (sessionId != null) {
                // This writes into the caller's params object, so a reused object keeps the sid
                // from this call.
                params.put("sid", sessionId);
            }
        } catch (JSONException e) {
            ErrorLogger.log(e);
        }
        http.request(baseUrl + path, params.toString(), new HttpService.Callback() {
            @Override
            public void onResponse(int status, String body) {
                ErrorLogger.log(path + " -> " + status + " " + body);
                // Any status other than 200, or a missing body, reaches the callback as null. A
                // body that parses to something other than a JSON object, such as an array, also
                // gives null, as the tests show.
                callback.onResult(status == 200 && body != null ? NotificationCompat.ChannelTransfer.parseJson(body) : null);
            }
        });
    }

    void connect(JSONObject deviceInfo, final Callback callback) {
        request("connect", deviceInfo, new Callback() {
            @Override
            public void onResult(JSONObject result) {
                // The caller's callback stores the answer's sid as sessionId
                callback.onResult(result);
                if (sessionId != null) {
                    // The list is copied and cleared before the loop, so a task that queues more
                    // work does not change the list being iterated.
                    List<Runnable> tasks = new ArrayList<Runnable>(waitingForSession);
                    waitingForSession.clear();
                    for (Runnable task : tasks) {
                        task.run();
                    }
                }
            }
        });
    }

    /**
     * Sends the key and the integer status to the earn path and passes the answer on untouched.
     */
    void earn(String key, int status, Callback callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("key", key);
            params.put("status", status);
        } catch (JSONException e) {
            ErrorLogger.log(e);
        }
        request("earn", params, callback);
    }

    // Runs the task once the session id is there, at once if it is
    void whenSessionReady(Runnable task) {
        if (sessionId != null) {
            task.run();
        } else {
            waitingForSession.add(task);
        }
    }
}
