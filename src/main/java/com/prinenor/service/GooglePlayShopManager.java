/*
 * Implements IInAppShop over the Play Store's in-app billing service, API version 3. onCreate
 * binds the service, and the connection callback fills mService later, on its own schedule.
 * addItem registers id-to-SKU pairs and consumable flags that every other call depends on.
 * fetchInAppsInfos queries product details on a worker thread. buyItem starts the purchase flow,
 * and processPurchaseResult maps a returned productId back to its id, consuming consumables before
 * reporting them. restoreItems replays owned purchases through the same path.
 */
package com.prinenor.service;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.android.vending.billing.IInAppBillingService;
import com.prinenor.engine.BulkyEngineActivity;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayShopManager implements IInAppShop {

    /**
     * Null until onServiceConnected runs after binding, and reset to null on disconnect; every
     * billing call dereferences it, so billing only works while connected.
     */
    private IInAppBillingService mService;
    private String packageName;
    /**
     * Holds the last getSkuDetails reply; it is written from the worker thread started in
     * fetchInAppsInfos.
     */
    Bundle skuDetails;

    /**
     * bindService returns before this connection is called back, so mService can still be null
     * right after onCreate.
     */
    private ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    // definitions of the consumable items
    private SparseArray<String> items = new SparseArray<String>();
    /**
     * SparseBooleanArray.get returns false for an id that was never registered, so an unknown id
     * counts as non-consumable.
     */
    private SparseBooleanArray isConsumable = new SparseBooleanArray();

    public SparseArray<String> getItems() { return items; }

    /**
     * Linear reverse lookup over SparseArray's ascending keys; the first matching key wins.
     * Example: with {3:"gold", 7:"gem"}, getKey("gem") gives 7 and getKey("x") gives -1. A null
     * value never matches.
     */
    public int getKey(String value) {
        int r = -1;
        for (int i = 0; i < items.size(); i++) {
            if (items.valueAt(i) != null) {
                if (items.valueAt(i).equals(value)) {
                    r = items.keyAt(i);
                    break;
                }
            }
        }
        return r;
    }

    @Override
    public String getStoreName() {
        return "GOOGLE_PLAY";
    }

    @Override
    public void onCreate(Activity activity) {
        // The explicit package pins the intent to the Play Store's billing service;
        // BIND_AUTO_CREATE starts that service if it is not already running.
        activity.bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), mServiceConn, Context.BIND_AUTO_CREATE);
        packageName = activity.getPackageName();
    }

    @Override
    public void onStart(Activity activity) {

    }

    @Override
    public void onResume(Activity activity) {

    }

    @Override
    public void onPause(Activity activity) {

    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    @Override
    public boolean handleActivityResult(Activity activity, int requestCode,
            int resultCode, Intent data) {
        return false;
    }

    @Override
    public void onDestroy(Activity activity) {
        // Releases the binding made in onCreate; it should be called on the same activity that did
        // the binding.
        if (mServiceConn != null) { activity.unbindService(mServiceConn); }
    }

    @Override
    public void addItem(int itemID, String name, boolean isConsumable) {
        if (items == null) {        	
        	items = new SparseArray<String>();
        }
        // Registering an existing id again overwrites both its SKU name and its consumable flag.
        items.put(itemID, name);        
        if (this.isConsumable == null) {
        	this.isConsumable = new SparseBooleanArray();
        }
        this.isConsumable.put(itemID, isConsumable);
    }

    @Override
    public void fetchInAppsInfos(final IInAppCallback activity) {
        // SKUs are listed in ascending id order, and ids whose name is null are left out.
        ArrayList<String> skuList = new ArrayList<String> ();
        for (int i =0; i<items.size(); i++){
            int key = items.keyAt(i);
            String itemName = items.get(key);
            if (itemName != null) { skuList.add(itemName); }
        }
        final Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

        // getSkuDetails is a blocking remote call, so it runs on a new thread; the callback is
        // therefore invoked on that worker thread.
        new Thread(new Runnable() {
            public void run() {
            // Do network action in this function
                try {
                    // Any exception, including a null mService or malformed JSON, is printed and
                    // swallowed, and the callback never fires.
                    skuDetails = mService.getSkuDetails(3, packageName, "inapp", querySkus);
                    int response = skuDetails.getInt("RESPONSE_CODE");
                    // RESPONSE_CODE 0 means success; any other code returns without calling the
                    // callback.
                    if (response == 0) {
                        ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                        ArrayList<String> bulkyServicesInfos = new ArrayList<String>();
                        // Each product adds five strings: id, productId, display price, a float
                        // value and title. Example: "gem" registered as 7 at "$0.99" titled "Gems"
                        // gives "7", "gem", "$0.99", "0.0", "Gems". An unregistered product gets
                        // id "-1".
                        for (String thisResponse : responseList) {
                            JSONObject object = new JSONObject(thisResponse);
                            String productId = object.getString("productId");
                            bulkyServicesInfos.add(Integer.toString(getKey(productId)));
                            bulkyServicesInfos.add(productId);
                            String displayedPrice = object.getString("price");
                            bulkyServicesInfos.add(displayedPrice);
                            String displayedPriceFloat = "price:\\s.*?([\\d\\s\\.]+)\\s\\w+";
                            Pattern p = Pattern.compile(displayedPriceFloat);
                            Matcher m = p.matcher(displayedPrice);
                            m.find();
                            bulkyServicesInfos.add(Float.toString(0.0f));
                            bulkyServicesInfos.add(object.getString("title"));
                        }
                        activity.onInAppItemInfoRetrieved (bulkyServicesInfos.toArray());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Runs synchronously on the caller's thread. Each owned purchase is wrapped in an Intent with
     * the same extras a buy result carries, so it goes through processPurchaseResult, and
     * consumables are consumed there. A non-zero response ends quietly.
     */
    public void restoreItems(final IInAppCallback activity, String continueToken){
        try {
            Bundle ownedItems = mService.getPurchases(3, packageName, "inapp", continueToken);
            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response == 0) {
                ArrayList<String> ownedSkus =
                        ownedItems.getStringArrayList(
                                "INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String>  purchaseDataList =
                        ownedItems.getStringArrayList(
                                "INAPP_PURCHASE_DATA_LIST");
                ArrayList<String>  signatureList =
                        ownedItems.getStringArrayList(
                                "INAPP_DATA_SIGNATURE");
                String continuationToken =
                        ownedItems.getString(
                                "INAPP_CONTINUATION_TOKEN");

                // The purchase, signature and SKU lists are parallel and indexed together, with
                // the purchase list setting the count.
                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    String purchaseData = purchaseDataList.get(i);
                    String signature = signatureList == null ? null : signatureList.get(i);
                    String sku = ownedSkus.get(i);
                    
                    Intent dataIntent = new Intent();
                    dataIntent.putExtra("INAPP_PURCHASE_DATA", purchaseData);
                    dataIntent.putExtra("INAPP_DATA_SIGNATURE", signature);
                    processPurchaseResult(dataIntent, activity);
                }

                // if continuationToken != null, call getPurchases again
                // and pass in the token to retrieve more items
                if (continuationToken != null) {
                    // Each further page is fetched by a recursive call with the returned token, so
                    // the recursion depth grows by one per page.
                    restoreItems(activity, continuationToken);                    
                }
                return;
            }
        }
        catch (RemoteException e) { e.printStackTrace(); }
    }
    @Override
    public void restoreItems(final IInAppCallback activity) {
    	// A null token asks for the first page of owned items.
    	restoreItems(activity, null);
    }
    
    @Override
    public void buyItem(Activity activity, int itemId, int quantity) {
    	String itemName = items.get(itemId);
        try {
            // Uses API version 3 and type "inapp"; the developer payload argument is null.
            Bundle buyIntentBundle = mService.getBuyIntent(3, packageName, itemName, "inapp", null);
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // The purchase result comes back to the activity's onActivityResult under
            // BulkyEngineActivity.REQUEST_BUY_ITEM.
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), BulkyEngineActivity.REQUEST_BUY_ITEM, new Intent(), 0, 0, 0);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void processPurchaseResult(Intent data, final IInAppCallback activity) {
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        data.getStringExtra("INAPP_DATA_SIGNATURE");
        try {
            // The purchase JSON must contain both productId and purchaseToken; a missing field
            // raises a JSONException, which is printed and ends the method.
            JSONObject jo = new JSONObject(purchaseData);
            final String sku = jo.getString("productId");
            final String token = jo.getString("purchaseToken");
            final int itemId = getKey(sku);
            // A SKU that was never registered maps to -1 and is dropped without any callback.
            if (itemId != -1) {
                // Consumables are consumed on a worker thread and reported only when
                // consumePurchase returns 0, so a failed consume leaves the item owned and
                // unreported. Non-consumables are reported at once on the caller's thread.
                if(isConsumable.get(itemId)) {
                    new Thread(new Runnable() {
                    public void run() {
                    // Do network action in this function
                        try {
                            int response = mService.consumePurchase(3, packageName, token);
                            if (response == 0) {
                            	activity.onInAppItemPurchased(itemId);
                            }
                        }
                        catch (RemoteException e) { e.printStackTrace(); }
                    }
                    }).start();
                } else {
                    activity.onInAppItemPurchased(itemId);
                }
            }
        } catch (JSONException e) { e.printStackTrace(); }
    }
}
