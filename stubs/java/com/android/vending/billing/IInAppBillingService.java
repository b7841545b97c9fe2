/*
 * Stand-in for Google Play's in-app billing service (the IInAppBillingService AIDL interface, API 3),
 * a plain in-process service with only the calls the shop makes.
 * Under Robolectric, bindService of the billing intent (package com.android.vending, no component)
 * connects with whatever binder the host binds (by default null): Stub.asInterface gives this
 * device's one stand-in service for any binder. No store app exists here, so its buy intents are
 * made with this process's Application (ActivityThread.currentApplication()).
 * It answers unpaid: getSkuDetails lists only the products a test added (addProduct); getBuyIntent
 * gives a buy intent (action "com.android.vending.billing.PURCHASE", extra "sku"; a new one each time, so
 * each carries its own SKU) whose screen the
 * host never shows: a purchase is bought only when a test calls own(sku), which gives the data the
 * screen returns with RESULT_OK (token "token:<sku>"); getPurchases lists only owned items;
 * consumePurchase consumes an owned one.
 */
package com.android.vending.billing;

import android.app.ActivityThread;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public interface IInAppBillingService {

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    class Stub implements IInAppBillingService {
        private static final Stub DEVICE = new Stub();
        private static final Map<String, String> products = new LinkedHashMap<String, String>();
        private static final Map<String, String> owned = new LinkedHashMap<String, String>();

        public static IInAppBillingService asInterface(IBinder obj) {
            return DEVICE;
        }

        /** Test-only: the store sells sku at price (as displayed) under title. */
        public static void addProduct(String sku, String price, String title) throws JSONException {
            products.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("price", price).put("title", title).toString());
        }

        /** Test-only: the user pays for sku, which is owned from now on; gives the buy screen's RESULT_OK data. */
        public static Intent own(String sku) throws JSONException {
            String purchase = new JSONObject().put("productId", sku).put("purchaseState", 0).put("purchaseToken", "token:" + sku).toString();
            owned.put(sku, purchase);
            return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase).putExtra("INAPP_DATA_SIGNATURE", "");
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<String>();
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                if (products.containsKey(sku)) details.add(products.get(sku));
            }
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", 0);
            answer.putStringArrayList("DETAILS_LIST", details);
            return answer;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", 0);
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(ActivityThread.currentApplication(), 0, screen, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            return answer;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", 0);
            answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(owned.keySet()));
            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(owned.values()));
            return answer;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            return purchaseToken.startsWith("token:") && owned.remove(purchaseToken.substring(6)) != null ? 0 : 8;
        }
    }
}
