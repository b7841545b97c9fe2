/*
 * Keeps one MixpanelAPI client built from the MIXPANEL_TOKEN of the stored configuration, and
 * turns the SDK's typed events into Mixpanel events. Each send method names its event, builds its
 * properties with props and passes them to track, which drops the event when there is no client.
 * reloadConfigAndInit must be called after a new configuration is stored for its token to be used.
 */
package com.zaltator.managers;

import android.content.Context;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the SDK's analytics events and sends them through Mixpanel with the token of the
 * configuration. Until a configuration with a token is loaded, events are dropped.
 */
public class MixpanelManager {

	public enum Button {
		Ask2BuyMenu, Ask2Buy, Center
	}

	public enum AttributionMethod {
		Installation, DeepLink
	}

	public enum ModuleName {
		ConfigDownloader, PackageDownloader
	}

	public enum ModuleState {
		Start, Success
	}

	private static MixpanelManager sInstance;

	private final Context mCtx;
	private MixpanelAPI mMixpanel;

	private MixpanelManager(Context ctx) {
		mCtx = ctx;
		reloadConfigAndInit();
	}

	/**
	 * One manager per application context (as MixpanelAPI keeps one instance per context).
	 */
	public static synchronized MixpanelManager getInstance(Context ctx) {
		Context appCtx = ctx.getApplicationContext();
		// A caller with a different application context gets a new manager, which reads the token
		// again.
		if (sInstance == null || sInstance.mCtx != appCtx) {
			sInstance = new MixpanelManager(appCtx);
		}
		return sInstance;
	}

	public void reloadConfigAndInit() {
		try {
			// getString throws JSONException when the key is missing, so a configuration without a
			// token also ends in the catch.
			String token = ConfigurationManager.getInstance().getConfig(mCtx).getString(ConfigurationManager.Keys.MIXPANEL_TOKEN.toString());
			mMixpanel = MixpanelAPI.getInstance(mCtx, token);
		} catch (JSONException | ConfigurationManager.ConfigNotFoundException e) {
			Logger.w("MixpanelManager", "no mixpanel token configured. events are not sent");
			// With the client cleared, track and flushAll do nothing until a later reload finds a
			// token.
			mMixpanel = null;
		}
	}

	public void track(String event, JSONObject props) {
		if (mMixpanel != null) {
			mMixpanel.track(event, props);
		}
	}

	public void sendModuleState(ModuleName module, ModuleState state) {
		track("moduleState", props("module", module, "state", state));
	}

	public void sendAttributionEvent(String offerId, AttributionMethod method, String referrer) {
		// Android's JSONObject.put removes a key whose value is null, so a null referrer leaves
		// "referrer" out of the event.
		track("attribution", props("offer_id", offerId, "method", method, "referrer", referrer));
	}

	public void sendPushNotificationReceivedEvent(boolean silent) {
		track("pushReceived", props("silent", silent));
	}

	public void sendHostClickEvent(Button button) {
		track("hostClick", props("button", button));
	}

	public void flushAll() {
		if (mMixpanel != null) {
			mMixpanel.flush();
		}
	}

	/**
	 * keysAndValues must alternate a String key and its value. Enums become their toString, e.g.
	 * props("button", Button.Center) gives {"button":"Center"}. On a JSONException, such as for a
	 * NaN double, the pairs added so far are returned.
	 */
	private static JSONObject props(Object... keysAndValues) {
		JSONObject props = new JSONObject();
		try {
			for (int i = 0; i < keysAndValues.length; i += 2) {
				Object value = keysAndValues[i + 1];
				props.put((String) keysAndValues[i], value instanceof Enum ? value.toString() : value);
			}
		} catch (JSONException e) {
			Logger.e("MixpanelManager", "failed to build event properties", e);
		}
		return props;
	}
}
