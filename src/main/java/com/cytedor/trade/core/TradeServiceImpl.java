package com.cytedor.trade.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.notification.compat.NotificationCompat;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.app.net.HandlerTaskService;
import com.app.net.HttpRequester;
import com.app.net.HttpService;
import com.app.net.TaskExecutor;
import com.app.net.ThreadPoolTaskService;
import com.app.notify.DbHelper;
import com.app.notify.ErrorLogger;
import com.app.notify.FileUtils;
import com.app.notify.NotificationHelper;
import com.app.notify.ServiceUtils;
import com.app.storage.LocalStorage;
import com.cytedor.billing.BillingHelper;
import com.cytedor.billing.BillingResult;
import com.cytedor.trade.Actions;
import com.cytedor.trade.ICallback;
import com.cytedor.trade.IPushCallback;
import com.cytedor.trade.TradeActivity;
import com.cytedor.trade.TradeService;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public final class TradeServiceImpl implements Actions {
    Context context = null;
    Activity activity = null;
    private String appId;
    private String appSecret;
    String countryCode;

    private String phoneNumber;
    String imei;
    String imsi;
    private String deviceId;

    String apiUrlBase = "https://as{mcc}.sdkhost.example/gmas/0.4/";
    String pageUrlBase = "https://charge{mcc}.portal.example/charge/";
    String billingUrlBase = "https://billing{mcc}.sdkhost.example/billing/1.0/";
    String sdkUrlBase = "https://api.sdkhost.example/";
    String apiUrlTemplate = null;
    String billingUrlTemplate = null;
    String pageUrlTemplate = null;

    private TaskExecutor resultExecutor;
    private TaskExecutor workExecutor;

    private int gollarValue = -1;
    private Handler handler = null;
    private ICallback callback = null;
    private ICallback pendingCallback = null;
    private Bundle pendingBundle = null;

    // Http Request
    private HttpService remoteClient;
    TradeClient remoteService = null;

    private String channel = "Default channel";
    private String mainActivity = null;
    private WebUpdater pollThread = null;
    private String loadingMessage = "Please wait ...";
    private String loadingTitle = "Loading";

    private AppUsageMonitor appStatusTracker = null;

    // Push Notification
    PushService pushManager = null;
    String pushChannel = "";
    private DbHelper dbHelper;

    //Get Data From System
    TelephonyManager telephonyManager;
    private WifiManager wifiManager;
    private DownloadManager downloadManager;
    Map<Long, String> downloadIds = new HashMap<Long, String>();

    // Billing Helper
    BillingHelper billingHelper = null;

    Thread.UncaughtExceptionHandler defaultExceptionHandler = null;

    // OPTIONS
    boolean googlePlayInstalled = true;
    
    String sessionId = null;
    boolean connecting = false;

    private String buildQuery(Bundle params) {
        List<BasicNameValuePair> qparams = new LinkedList<BasicNameValuePair>();
        for (String key : params.keySet()) {
            qparams.add(new BasicNameValuePair(key, "" + params.get(key)));
        }
        // SSO
        String userId = getUserId();
        if (userId != null) {
            qparams.add(new BasicNameValuePair("user_id", userId));
        }
        return URLEncodedUtils.format(qparams, "UTF-8");
    }

    public final String getMainActivity() {
        return mainActivity;
    }

    private String getDeviceId() {
        if (deviceId != null) {
            return deviceId;
        }
        deviceId = getLocalStorage().get("UNIQUE_DEVICE_ID", null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            getLocalStorage().put("UNIQUE_DEVICE_ID", deviceId);
        }
        return deviceId;
    }

    private String getUserId() {
        return getLocalStorage().get("UNIQUE_USER_ID", null);
    }

    public final void setUserId(String userId) {
        getLocalStorage().put("UNIQUE_USER_ID", userId);
        ErrorLogger.log("Save User Id : " + userId);
    }

    private LocalStorage localStorage = null;

    public final boolean init(Application app, String appId, String secretKey, Bundle options) {
        if (defaultExceptionHandler == null) {
            defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new UncaughtHandler(this));
        }

        // Basic checking
        if (app == null) {
            return false;
        }

        handler = new Handler();

        // Check and Initialize Options
        Bundle bundle = options;
        if (bundle == null) {
            bundle = new Bundle();
        }
        String packageName = app.getPackageName();

        // Optional ini file in the app's own external files folder with extra options; its presence turns on debugging
        String initFileContent = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File externalDir = app.getExternalFilesDir(null);
            File iniFile = new File(externalDir, "sdk." + packageName + ".ini");
            Log.d(packageName, iniFile + " : " + iniFile.exists());
            if (iniFile.exists()) {
                TradeService.DEBUG = true;
                try {
                    initFileContent = FileUtils.readText(iniFile);
                } catch (IOException e) {
                }
            }
        }

        // Initialize Logger
        if (TradeService.DEBUG) {
            ErrorLogger.init(app, "sdk." + packageName, 5, 3);
        }
        if (initFileContent != null) {
            String[] lines = initFileContent.split("\n");
            if (lines != null) {
                for (String line : lines) {
                    int idx = line.indexOf('=');
                    if (idx == -1) {
                        continue;
                    }
                    String key = line.substring(0, idx).trim();
                    if (key.startsWith("//") || key.startsWith("#")) {
                        continue;
                    }
                    String value = line.substring(idx + 1).trim();
                    bundle.putString(key, value);
                    ErrorLogger.log(key + "=" + value);
                }
            }
        }

        // Check initialized if keep a single instance of service
        if (context == null) {
            this.context = app;

            //Get Data From System
            telephonyManager = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
            wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
            downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

            BroadcastReceiver receiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                        long downloadId = intent.getLongExtra(
                                DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                        if (downloadIds.containsKey(downloadId)) {
                            String pushId = downloadIds.get(downloadId);
                            if (pushId != null) {
                                // Record Install
                                pushManager.recordActivity(pushId, 7);
                            }

                            // Auto Install
                            installApk(downloadId);
                        }
                    }
                }
            };
            context.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

            // Google billing helper
            billingHelper = new BillingHelper(app, null);
            // Get Main Activity
            if (bundle.containsKey("MainActivity")) {
                mainActivity = bundle.getString("MainActivity");
            }

            // Process profile information
            phoneNumber = telephonyManager.getLine1Number();
            imsi = telephonyManager.getSubscriberId();
            ErrorLogger.log("Real IMSI : " + imsi);
            imei = telephonyManager.getDeviceId();
            ErrorLogger.log("Real IMEI : " + imei);

            if (bundle.containsKey("IMSI")) {
                imsi = bundle.getString("IMSI");
            }
            if (bundle.containsKey("IMEI")) {
                imei = bundle.getString("IMEI");
            }
            if (imsi == null || imsi.length() == 0) {
                // Delay to get IMSI again
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        imsi = telephonyManager.getSubscriberId();
                        if (imsi == null) {
                            imsi = "";
                        }
                        ErrorLogger.log("Reset IMSI : " + imsi);
                        // Restart Push
                        pushManager.restart();
                    }
                };
                this.handler.postDelayed(task, 5000);
                imsi = "";
                ErrorLogger.warn("IMSI is null and set a dummy IMSI as " + imsi);
            } else {
                countryCode = imsi.substring(0, 3);
            }

            if (imei == null || imei.length() == 0) {
                // Delay to get IMEI again
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        imei = telephonyManager.getDeviceId();
                        ErrorLogger.log("Reset IMEI : " + imei);
                        // Restart Push
                        pushManager.restart();
                    }
                };
                this.handler.postDelayed(task, 5000);
                imei = getDeviceId();
                ErrorLogger.warn("IMEI is null and set a dummy IMEI as " + imei);
            }


            ErrorLogger.log("IMSI : " + imsi);
            ErrorLogger.log("IMEI : " + imei);
            ErrorLogger.log("MCC : " + countryCode);

            if (bundle.containsKey("PageUrlBase")) {
                pageUrlBase = bundle.getString("PageUrlBase");
            }
            pageUrlTemplate = pageUrlBase;
            pageUrlBase = pageUrlBase.replace("{mcc}", countryCode == null ? "" : countryCode);
            ErrorLogger.log("Page Url Base : " + pageUrlBase);
            if (bundle.containsKey("ApiUrlBase")) {
                apiUrlBase = bundle.getString("ApiUrlBase");
            }
            apiUrlTemplate = apiUrlBase;
            apiUrlBase = apiUrlBase.replace("{mcc}", countryCode == null ? "" : countryCode);
            ErrorLogger.log("API Url Base : " + apiUrlBase);
            if (bundle.containsKey("SdkUrlBase")) {
                sdkUrlBase = bundle.getString("SdkUrlBase");
            }
            sdkUrlBase = sdkUrlBase.replace("{mcc}", countryCode == null ? "" : countryCode);
            ErrorLogger.log("SDK Url Base : " + sdkUrlBase);

            if (bundle.containsKey("BillingUrlBase")) {
                billingUrlBase = bundle.getString("BillingUrlBase");
            }
            billingUrlTemplate = billingUrlBase;
            billingUrlBase = billingUrlBase.replace("{mcc}", countryCode == null ? "" : countryCode);
            ErrorLogger.log("Billing Url Base : " + billingUrlBase);

            // Get Page Loading Options
            if (bundle.containsKey("LoadingTitle")) {
                loadingTitle = bundle.getString("LoadingTitle");
            }
            ErrorLogger.log("Loading Title : " + loadingTitle);
            if (bundle.containsKey("LoadingMessage")) {
                loadingMessage = bundle.getString("LoadingMessage");
            }
            ErrorLogger.log("Loading Message : " + loadingMessage);
            if (bundle.containsKey("Channel")) {
                channel = bundle.getString("Channel");
            }

            if (TradeService.DEBUG) {
                ErrorLogger.setLevel(Log.VERBOSE);
            } else {
                ErrorLogger.setLevel(Log.ERROR);
            }

            this.appId = appId;
            ErrorLogger.log("App Id : " + appId);
            this.appSecret = secretKey;
            ErrorLogger.log("Secret Key : " + (secretKey == null ? null : "***"));

            // Checking google play present
            List<PackageInfo> packs = context.getPackageManager().getInstalledPackages(0);
            this.googlePlayInstalled = false;
            for (int i = 0; i < packs.size(); i++) {
                PackageInfo p = packs.get(i);
                if (!this.googlePlayInstalled && "com.android.vending".equals(p.packageName)) {
                    ErrorLogger.log(p.packageName + " -> " + p.applicationInfo.className);
                    if (p.applicationInfo.className != null && p.applicationInfo.className.startsWith("com.google.")) {
                        this.googlePlayInstalled = true;
                        ErrorLogger.log("Google Play in installed in this device!");
                    }
                }
            }

            //Get Push Channel
            if (bundle.containsKey("PushChannel")) {
                pushChannel = bundle.getString("PushChannel");
            } else {
                String pkg = this.context.getPackageName();
                int appChannel = this.context.getResources().getIdentifier("app_channel", "string", pkg);
                if (appChannel > 0) {
                    String appChannelString = this.context.getResources().getString(appChannel);
                    if (appChannelString != null) {
                        pushChannel = appChannelString;
                    }
                } else {
                    int appDomain = this.context.getResources().getIdentifier("app_domain", "string", pkg);
                    if (appDomain > 0) {
                        String appDomainString = this.context.getResources().getString(appDomain);
                        if (appDomainString != null) {
                            pushChannel = appDomainString;
                        }
                    }
                }
            }

            // Initialize Database Connection
            dbHelper = DbHelper.open(this.context, "com.cytedor.PushServiceDatabase");

            // Application status detector
            appStatusTracker = new AppUsageMonitor(this.context, getLocalStorage(),
                    new AppUsageMonitor.AppUsageListener() {
                        @Override
                        public void onAppForeground(String packageName) {
                            ErrorLogger.log("App Started : " + packageName);
                            int status = getLocalStorage().getInt(packageName, -1);
                            if (status != -1) {
                                runRewardAction(packageName, null, null, 3);
                            }
                        }
                    });
            appStatusTracker.start();

            // Remote Service
            this.resultExecutor = new HandlerTaskService();
            this.resultExecutor.init();
            this.workExecutor = new ThreadPoolTaskService();
            this.workExecutor.init();
            this.remoteClient = new HttpRequester("SDK 1.0", this.resultExecutor, this.workExecutor);
            this.remoteClient.init();
            this.remoteService = new TradeClient(this.remoteClient, this.apiUrlBase, bundle);

            // Auto Update
            if (!bundle.containsKey("ForceRemote")) {
                this.pollThread = new WebUpdater(this.context, this.remoteClient, this.pageUrlBase);
                this.pollThread.start();
            }

            this.pushManager = new PushService(this.context);

            // Service utilities
            ServiceUtils.init(context);

            return true;
        } else {
            ErrorLogger.warn("TradeService should not been started again!");
        }
        return this.context == app;
    }

    public final DbHelper.Table getPopupStore() {
        return this.dbHelper.getTable("Popups");
    }

    public final DbHelper.Table getDataStore() {
        return this.dbHelper.getTable("Data");
    }

    public final DbHelper.Table getAppStatusStore() {
        return this.dbHelper.getTable("AppStatus");
    }

    public final PushService getPushManager() {
        return this.pushManager;
    }

    public final HttpService getRemoteClient() {
        return this.remoteClient;
    }

    // Call back
    public final void registerPushCallback(IPushCallback callback) {
        this.pushManager.addHandler("*", callback);
    }

    private static String buildUserAgent() {
        StringBuilder ubuf = new StringBuilder();
        ubuf.append("android");
        ubuf.append(";VERSION/").append(Build.VERSION.RELEASE);
        ubuf.append(";MANUFACTURER/").append(Build.MANUFACTURER);
        ubuf.append(";MODEL/").append(Build.MODEL);
        ubuf.append(";BOARD/").append(Build.BOARD);
        ubuf.append(";BRAND/").append(Build.BRAND);
        ubuf.append(";DEVICE/").append(Build.DEVICE);
        ubuf.append(";HARDWARE/").append(Build.HARDWARE);
        ubuf.append(";PRODUCT/").append(Build.PRODUCT);
        return ubuf.toString();
    }

    public final JSONObject buildDeviceInfo() {
        JSONObject pro = new JSONObject();
        try {
            pro.put("sdk_version", "1.0");
            pro.put("app_id", context.getPackageName());
            pro.put("imsi", imsi);
            pro.put("imei", imei);
            pro.put("device_id", getDeviceId());
            pro.put("ua", buildUserAgent());
            pro.put("sc", computeHash(this.imsi));
            pro.put("screen", ServiceUtils.getScreen(context));
            pro.put("platform", "android");
            pro.put("platform_ver", Build.VERSION.RELEASE);
            pro.put("channel", channel);
            pro.put("serviceId", 5);
            pro.put("lang", Locale.getDefault().getLanguage());
            pro.put("lang_country", Locale.getDefault().getCountry());
            pro.put("phone_number", phoneNumber);
            pro.put("appId", appId);
            pro.put("appSecret", appSecret);
            pro.put("apiUrlBase", apiUrlBase);
            pro.put("billingUrlBase", billingUrlBase);

            pro.put("googlePlayInstalled", googlePlayInstalled);

            if (pendingBundle != null) {
                JSONObject extra = new JSONObject();
                for (String key : pendingBundle.keySet()) {
                    extra.put(key, pendingBundle.get(key));
                }
                pro.put("extra", extra);
            }
            // SSO
            String userId = getUserId();
            if (userId != null) {
                pro.put("user_id", userId);
            }

            // Keep the app secret out of the log
            JSONObject logged = new JSONObject(pro.toString());
            logged.remove("appSecret");
            ErrorLogger.log("Device Info: " + logged.toString(4));
        } catch (JSONException e) {
            ErrorLogger.log(e);
        }
        return pro;
    }

    private void connectSession() {
        if (connecting) {
            ErrorLogger.log("already connecting");
            return;
        } else if (this.sessionId != null) {
            ErrorLogger.log("already get session");
            return;
        }
        connecting = true;
        final TradeClient.Callback connectCallback = new TradeClient.Callback() {
            @Override
            public void onResult(JSONObject json) {
                connecting = false;
                if (json != null) {
                    Object sid = NotificationCompat.ChannelTransfer.getValue(json, "sid");
                    sessionId = sid != null ? String.valueOf(sid) : null;
                    ErrorLogger.log("Session:" + sessionId);
                    remoteService.sessionId = sessionId;
                    Integer gollar = NotificationCompat.ChannelTransfer.getInteger(json, "memberSubscriberInfo/gollar");
                    if (gollar != null) {
                        setGollar(gollar.intValue());
                    }
                }
            }
        };
        if (this.countryCode == null) {
            TradeClient.Callback callback = new TradeClient.Callback() {
                @Override
                public void onResult(JSONObject json) {
                    try {
                        if (json != null && json.getString("countryCode") != null) {
                            countryCode = json.getString("countryCode");
                            pageUrlBase = pageUrlTemplate.replace("{mcc}", countryCode == null ? "" : countryCode);
                            apiUrlBase = apiUrlTemplate.replace("{mcc}", countryCode == null ? "" : countryCode);
                            billingUrlBase = billingUrlTemplate.replace("{mcc}", countryCode == null ? "" : countryCode);
                            remoteService.baseUrl = apiUrlBase;
                        }
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                    remoteService.connect(buildDeviceInfo(), connectCallback);
                }
            };
            new LocationTask(this.remoteService, callback).start();
        } else {
            this.remoteService.connect(buildDeviceInfo(), connectCallback);
        }
    }

    private static int computeHash(String key) {
        if (key == null) {
            return 0;
        }

        final int seed = 0xaaaaaaaa;
        int hash = seed;
        int keyLen = key.length();
        char[] charArray = key.toCharArray();

        for (int i = 0; i < keyLen; i++) {
            hash ^= ((i & 1) == 0) ? ((hash << 7) ^ charArray[i] * (hash >> 3)) : (~((hash << 11) + (charArray[i] ^ (hash >> 5))));
        }

        return hash;
    }

    // The auth digest of the sso requests: MD5 of the joined fields, in hex
    private static String md5Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // Get Gollar balance
    public final int getGollar(boolean async) {
        if (this.remoteService == null) {
            ErrorLogger.error("Remote service has not been created!");
            return 0;
        }

        if (async) {
            connectSession();
            TradeClient.Callback callback = new TradeClient.Callback() {
                @Override
                public void onResult(JSONObject result) {
                    if (result != null) {
                        Integer gollar = NotificationCompat.ChannelTransfer.getInteger(result, "gollar");
                        if (gollar != null) {
                            setGollar(gollar.intValue());
                        }
                    }
                }
            };
            Runnable task = new BalanceTask(this.remoteService, callback);
            this.remoteService.whenSessionReady(task);
        }
        return this.gollarValue < 0 ? 0 : this.gollarValue;
    }

    final void setGollar(int gollar) {
        if (this.gollarValue != gollar) {
            this.gollarValue = gollar;
            // Notify the listener of the new balance
            triggerCallback(callback, true, null, null);
        }
    }

    // Callbacks
    public final void setCallback(ICallback callback) {
        this.callback = callback;
    }

    /* package */final void triggerCallback(final ICallback callback, final boolean success,
                                      final Bundle result, final Throwable exception) {
        if (callback != null) {
            handler.post(new Runnable() {
                public void run() {
                    ErrorLogger.log("Trigger Callback : " + success);
                    callback.onResult(success, result, exception);
                }
            });
        }
    }

    public final void finishPending(boolean reward) {
        finishPendingCallback(reward, null, null);
    }

    public final void finishPendingCallback(boolean success, Bundle payload, Throwable exception) {
        // Send message bundles
        if (this.pendingCallback != null) {
            triggerCallback(this.pendingCallback, success, payload, null);
            this.pendingCallback = null;
        }
    }

    public final String[] getInstalledPackageNames() {
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> apps = pm.getInstalledPackages(0);
        String[] names = new String[apps.size()];
        for (int i = 0; i < apps.size(); i++) {
            names[i] = apps.get(i).packageName;
        }
        return names;
    }

    public final void recordReward(String key) {
        ErrorLogger.log("recordReward : " + key + " -> 1");
        getLocalStorage().put(key, 1);
        // Save Reward
        remoteService.earn(key, 1, new TradeClient.Callback() {
            @Override
            public void onResult(JSONObject json) {
            }
        });
    }

    public final void startDownload(String title, String url, boolean allNetworks,
                                    boolean wifiOnly, String pushId) {
        Uri downloadUrl = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(downloadUrl);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, title + ".apk");
        request.setShowRunningNotification(true);
        request.setVisibleInDownloadsUi(true);
        if (wifiOnly) {
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
        }
        request.setTitle(title);
        long downloadId = downloadManager.enqueue(request);

        downloadIds.put(downloadId, pushId);
    }

    public final void runRewardAction(final String url, final String downloadUrl, String newsTitle,
                                      final int status) {
        switch (status) {
            case 1:
                try {
                    if (downloadUrl == null) {
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW)
                                .setData(Uri.parse("market://details?id=" + url));
                        goToMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(goToMarket);
                    } else {
                        final int notifyId = NotificationHelper.showNotification(
                                context, NotificationHelper.nextRequestId(), newsTitle, "",
                                android.R.drawable.ic_menu_save, null, null);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                NotificationManager notificationManager = (NotificationManager) context
                                        .getSystemService(Context.NOTIFICATION_SERVICE);
                                notificationManager.cancel(notifyId);
                            }
                        }, 3000);
                        startDownload(newsTitle, downloadUrl, true, false, null);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
                break;
            case 2:
                if (!(getLocalStorage().contains(url) && getLocalStorage().getInt(
                        url, -1) == 1)) {
                    return;
                }
                break;
            case 3:
                if (getLocalStorage().contains(url)
                        && getLocalStorage().getInt(url, -1) != 3) {
                    if (getLocalStorage().getInt(url, -1) == 1) {
                        runRewardAction(url, downloadUrl, newsTitle, 2);
                    }
                } else {
                    return;
                }
                break;
            default:
                return;
        }
        ErrorLogger.log("runRewardAction : " + url + " -> " + status);
        getLocalStorage().put(url, status);
        // Save Reward
        remoteService.earn(url, status, new TradeClient.Callback() {
            @Override
            public void onResult(JSONObject json) {
                ErrorLogger.log("fetchEarn : " + url + " -> " + status);
                // Update view
                if (status == 3) {
                    getGollar(true);
                }
            }
        });
    }

    @SuppressLint("SimpleDateFormat")
    private static String currentTimestamp() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return df.format(new Date());
    }

    public final void handleRequest(String path, final ICallback callback, Bundle parameters) {
        if (path == null) {
            return;
        }
        else if (path.startsWith("earn/")) {
            String referrer = path.substring("earn/".length());
            runRewardAction(referrer, null, null, 1);
            // To invoke the callback
            this.triggerCallback(callback, true, null, null);
            return;
        } else if (path.equals("sso/connect")) {
            String ua = buildUserAgent();
            String screen = ServiceUtils.getScreen(context);
            String timeStamp = currentTimestamp();
            String auth = md5Hex(ua + screen + appSecret + imei + timeStamp);
            JSONObject params = new JSONObject();
            try {
                params.put("appId", appId);
                params.put("imsi", imsi);
                params.put("imei", imei);
                params.put("ua", ua);
                params.put("screen", screen);
                params.put("auth", auth);
                params.put("timeStamp", timeStamp);
                params.put("sc", computeHash(this.imsi));
                params.put("lang", Locale.getDefault().getLanguage());

                ErrorLogger.log("SsoConnect Params : " + params.toString(4));
                new SsoConnectTask(this.remoteService, params, new SsoConnectCallback(this, callback)).start();
            } catch (JSONException e) {
                ErrorLogger.log(e);
                this.triggerCallback(callback, false, null, null);
                return;
            }
        } else if (path.equals("sso/register")) {
            if (parameters == null) {
                this.triggerCallback(callback, false, null, null);
                return;
            }
            String username = parameters.getString("username");
            String password = parameters.getString("password");
            if (username == null || password == null) {
                this.triggerCallback(callback, false, null, null);
            } else {
                String ua = buildUserAgent();
                String screen = ServiceUtils.getScreen(context);
                String timeStamp = currentTimestamp();
                String auth = md5Hex(ua + screen + appSecret + imei + username + password + timeStamp);
                JSONObject params = new JSONObject();
                try {
                    params.put("appId", appId);
                    params.put("imsi", imsi);
                    params.put("imei", imei);
                    params.put("ua", ua);
                    params.put("screen", screen);
                    params.put("username", username);
                    params.put("password", password);
                    params.put("auth", auth);
                    params.put("timeStamp", timeStamp);
                    params.put("sc", computeHash(imsi));
                    params.put("lang", Locale.getDefault().getLanguage());

                    // Keep the password out of the log
                    JSONObject logged = new JSONObject(params.toString());
                    logged.remove("password");
                    ErrorLogger.log("SsoRegister Params : " + logged.toString(4));
                    new SsoRegisterTask(this.remoteService, params, new SsoRegisterCallback(this, callback)).start();
                } catch (JSONException e) {
                    ErrorLogger.log(e);
                    this.triggerCallback(callback, false, null, null);
                }
            }
        } else if (path.equals("sso/login")) {
            if (parameters == null) {
                this.triggerCallback(callback, false, null, null);
                return;
            }
            String username = parameters.getString("username");
            String password = parameters.getString("password");
            if (username == null || password == null) {
                this.triggerCallback(callback, false, null, null);
            } else {
                String ua = buildUserAgent();
                String screen = ServiceUtils.getScreen(context);
                String timeStamp = currentTimestamp();
                String auth = md5Hex(ua + screen + appSecret + imei + username + password + timeStamp);
                JSONObject params = new JSONObject();
                try {
                    params.put("appId", appId);
                    params.put("imsi", imsi);
                    params.put("imei", imei);
                    params.put("ua", ua);
                    params.put("screen", screen);
                    params.put("username", username);
                    params.put("password", password);
                    params.put("auth", auth);
                    params.put("timeStamp", timeStamp);
                    params.put("sc", computeHash(imsi));
                    params.put("lang", Locale.getDefault().getLanguage());

                    // Keep the password out of the log
                    JSONObject logged = new JSONObject(params.toString());
                    logged.remove("password");
                    ErrorLogger.log("SsoLogin Params : " + logged.toString(4));
                    new SsoLoginTask(this.remoteService, params, new SsoLoginCallback(this, callback)).start();
                } catch (JSONException e) {
                    ErrorLogger.log(e);
                    this.triggerCallback(callback, false, null, null);
                }
            }
        } else if (path.equals("sso/check")) {
            if (parameters == null) {
                this.triggerCallback(callback, false, null, null);
                return;
            }
            String username = parameters.getString("username");
            if (username == null) {
                this.triggerCallback(callback, false, null, null);
            } else {
                String timeStamp = currentTimestamp();
                String auth = md5Hex(appSecret + username + timeStamp);
                JSONObject params = new JSONObject();
                try {
                    params.put("appId", appId);
                    params.put("username", username);
                    params.put("auth", auth);
                    params.put("timeStamp", timeStamp);
                    params.put("sc", computeHash(this.imsi));

                    ErrorLogger.log("SsoCheck Params : " + params.toString(4));
                    new SsoCheckTask(this.remoteService, params, new SsoCheckCallback(this, callback)).start();
                } catch (JSONException e) {
                    ErrorLogger.log(e);
                    this.triggerCallback(callback, false, null, null);
                }
            }
        } else if (path.startsWith("data/")) {
            try {
                String type = path.substring("data/".length());
                JSONObject data = new JSONObject();
                data.put("type", "custom_" + type);
                String dataString = parameters.getString("data");
                if (dataString != null) {
                    data.put("data", NotificationCompat.ChannelTransfer.parseJson(dataString));
                }
                data.put("at", System.currentTimeMillis());
                ErrorLogger.log("Record Custom Data " + getDataStore().insert(null, data) + ":" + data);
                if (callback != null) {
                    callback.onResult(true, null, null);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
                if (callback != null) {
                    callback.onResult(false, null, e);
                }
            }
            return;
        } else {
            if (pendingCallback != null) {
                this.triggerCallback(pendingCallback, false, null, null);
            }
            // Set callback
            pendingCallback = callback;

            connectSession();
            pendingBundle = parameters;

            Intent intent = new Intent(context, TradeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("LoadingTitle", loadingTitle);
            intent.putExtra("LoadingMessage", loadingMessage);
            if (path.indexOf("://") == -1) {
                // SPA path
                String url = pageUrlBase + "#/" + path;
                if (pollThread != null && pollThread.getIndexFile().exists()) {
                    url = "file:///" + pollThread.getIndexFile().getAbsolutePath() + "#/" + path;
                }
                if (parameters != null) {
                    url += url.lastIndexOf('?') == -1 ? '?' : '&';
                    url += buildQuery(parameters);
                }
                path = url;
            }
            intent.putExtra("Url", path);
            context.startActivity(intent);
            return;
        }
    }

    // Extensive interface
    public final boolean isInitialized() {
        return this.context != null;
    }

    public final void setActivity(Activity a) {
        this.activity = a;
    }

    public final BillingHelper getBillingHelper() {
        return this.billingHelper;
    }

    public final void consumePurchase(String sku, boolean consumeFirst, final ICallback callback) {
        final PurchaseTask task = new PurchaseTask(this, sku, consumeFirst, callback);

        if (this.billingHelper.isReady()) {
            task.run();
        } else {
            // Do Setup again
            this.billingHelper.startSetup(new BillingHelper.OnSetupFinishedListener() {
                @Override
                public void onSetupFinished(BillingResult result) {
                    ErrorLogger.log("Setup finished.");
                    if (!result.isSuccess()) {
                        callback.onResult(false, null, null);
                    } else {
                        task.run();
                    }
                }
            });
        }
    }

    public final void setWifiEnabled(boolean state) {
        this.wifiManager.setWifiEnabled(state);
    }

    public final LocalStorage getLocalStorage() {
        if (this.localStorage == null) {
            this.localStorage = new LocalStorage(this.context, "com.cytedor.TradeServiceStorage");
        }
        return localStorage;
    }

    public final void installApk(long downloadId) {
        // Get file URI
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor c = downloadManager.query(query);
        String localUri = null;
        if (c.moveToFirst() && c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
            localUri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
        }
        c.close();
        ErrorLogger.log("Install " + localUri);
        if (localUri == null) {
            return;
        }
        // Install apk
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.parse(localUri), "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    public static TradeServiceImpl getInstance() {
        return (TradeServiceImpl) TradeService.getInstance();
    }
}
