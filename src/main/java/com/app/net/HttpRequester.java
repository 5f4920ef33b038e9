package com.app.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Sends each request on the work executor and hands the answer over on the result executor
public final class HttpRequester implements HttpService {
    private final String userAgent;
    private final TaskExecutor resultExecutor;
    private final TaskExecutor workExecutor;

    public HttpRequester(String userAgent, TaskExecutor resultExecutor, TaskExecutor workExecutor) {
        this.userAgent = userAgent;
        this.resultExecutor = resultExecutor;
        this.workExecutor = workExecutor;
    }

    @Override
    public void init() {
        // Nothing to prepare: each request opens its own connection
    }

    @Override
    public void request(final String url, final String body, final Callback callback) {
        workExecutor.execute(new Runnable() {
            @Override
            public void run() {
                int status = -1;
                String answer = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(30000);
                    connection.setRequestProperty("User-Agent", userAgent);
                    if (body != null) {
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                        OutputStream out = connection.getOutputStream();
                        out.write(body.getBytes("UTF-8"));
                        out.close();
                    }
                    status = connection.getResponseCode();
                    InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n; in != null && (n = in.read(buffer)) != -1; ) {
                        bytes.write(buffer, 0, n);
                    }
                    answer = bytes.toString("UTF-8");
                    connection.disconnect();
                } catch (IOException e) {
                    status = -1;
                }
                final int resultStatus = status;
                final String resultBody = answer;
                resultExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResponse(resultStatus, resultBody);
                    }
                });
            }
        });
    }
}
