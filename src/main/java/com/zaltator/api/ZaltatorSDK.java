package com.zaltator.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.zaltator.Utils;
import com.zaltator.components.AttributionWorker;
import com.zaltator.components.DynamicBroadcastReceiver;
import com.zaltator.components.ZaltatorActivity;
import com.zaltator.managers.AsyncCallbacksHelper;
import com.zaltator.managers.ConfigurationManager;
import com.zaltator.managers.Logger;
import com.zaltator.managers.MixpanelManager;
import com.zaltator.managers.ZaltatorDynamicLibraryManager;
import com.zaltator.managers.ZaltatorManager;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the static entry point for the host game. Per-game state is held by ZaltatorManager, not
 * here.
 */
public class ZaltatorSDK {

    public static final int SDK_VERSION_CODE = 2001;

    /**
     * 62490 + 1 = 62491, the default named in setZaltatorRequestCode. It is not final because
     * setZaltatorRequestCode can replace it. Every launch and handleActivityResult read the current
     * value, so a change made while a flow is open makes its result return false.
     */
    private static int RC_ZALTATOR_ACTIVITY = 62490 + 1;                     // base of request code
    /**
     * This holds the receiver registered in onResume so that onPause unregisters the same
     * instance. Each onResume replaces it with a new one.
     */
    private static DynamicBroadcastReceiver sDynamicBroadcastReceiver;

    private static final String DEEP_LINK_SCHEME_PREFIX = "tz";
    private static final String DEEP_LINK_HOST_SUFFIX = ".zaltator.com";
    private static final String DEEP_LINK_OPERATION_INVITE = "invite";


    public enum StoreFailureReasons {

        USER_CANCELED(1),
        ERROR(2),
        SIGNATURE_VERIFICATION(3);

        private int value;

        StoreFailureReasons(int value) {
            this.value = value;
        }
    }

    /**
     * This result code indicates that the Zaltator library is not available for the user at the moment
     */
    public static final int RESULT_CODE_UNAVAILABLE = 10;

    /**
     * This result code indicates that as a result of the Zaltator flow it is requested that the host application starts its Native Store purchase flow.
     * The SKU id is passed back as an extra in the Intent, using the 'com.zaltator.intent.EXTRAS.SKU' key.
     * Example:
     * "if (resultCode == ZaltatorSDK.RESULT_CODE_START_NATIVE_STORE) {
     *    String skuIdToPurchase = data.getStringExtra("com.zaltator.intent.EXTRAS.SKU");
     * }"
     */
    public static final int RESULT_CODE_START_NATIVE_STORE = 11;

    /**
     * This result code indicates that as a result of the Zaltator flow it is requested that the host application's shop flow is started.
     */
    public static final int RESULT_CODE_GO_TO_GAME_SHOP = 12;


    /**
     * Represents the reference game activity's lifecycle callback method - "onCreate()".
     * Notifies the Zaltator SDK of the beginning of the game's lifecycle.
     * This method must be called before any ZaltatorSDK method will work as request.
     *
     * @param gameActivity
     */
    public static void onCreate(Activity gameActivity, ZaltatorListener listener){
        Logger.i(ZaltatorSDK.class.getSimpleName(), "onCreate");
        // The game activity and the listener are handed to the manager before the deep link is
        // handled.
        ZaltatorManager.getInstance().onGameActivityCreate(gameActivity);
        ZaltatorManager.getInstance().setListener(gameActivity, listener);

        // automatically apply deep-link if available
        Intent incomingIntent = gameActivity.getIntent();
        // A launch intent without data is ignored inside handleDeepLinkIfNeeded.
        handleDeepLinkIfNeeded(gameActivity, incomingIntent);

        // automatically remove all Zaltator notifications upon creation
        Utils.removeBarNotifications(gameActivity);
    }

    /**
     * Represents the reference game activity's lifecycle callback method - "onNewIntent(Intent)".
     * Notifies the Zaltator SDK when a new Intent has arrived.
     * This method is used specifically for deep-linking.
     *
     * @param intent
     */
    public static void onNewIntent(Context context, Intent intent) {
        // Deep links delivered to an already running activity get the same handling as those seen
        // in onCreate.
        handleDeepLinkIfNeeded(context, intent);
    }

