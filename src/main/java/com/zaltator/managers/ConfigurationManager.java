/*
 * Stores the backend's configuration as raw JSON text in the Zaltator preferences and parses it
 * again on each read; Keys gives the names looked up in it. getConfig can succeed only after
 * setConfig has stored text. Until then, or when the stored text doesn't parse, getConfig throws
 * ConfigNotFoundException.
 */
package com.zaltator.managers;

import android.content.Context;

import com.zaltator.Utils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the configuration dictionary downloaded from the backend in the Zaltator preferences.
 */
public class ConfigurationManager {

	private static final String PREF_KEY_CONFIG = "config_dictionary";
	private static final ConfigurationManager sInstance = new ConfigurationManager();

	public enum Keys {
		RELATIVE_PATH_MENU, RELATIVE_PATH_ASK_TO_BUY, RELATIVE_PATH_CENTER, NOTIFICATION_LED_COLOR, NOTIFICATION_LED_ON_MS,
		NOTIFICATION_LED_OFF_MS, CONFIG_EXPIRATION_TIME_IN_SECONDS, SOCKET_TIMEOUT_MS, SOCKET_MAX_RETRIES, SOCKET_BACKOFF_MULT,
		MIXPANEL_TOKEN, PACKAGE_URL, SYNC_INTERVAL_SECONDS;

		@Override
		public String toString() {
			return name().toLowerCase(Locale.US);
		}
	}

	public static class ConfigNotFoundException extends Exception {
		public ConfigNotFoundException(String msg) {
			super(msg);
		}
	}

	public static ConfigurationManager getInstance() {
		return sInstance;
	}

	public JSONObject getConfig(Context ctx) throws ConfigNotFoundException {
		String dictionary = Utils.getZaltatorPreferences(ctx).getString(PREF_KEY_CONFIG, null);
		if (dictionary == null) {
			throw new ConfigNotFoundException("no configuration was downloaded yet");
		}
		try {
			// A new JSONObject is built on every call, so a caller may change it without touching
			// the stored text.
			return new JSONObject(dictionary);
		} catch (JSONException e) {
			throw new ConfigNotFoundException("stored configuration is not JSON");
		}
	}

	/**
	 * The dictionary is stored only when it is a JSON object.
	 */
	public void setConfig(Context ctx, String dictionary) throws JSONException {
		// The parse only validates. On text that isn't an object, such as the "null"
		// GetConfigResponse gives for a missing dictionary, it throws JSONException and nothing is
		// stored.
		new JSONObject(dictionary);
		// commit writes synchronously, so a getConfig right after this sees the new dictionary.
		Utils.getZaltatorPreferences(ctx).edit().putString(PREF_KEY_CONFIG, dictionary).commit();
	}
}
