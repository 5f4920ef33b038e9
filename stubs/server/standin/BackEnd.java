/*
 * Stand-in for the SDK's back end: a small HTTP server on 127.0.0.1 that does the back end's work
 * for one app. API under /api/ (the SDK's ApiUrlBase), push under /sdk/ (SdkUrlBase), the charge
 * page under /page/ (PageUrlBase). It checks the app id and secret and the sso auth digests, and
 * keeps sessions, users, balances, rewards and push queues in memory.
 * Tests and the example start it in-process; alone: BackEnd <port> <appId> <appSecret>.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BackEnd {
    // Settings: the country (MCC) of callers on this machine, a new device's balance, a reward
    public volatile String country = "310";
    public volatile int startBalance = 100;
    public volatile int reward = 10;

    private final String appId;
    private final String appSecret;
    private final HttpServer server;
    private final Map<String, String> sessions = new HashMap<>(); // sid -> device
    private final Map<String, Integer> balances = new HashMap<>(); // device -> balance
    private final Map<String, Integer> rewards = new HashMap<>(); // device/key -> status
    private final List<String> earnLog = new ArrayList<>(); // key=status, as received
    private final Map<String, String> deviceUsers = new HashMap<>(); // imei -> user id
    private final Map<String, String[]> users = new HashMap<>(); // username -> {id, password}
    private int nextUserId = 1000;
    private final List<JSONObject> pushes = new ArrayList<>();
    private final List<String> pushActivities = new ArrayList<>(); // pushId=status

    public BackEnd(String appId, String appSecret, int port) throws IOException {
        this.appId = appId;
        this.appSecret = appSecret;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    // The operator's call: queue a message for the devices of a channel
    public synchronized void postPush(String channel, JSONObject message) throws JSONException {
        JSONObject push = new JSONObject(message.toString());
        push.put("id", pushes.size() + 1);
        push.put("channel", channel);
        pushes.add(push);
    }

    public synchronized List<String> pushActivities() {
        return new ArrayList<>(pushActivities);
    }

    public synchronized List<String> earnLog() {
        return new ArrayList<>(earnLog);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        JSONObject answer;
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/page/")) {
                reply(exchange, 200, "text/html", "<html><head><title>Charge</title></head><body><div id=\"app\">Charge</div></body></html>");
                return;
            }
            byte[] body = readAll(exchange.getRequestBody());
            JSONObject request = body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
            answer = answer(path, request);
            if (answer.has("error")) {
                code = answer.getInt("error");
            }
        } catch (JSONException e) {
            code = 400;
            answer = new JSONObject();
        }
        reply(exchange, code, "application/json", answer.toString());
    }

    private synchronized JSONObject answer(String path, JSONObject request) throws JSONException {
        String device = sessions.get(request.optString("sid"));
        switch (path) {
            case "/api/location":
                return new JSONObject().put("countryCode", country);
            case "/api/connect":
                if (!appId.equals(request.optString("appId")) || !appSecret.equals(request.optString("appSecret"))) {
                    return error(403);
                }
                device = request.optString("imei");
                if (!balances.containsKey(device)) {
                    balances.put(device, startBalance);
                }
                String sid = UUID.randomUUID().toString();
                sessions.put(sid, device);
                return new JSONObject().put("sid", sid)
                        .put("memberSubscriberInfo", new JSONObject().put("gollar", balances.get(device)));
            case "/api/balance":
                return device == null ? error(403) : new JSONObject().put("gollar", balances.get(device));
            case "/api/earn":
                String key = request.getString("key");
                int status = request.getInt("status");
                earnLog.add(key + "=" + status);
                Integer before = rewards.put(device + "/" + key, status);
                if (status == 3 && device != null && (before == null || before != 3)) {
                    balances.put(device, balances.get(device) + reward);
                }
                return new JSONObject().put("key", key).put("status", status);
            case "/api/sso/connect":
            case "/api/sso/register":
            case "/api/sso/login":
            case "/api/sso/check":
                return sso(path.substring("/api/sso/".length()), request);
            case "/sdk/push/poll":
                JSONArray messages = new JSONArray();
                for (JSONObject push : pushes) {
                    if (push.getLong("id") > request.optLong("after")
                            && push.getString("channel").equals(request.optString("channel"))) {
                        messages.put(push);
                    }
                }
                return new JSONObject().put("messages", messages);
            case "/sdk/push/activity":
                pushActivities.add(request.getString("push_id") + "=" + request.getInt("status"));
                return new JSONObject();
            case "/sdk/push/post":
                if (!appSecret.equals(request.optString("appSecret"))) {
                    return error(403);
                }
                postPush(request.getString("channel"), request.getJSONObject("message"));
                return new JSONObject();
            default:
                return error(404);
        }
    }

    private JSONObject sso(String call, JSONObject request) throws JSONException {
        String username = request.optString("username");
        String password = request.optString("password");
        String timeStamp = request.optString("timeStamp");
        String deviceFields = request.optString("ua") + request.optString("screen") + appSecret + request.optString("imei");
        String signed = call.equals("check") ? appSecret + username + timeStamp
                : call.equals("connect") ? deviceFields + timeStamp
                : deviceFields + username + password + timeStamp;
        if (!appId.equals(request.optString("appId")) || !md5Hex(signed).equals(request.optString("auth"))) {
            return error(403);
        }
        String[] user = users.get(username);
        switch (call) {
            case "connect":
                if (!deviceUsers.containsKey(request.optString("imei"))) {
                    deviceUsers.put(request.optString("imei"), String.valueOf(nextUserId++));
                }
                return new JSONObject().put("id", deviceUsers.get(request.optString("imei")));
            case "register":
                if (user != null || username.isEmpty()) {
                    return error(409);
                }
                users.put(username, new String[] {String.valueOf(nextUserId++), password});
                return new JSONObject().put("id", users.get(username)[0]);
            case "login":
                return user != null && user[1].equals(password) ? new JSONObject().put("id", user[0]) : error(403);
            default:
                return new JSONObject().put("result", user != null ? 1 : 0);
        }
    }

    private static JSONObject error(int code) throws JSONException {
        return new JSONObject().put("error", code);
    }

    static String md5Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        BackEnd backEnd = new BackEnd(args[1], args[2], Integer.parseInt(args[0]));
        System.out.println("Back-end stand-in at " + backEnd.url());
    }
}
