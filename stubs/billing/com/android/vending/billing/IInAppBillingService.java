/*
 * Stand-in for the AIDL interface of Google Play's in-app billing service (version 3), which an
 * app compiles in from the .aidl file. Written here with the calls the SDK makes. Only an
 * in-process service (the Play billing stand-in in stubs/server) is reached through it: a binder
 * of another process, which would need the AIDL's generated proxy, is not supported.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    // RESPONSE_CODE, and BUY_INTENT: the PendingIntent of the purchase screen
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) throws RemoteException;

    // RESPONSE_CODE, INAPP_PURCHASE_ITEM_LIST, INAPP_PURCHASE_DATA_LIST,
    // INAPP_DATA_SIGNATURE_LIST and INAPP_CONTINUATION_TOKEN
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A binder with no local interface gives null here, where the AIDL-generated asInterface
         * wraps it in a proxy; this Stub also has no onTransact to unpack calls.
         */
        public static IInAppBillingService asInterface(IBinder binder) {
            return binder == null ? null : (IInAppBillingService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
