/*
 * Stand-in for Google Play's in-app billing service (version 3) and its purchase screen, for the
 * tests and the example. It answers unpaid: nothing is for sale and nothing is owned, until a
 * test's own call sells an item (sell) or gives the user an owned one (own). install() makes it
 * the device's Play Store under Robolectric; without it no billing service resolves.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;

public final class PlayBilling extends IInAppBillingService.Stub {
    private static final int OK = 0, UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4, ERROR = 6, OWNED = 7, NOT_OWNED = 8;

    private final Set<String> forSale = new HashSet<>();
    private final Map<String, String> owned = new LinkedHashMap<>(); // sku -> purchase data
    private final List<String> consumed = new ArrayList<>();
    private Application app;
    private int orders = 0;

    public void install(Application app) {
        this.app = app;
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), this);
    }

    public synchronized void sell(String sku) {
        forSale.add(sku);
    }

    public synchronized void own(String sku) throws JSONException {
        owned.put(sku, purchaseData(sku));
    }

    public synchronized boolean owns(String sku) {
        return owned.containsKey(sku);
    }

    public synchronized List<String> consumed() {
        return new ArrayList<>(consumed);
    }

    // The user pays on the purchase screen that the activity started last: the item becomes
    // owned and the screen's result goes back to the activity. False when no screen is open.
    public boolean pay(Activity activity) {
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        if (request == null) {
            return false;
        }
        Intent result = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
        synchronized (this) {
            owned.put(result.getStringExtra("sku"), result.getStringExtra("INAPP_PURCHASE_DATA"));
        }
        shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, result);
        return true;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only the "inapp" type is answered OK here; Play's service also answers OK for "subs"
        // where subscriptions are supported.
        return apiVersion >= 3 && "inapp".equals(type) ? OK : UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        int code = owned.containsKey(sku) ? OWNED : forSale.contains(sku) ? OK : ITEM_UNAVAILABLE;
        answer.putInt("RESPONSE_CODE", code);
        if (code == OK) {
            try {
                // The purchase data's developerPayload is always empty and its signature an empty
                // string, whereas Play returns the payload passed to getBuyIntent and signs the
                // data with the app's key.
                Intent screenResult = new Intent().putExtra("sku", sku).putExtra("RESPONSE_CODE", OK)
                        .putExtra("INAPP_PURCHASE_DATA", purchaseData(sku)).putExtra("INAPP_DATA_SIGNATURE", "");
                answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, orders, screenResult, PendingIntent.FLAG_IMMUTABLE));
            } catch (JSONException e) {
                answer.putInt("RESPONSE_CODE", ERROR);
            }
        }
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(owned.keySet()));
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(owned.values()));
        ArrayList<String> signatures = new ArrayList<>();
        for (int i = 0; i < owned.size(); i++) {
            signatures.add("");
        }
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, String> item : owned.entrySet()) {
            if (item.getValue().contains("\"purchaseToken\":\"" + purchaseToken + "\"")) {
                owned.remove(item.getKey());
                consumed.add(item.getKey());
                return OK;
            }
        }
        return NOT_OWNED;
    }

    private String purchaseData(String sku) throws JSONException {
        orders++;
        return new JSONObject().put("orderId", "order." + orders).put("packageName", app.getPackageName())
                .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", "").put("purchaseToken", "token." + sku + "." + orders).toString();
    }
}
