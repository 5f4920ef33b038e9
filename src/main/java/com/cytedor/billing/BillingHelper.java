package com.cytedor.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.notification.compat.NotificationCompat;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;
import com.app.notify.ErrorLogger;

import java.util.List;

import org.json.JSONException;

// Google Play's in-app billing service, version 3; listeners answer on the main thread
public final class BillingHelper {
    public interface OnSetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, PurchaseInfo purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(PurchaseInfo purchase, BillingResult result);
    }

    public interface OnInventoryQueriedListener {
        void onInventoryQueried(BillingResult result, Inventory inventory);
    }

    // Response codes of the billing service, and of this helper (negative)
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_ERROR = 6;
    public static final int RESULT_REMOTE_EXCEPTION = -1001;
    public static final int RESULT_VERIFICATION_FAILED = -1003;
    public static final int RESULT_SEND_INTENT_FAILED = -1004;

    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE = "inapp";

    private final Context context;
    private final String publicKey;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private IInAppBillingService service = null;
    private boolean ready = false;
    private int purchaseRequestCode;
    private OnPurchaseFinishedListener purchaseListener = null;

    // Without a public key, purchase data are taken unchecked
    public BillingHelper(Context context, String base64PublicKey) {
        this.context = context;
        this.publicKey = base64PublicKey;
    }

    public boolean isReady() {
        return ready;
    }

    public void startSetup(final OnSetupFinishedListener listener) {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        List<?> services = context.getPackageManager().queryIntentServices(intent, 0);
        if (services == null || services.isEmpty()) {
            listener.onSetupFinished(new BillingResult(RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
            return;
        }
        context.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IInAppBillingService.Stub.asInterface(binder);
                BillingResult result;
                try {
                    int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE);
                    result = new BillingResult(response, response == RESULT_OK ? "Setup successful." : "Billing v3 is not supported.");
                } catch (RemoteException e) {
                    result = new BillingResult(RESULT_REMOTE_EXCEPTION, "RemoteException while setting up billing.");
                }
                ready = result.isSuccess();
                listener.onSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
                ready = false;
            }
        }, Context.BIND_AUTO_CREATE);
    }

    // Starts the purchase screen; its result comes back through handleActivityResult
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnPurchaseFinishedListener listener) {
        try {
            Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE, "");
            int response = responseOf(buy);
            if (response != RESULT_OK) {
                listener.onPurchaseFinished(new BillingResult(response, "Unable to buy item."), null);
                return;
            }
            PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
            purchaseRequestCode = requestCode;
            purchaseListener = listener;
            activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (RemoteException | IntentSender.SendIntentException e) {
            ErrorLogger.log(e);
            purchaseListener = null;
            listener.onPurchaseFinished(new BillingResult(RESULT_SEND_INTENT_FAILED, "Failed to send intent."), null);
        }
    }

    // The app forwards its activity's results here; true when the result was the purchase's
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != purchaseRequestCode || purchaseListener == null) {
            return false;
        }
        OnPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        int response = data == null ? RESULT_ERROR : responseOf(data.getExtras());
        if (resultCode != Activity.RESULT_OK || response != RESULT_OK) {
            int failure = resultCode == Activity.RESULT_CANCELED && response == RESULT_OK ? RESULT_USER_CANCELED : response;
            listener.onPurchaseFinished(new BillingResult(failure, "Purchase failed."), null);
            return true;
        }
        PurchaseInfo purchase = purchaseOf(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
        if (purchase == null) {
            listener.onPurchaseFinished(new BillingResult(RESULT_VERIFICATION_FAILED, "Purchase signature verification failed."), null);
        } else {
            listener.onPurchaseFinished(new BillingResult(RESULT_OK, "Success"), purchase);
        }
        return true;
    }

    public void consumeAsync(final PurchaseInfo purchase, final OnConsumeFinishedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                BillingResult result;
                try {
                    int response = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.token);
                    result = new BillingResult(response, response == RESULT_OK ? "Successful consume of sku " + purchase.sku : "Error consuming sku " + purchase.sku);
                } catch (RemoteException e) {
                    result = new BillingResult(RESULT_REMOTE_EXCEPTION, "RemoteException while consuming.");
                }
                final BillingResult finalResult = result;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }).start();
    }

    // The owned items; sku details are not queried, as nothing reads them
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws BillingException {
        Inventory inventory = new Inventory();
        String continuationToken = null;
        try {
            do {
                Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE, continuationToken);
                int response = responseOf(owned);
                if (response != RESULT_OK) {
                    throw new BillingException(new BillingResult(response, "Error refreshing inventory."));
                }
                List<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                List<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                for (int i = 0; i < data.size(); i++) {
                    PurchaseInfo purchase = purchaseOf(data.get(i), signatures.get(i));
                    if (purchase != null) {
                        inventory.add(purchase);
                    }
                }
                continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
            } while (!TextUtils.isEmpty(continuationToken));
        } catch (RemoteException e) {
            throw new BillingException(new BillingResult(RESULT_REMOTE_EXCEPTION, "RemoteException while refreshing inventory."));
        }
        return inventory;
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final OnInventoryQueriedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                BillingResult result = new BillingResult(RESULT_OK, "Inventory refresh successful.");
                Inventory inventory = null;
                try {
                    inventory = queryInventory(querySkuDetails, moreSkus);
                } catch (BillingException e) {
                    result = e.getResult();
                }
                final BillingResult finalResult = result;
                final Inventory finalInventory = inventory;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onInventoryQueried(finalResult, finalInventory);
                    }
                });
            }
        }).start();
    }

    private static int responseOf(Bundle bundle) {
        Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
        return code instanceof Number ? ((Number) code).intValue() : RESULT_OK;
    }

    // The purchase, or null when its signature does not match the key
    private PurchaseInfo purchaseOf(String data, String signature) {
        if (!NotificationCompat.ChannelTransfer.verifyPurchase(publicKey, data, signature)) {
            ErrorLogger.warn("Purchase signature verification failed: " + data);
            return null;
        }
        try {
            return new PurchaseInfo(data);
        } catch (JSONException e) {
            ErrorLogger.log(e);
            return null;
        }
    }
}
