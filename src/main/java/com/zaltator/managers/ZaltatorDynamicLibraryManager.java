package com.zaltator.managers;

import org.json.JSONObject;

/**
 * The SDK's entry to analytics for events named by the game and the flows.
 */
public class ZaltatorDynamicLibraryManager {

	/**
	 * Sends the event to analytics. Nothing it meets is thrown back to the caller.
	 */
	public static void safeTrack(String key, JSONObject event) {
		try {
			MixpanelManager.getInstance(ZaltatorManager.getInstance().getAppContext()).track(key, event);
		} catch (Throwable t) {
			Logger.e("ZaltatorDynamicLibraryManager", "failed to track " + key, t);
		}
	}
}
