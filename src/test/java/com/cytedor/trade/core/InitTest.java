/*
 * Robolectric tests of SDK init. An ini file on external storage and the options Bundle set the
 * URLs and the channel. The debug flag depends on whether the ini file is present. A second init
 * keeps the first setup, and the default uncaught-exception handler is chained. A handful of small
 * calls are checked after init.
 */
package com.cytedor.trade.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;

import com.cytedor.trade.TradeService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class InitTest extends SdkTestBase {
    @Test
    public void optionsAndIniFileTakeEffect() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The ini file is named sdk.<package>.ini and sits in the app's external files directory.
        File ini = new File(app.getExternalFilesDir(null), "sdk." + app.getPackageName() + ".ini");
        // Lines starting with # or // are skipped, and spaces around = are trimmed. So only
        // ApiUrlBase and Channel=store-7 take effect.
        Files.write(ini.toPath(), "# a comment\nApiUrlBase = http://api{mcc}.test/v1/\n//Channel=skipped\nChannel=store-7\n"
                .getBytes(StandardCharsets.UTF_8));

        Bundle options = options();
        // {mcc} in a URL is replaced with the country code, which is 310 here.
        options.putString("PageUrlBase", "http://page{mcc}.test/");
        init(options);

        // An ini file turns DEBUG on, and with it a log file named sdk.<package>.log in the
        // internal files directory.
        assertTrue(TradeService.DEBUG);
        assertEquals("http://api310.test/v1/", sdk.apiUrlBase);
        assertEquals("http://page310.test/", sdk.pageUrlBase);
        assertEquals("store-7", sdk.buildDeviceInfo().getString("channel"));
        assertTrue(new File(app.getFilesDir(), "sdk." + app.getPackageName() + ".log").length() > 0);
    }

    @Test
    public void withoutIniFileDebugStaysOff() {
        init(options());
        assertFalse(TradeService.DEBUG);
        assertEquals("310", sdk.countryCode);
        assertEquals(backEnd.url() + "api/", sdk.apiUrlBase);
    }

    @Test
    public void secondInitIsRefused() {
        init(options());
        Bundle other = options();
        other.putString("ApiUrlBase", "http://elsewhere.test/");
        // The same app is told it is initialized; nothing is taken from the new options
        assertTrue(sdk.init(app, "app-2", "secret-2", other));
        assertEquals(backEnd.url() + "api/", sdk.apiUrlBase);
        // The singleton stays the first instance.
        assertSame(sdk, TradeServiceImpl.getInstance());
    }

    @Test
    public void uncaughtExceptionIsLoggedAndPassedOn() {
        final Throwable[] passedOn = new Throwable[1];
        // This handler is installed before init, so the SDK's handler must pass the crash on to
        // it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn[0] = e);
        init(options());

        RuntimeException crash = new RuntimeException("boom");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        assertSame(crash, passedOn[0]);
        // The crash also appears in Robolectric's captured log output.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("RuntimeException: boom")));
    }

    @Test
    public void smallCalls() throws Exception {
        // Before init, the singleton reports that it is not initialized.
        assertFalse(TradeServiceImpl.getInstance().isInitialized());
        init(options());
        assertTrue(sdk.isInitialized());
        assertTrue(java.util.Arrays.asList(sdk.getInstalledPackageNames()).contains(app.getPackageName()));
        // Inserting a new row returns a positive value.
        assertTrue(sdk.getPopupStore().insert("popup-1", new JSONObject().put("title", "Hi")) > 0);
        assertTrue(sdk.getAppStatusStore().insert("com.example.game", new JSONObject()) > 0);
        sdk.setUserId("u-7");
        assertEquals("u-7", sdk.buildDeviceInfo().getString("user_id"));
        // setWifiEnabled(false) turns the device's Wi-Fi off through WifiManager.
        sdk.setWifiEnabled(false);
        assertFalse(((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
    }
}