    /**
     * Represents the reference game activity's lifecycle callback method - "onResume()".
     * Notifies the Zaltator SDK of the resuming of the game's lifecycle.
     *
     * @param gameActivity
     */
    public static void onResume(Context gameActivity) {
        // Failures during registration or sync start are logged, not thrown into the game's
        // onResume.
        try {
        Logger.i(ZaltatorSDK.class.getSimpleName(), "onResume");
        sDynamicBroadcastReceiver = new DynamicBroadcastReceiver();
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(gameActivity.getApplicationContext());
        localBroadcastManager.registerReceiver(sDynamicBroadcastReceiver, DynamicBroadcastReceiver.getIntentFilter());

        // Periodic syncing runs only between onResume and onPause.
        ZaltatorManager.getInstance().startPeriodicSyncing();
        } catch (Exception e) {
            Logger.e(ZaltatorSDK.class.getSimpleName(), "exception in onResume", e);
        }
    }

    /**
     * Represents the reference game activity's lifecycle callback method - "onPause()".
     * Notifies the Zaltator SDK of the pausing of the game's lifecycle.
     *
     * @param gameActivity
     */
    public static void onPause(Context gameActivity) {
        Logger.i(ZaltatorSDK.class.getSimpleName(), "onPause");
        // Syncing is stopped before the receiver registered in onResume is removed.
        ZaltatorManager.getInstance().stopPeriodicSyncing();
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(gameActivity.getApplicationContext());
        localBroadcastManager.unregisterReceiver(sDynamicBroadcastReceiver);
    }

