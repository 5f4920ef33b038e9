package com.app.net;

public interface HttpService {
    interface Callback {
        // status is -1 and body null when no answer came
        void onResponse(int status, String body);
    }

    void init();

    // GET when body is null, else POST of the JSON body
    void request(String url, String body, Callback callback);
}
