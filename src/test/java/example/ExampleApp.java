/*
 * Application that Robolectric starts for Example. onCreate runs the BackEnd server in-process,
 * points the SDK at it through the three base URLs, then fires sso/connect, a balance load and a
 * shop/buy page. Every answer goes through print, which writes it out and appends it to answers,
 * the list Example polls to know when to stop.
 */
package example;

import android.app.Application;
import android.os.Bundle;

import com.cytedor.trade.core.TradeServiceImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import standin.BackEnd;

// The app's part: it starts the SDK with options that point at the back-end stand-in, then asks
// for a few jobs and prints what comes back
public class ExampleApp extends Application {
    final List<String> answers = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        BackEnd backEnd;
        try {
            // Port 0 picks a free port; the server is never stopped and lasts as long as the
            // process.
            backEnd = new BackEnd("example-app", "example-secret", 0);
        } catch (IOException e) {
            // onCreate cannot throw a checked IOException, so a failed server start is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
        // Unlike SdkTestBase.options(), no IMSI or IMEI is given here.
        Bundle options = new Bundle();
        options.putString("ApiUrlBase", backEnd.url() + "api/");
        options.putString("PageUrlBase", backEnd.url() + "page/");
        options.putString("SdkUrlBase", backEnd.url() + "sdk/");
        final TradeServiceImpl sdk = TradeServiceImpl.getInstance();
        print("init -> " + sdk.init(this, "example-app", "example-secret", options));

        sdk.handleRequest("sso/connect", (success, result, e) -> print("sso/connect -> " + success + " " + result), null);
        sdk.setCallback((success, result, e) -> print("gollar -> " + sdk.getGollar(false)));
        sdk.getGollar(true);
        Bundle item = new Bundle();
        item.putString("item", "gems");
        sdk.handleRequest("shop/buy", (success, result, e) -> print("shop/buy page closed -> " + success), item);
    }

    void print(String line) {
        System.out.println(line);
        answers.add(line);
    }
}