    /**
     * Must be called externally from {@link Activity#onActivityResult(int, int, Intent)}
     * in order for the Zaltator flow to be able to resolve and report the result back to the host app.
     *
     * @param requestCode
     * @param resultCode
     * @param data
     *
     * @return true if this result is in fact a Zaltator request - calling activity must check the return type before
     *              handling the result by itself
     */
    public static boolean handleActivityResult(final Context context, int requestCode, final int resultCode, final Intent data) {
        try {
            // For a foreign request code the result is only tracked. The method returns false so
            // the caller handles it itself.
            if (requestCode != RC_ZALTATOR_ACTIVITY) {
                Logger.v(ZaltatorSDK.class.getSimpleName(), "handleActivityResult started with non-ZALTATOR request code");

                try {
                    JSONObject jsonParams = new JSONObject();

                    jsonParams.put("packageName", context.getPackageName());
                    jsonParams.put("activityName", context.getClass().getName());
                    jsonParams.put("requestCode", requestCode);
                    jsonParams.put("resultCode", resultCode);

                    if(data != null) {
                        Bundle extras = data.getExtras();
                        if (extras != null) {
                            Set<String> keys = extras.keySet();
                            // Each extra is stored by its toString(). A null value is stored as ""
                            // so the key still appears in the event.
                            for (String key : keys) {
                                Object object = extras.get(key);
                                if(object != null) {
                                    jsonParams.put(key, object.toString());
                                } else {
                                    jsonParams.put(key, "");
                                }
                            }
                        }
                    }

                    // A tracking failure is caught locally, so the method still returns false.
                    ZaltatorSDK.track(context, "handleActivityResult", jsonParams);
                } catch (Exception e) {
                    Logger.e(ZaltatorSDK.class.getSimpleName(), "Could not create HANDLE_ACTIVITY_RESULT event parameters", e);
                }

                return false;
            }

            Logger.i(ZaltatorSDK.class.getSimpleName(), String.format("handleActivityResult started with ZALTATOR request code. resultCode: %d", resultCode));
            // The no-argument Handler binds to the calling thread's Looper. Posting runs the
            // listener after onActivityResult has returned.
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The listener is read when the runnable runs, not when it is posted. If none
                    // is set, the result is dropped.
                    ZaltatorListener listener = ZaltatorManager.getInstance().getListener();
                    if (listener != null) {
                        if (resultCode == RESULT_CODE_UNAVAILABLE) {
                            listener.onZaltatorClosed(context, ZaltatorListener.ZaltatorExitCodes.UNAVAILABLE, null);
                        } else if (resultCode == RESULT_CODE_START_NATIVE_STORE) {
                            // The SKU is read from the same extra key that the launch intents fill
                            // in.
                            String sku = data.getStringExtra("com.zaltator.intent.EXTRAS.SKU");
                            listener.onZaltatorClosed(context, ZaltatorListener.ZaltatorExitCodes.START_NATIVE_STORE, sku);
                        } else if (resultCode == RESULT_CODE_GO_TO_GAME_SHOP) {
                            listener.onZaltatorClosed(context, ZaltatorListener.ZaltatorExitCodes.GO_TO_GAME_SHOP, null);
                        } else {
                            listener.onZaltatorClosed(context, ZaltatorListener.ZaltatorExitCodes.OK, null);
                        }
                    }
                }
            });
        } catch (Exception e) {
            Logger.e(ZaltatorSDK.class.getSimpleName(), "exception while handling activity result", e, Integer.toString(requestCode));
        }

        // True is returned whenever the request code matched, even if posting the callback threw.
        return true;
    }

    /**
     * Represents the reference game activity's lifecycle callback method - "onDestroy()".
     *
     * @param context
     */
    public static void onDestroy(Context context) {
        Logger.i(ZaltatorSDK.class.getSimpleName(), "onDestroy started");
        // Pending analytics events are flushed because the host activity is ending.
        MixpanelManager.getInstance(context).flushAll();
    }

    /**
     * If set to 'true', makes the Zaltator library log its traces.
     *
     * @param enableLog
     */
    public static void setLogEnabled(boolean enableLog) {
        Logger.setLogEnabled(enableLog);
    }

    /**
     * Starts the A2B flow. If 'buyRequest' is true the menu flow is started, otherwise the ask-to-buy flow.
     *
     * @param activity
     * @param skuId
     * @param buyRequest - true to start the menu flow
     */
    public static void startPurchase(Activity activity, String skuId, boolean buyRequest) {
        Logger.v(ZaltatorSDK.class.getSimpleName(), "startPurchase started");

        // In the menu flow, a missing configuration falls back to START_NATIVE_STORE with the SKU
        // so the game can still sell it. The ask-to-buy branch reports UNAVAILABLE with no SKU
        // instead.
        if (buyRequest) {
            try {
                Intent zaltatorIntent = new Intent(activity, ZaltatorActivity.class);
                zaltatorIntent.setAction(Intent.ACTION_VIEW);
                // ConfigNotFoundException is thrown when no configuration exists. JSONException is
                // thrown when the key is absent from it.
                String path = ConfigurationManager.getInstance().getConfig(activity).getString(ConfigurationManager.Keys.RELATIVE_PATH_MENU.toString());
                zaltatorIntent.setData(Uri.parse(path));
                zaltatorIntent.putExtra("com.zaltator.intent.EXTRAS.SKU", skuId);
                zaltatorIntent.putExtra("com.zaltator.intent.EXTRAS.STORE_FALLBACK", true);
                activity.startActivityForResult(zaltatorIntent, RC_ZALTATOR_ACTIVITY);

                // The click event is sent only after startActivityForResult returned without
                // throwing.
                MixpanelManager.getInstance(activity).sendHostClickEvent(MixpanelManager.Button.Ask2BuyMenu);
            } catch (JSONException e) {
                Logger.w(ZaltatorSDK.class.getSimpleName(), "missing configuration key - unable to start menu flow");
                ZaltatorManager.getInstance().getListener().onZaltatorClosed(activity, ZaltatorListener.ZaltatorExitCodes.START_NATIVE_STORE, skuId);
            } catch (ConfigurationManager.ConfigNotFoundException e) {
                Logger.w(ZaltatorSDK.class.getSimpleName(), "missing configuration - unable to start menu flow");
                ZaltatorManager.getInstance().getListener().onZaltatorClosed(activity, ZaltatorListener.ZaltatorExitCodes.START_NATIVE_STORE, skuId);
            }
        } else {
            try {
                Intent zaltatorIntent = new Intent(activity, ZaltatorActivity.class);
                zaltatorIntent.setAction(Intent.ACTION_VIEW);
                String path = ConfigurationManager.getInstance().getConfig(activity).getString(ConfigurationManager.Keys.RELATIVE_PATH_ASK_TO_BUY.toString());
                zaltatorIntent.setData(Uri.parse(path));
                zaltatorIntent.putExtra("com.zaltator.intent.EXTRAS.SKU", skuId);
                activity.startActivityForResult(zaltatorIntent, RC_ZALTATOR_ACTIVITY);

                MixpanelManager.getInstance(activity).sendHostClickEvent(MixpanelManager.Button.Ask2Buy);
            } catch (JSONException e) {
                Logger.w(ZaltatorSDK.class.getSimpleName(), "missing configuration key - unable to start purchase flow");
                ZaltatorManager.getInstance().getListener().onZaltatorClosed(activity, ZaltatorListener.ZaltatorExitCodes.UNAVAILABLE, null);
            } catch (ConfigurationManager.ConfigNotFoundException e) {
                Logger.w(ZaltatorSDK.class.getSimpleName(), "missing configuration - unable to start purchase flow");
                ZaltatorManager.getInstance().getListener().onZaltatorClosed(activity, ZaltatorListener.ZaltatorExitCodes.UNAVAILABLE, null);
            }
        }
    }

    /**
     * Starts the Zaltator flow carried by the notification's extras.
     * @param activity
     * @param notificationExtras
     */
    public static void showNotification(Activity activity, Bundle notificationExtras) {
        Logger.v(ZaltatorSDK.class.getSimpleName(), "showNotification started");
        // The extras must hold a full Intent under this key. The result comes back through
        // handleActivityResult like the other flows.
        Intent zaltatorIntent = (Intent) notificationExtras.get("com.zaltator.intent.EXTRAS.INTENT");
        activity.startActivityForResult(zaltatorIntent, RC_ZALTATOR_ACTIVITY);
    }

    /**
     * This starts the Zaltator center activity.
     *
     * @param activity
     */
    public static void startZaltatorCenter(Activity activity) {
        Logger.v(ZaltatorSDK.class.getSimpleName(), "startZaltatorCenter started");

        try {
            Intent zaltatorIntent = new Intent(activity, ZaltatorActivity.class);
            zaltatorIntent.setAction(Intent.ACTION_VIEW);
            String path = ConfigurationManager.getInstance().getConfig(activity).getString(ConfigurationManager.Keys.RELATIVE_PATH_CENTER.toString());
            zaltatorIntent.setData(Uri.parse(path));
            activity.startActivityForResult(zaltatorIntent, RC_ZALTATOR_ACTIVITY);

            MixpanelManager.getInstance(activity).sendHostClickEvent(MixpanelManager.Button.Center);
        } catch (JSONException e) {
            Logger.w(ZaltatorSDK.class.getSimpleName(), "missing configuration key - unable to start Zaltator center");
            ZaltatorManager.getInstance().getListener().onZaltatorClosed(activity, ZaltatorListener.ZaltatorExitCodes.UNAVAILABLE, null);
        } catch (ConfigurationManager.ConfigNotFoundException e) {
            Logger.w(ZaltatorSDK.class.getSimpleName(), "missing configuration - unable to start Zaltator center");
            ZaltatorManager.getInstance().getListener().onZaltatorClosed(activity, ZaltatorListener.ZaltatorExitCodes.UNAVAILABLE, null);
        }
    }

    /**
     * The game can use this method to provide the Zaltator SDK with additional data to be used as the SKU's developerPayload.
     *
     * @param callbackId - the ID returned in the callback
     * @param developerPayload - developer payload String
     */
    public static void setDeveloperPayload(String callbackId, String developerPayload) {
        Logger.v(ZaltatorSDK.class.getSimpleName(), "setDeveloperPayload started. callbackId: " + callbackId);

        Bundle bundle = new Bundle();
        bundle.putString("com.zaltator.extras.INTERNAL_PARAM1", developerPayload);
        // The payload is routed through the app context to the pending call identified by
        // callbackId.
        AsyncCallbacksHelper.getInstance().incomingCall(ZaltatorManager.getInstance().getAppContext(), callbackId, bundle);
    }

    /**
     * The game can use this method to tell Zaltator library whether the purchase was granted.
     *
     * @param callbackId - the ID returned in the callback
     * @param result - if granted
     */
    public static void grantResult(String callbackId, boolean result) {
        Logger.v(ZaltatorSDK.class.getSimpleName(), "grantResult started. callbackId: " + callbackId);

        Bundle bundle = new Bundle();
        // This uses the same key as setDeveloperPayload but carries a boolean. The receiver of
        // callbackId decides which type to read.
        bundle.putBoolean("com.zaltator.extras.INTERNAL_PARAM1", result);
        AsyncCallbacksHelper.getInstance().incomingCall(ZaltatorManager.getInstance().getAppContext(), callbackId, bundle);
    }

    /**
     * By default, Zaltator SDK uses 62491 as the activity request code - for internal use.
     * If there is a conflict between this value and the game's own request codes, use this method to change it
     * to a value of the developer's choosing.
     *
     * @param requestCode - request code value to use
     */
    public static void setZaltatorRequestCode(int requestCode) {
        // This affects later launches and later handleActivityResult checks only. Set it before
        // starting any flow.
        RC_ZALTATOR_ACTIVITY = requestCode;
    }

    public static void track(Context context, String key, JSONObject event) {
        // The context is not used. All tracking goes through the dynamic library manager.
        ZaltatorDynamicLibraryManager.safeTrack(key, event);
    }

    public static void track(Context context, String key){
        // This sends the event with no properties.
        ZaltatorSDK.track(context,key, null);
    }


    public static void trackStorePurchaseStarted(Context context, String skuId) {
        // Tracking helpers swallow every failure so that analytics can never interrupt the
        // caller's purchase flow.
        try {
            JSONObject properties = new JSONObject();
            try {
                properties.put("sku", skuId);
            } catch (JSONException e) {
            }

            ZaltatorSDK.track(context, "storeStarted", properties);
        } catch (Exception e) {
        }
    }

    public static void trackStorePurchaseSuccess(Context context, String skuId) {
        try {
            JSONObject properties = new JSONObject();
            try {
                properties.put("sku", skuId);
            } catch (JSONException e) {
            }

            ZaltatorSDK.track(context, "storeSuccess", properties);
        } catch (Exception e) {
        }
    }

    public static void trackStorePurchaseFailure(Context context) {
        try {
            // This sends the same event name as the overload below, but without a reason property.
            ZaltatorSDK.track(context, "storeFailed", null);
        } catch (Exception e) {
        }
    }


    public static void trackStorePurchaseFailure(Context context, StoreFailureReasons reason) {
        try {
            JSONObject properties = new JSONObject();
            try {
                properties.put("reason", reason);
            } catch (JSONException e) {
            }

            ZaltatorSDK.track(context, "storeFailed", properties);
        } catch (Exception e) {
        }
    }

    private static void handleDeepLinkIfNeeded(Context context, Intent intent) {
        // A normal launch intent carries no data and is ignored.
        Uri uri = intent.getData();
        if (uri == null) {
            return;
        }

        Logger.v(ZaltatorSDK.class.getSimpleName(), String.format("uri was found: %s", uri));

        if ((DEEP_LINK_OPERATION_INVITE.equals(uri.getHost()) && uri.getScheme().startsWith(DEEP_LINK_SCHEME_PREFIX))    // handle default deep links
        || (uri.getHost() != null && uri.getHost().endsWith(DEEP_LINK_HOST_SUFFIX)))                                                                 // handle web host links
        {
            // The last path segment is the referrer.
            String referrerId = uri.getLastPathSegment();

            AttributionWorker.startAttributionService(context, 1, referrerId, uri);
        }
        else
        {
            Logger.w(ZaltatorSDK.class.getSimpleName(), String.format("unhandled deep-link operation: %s", uri.getHost()));
        }
    }
}
