/*
 * Dispatches the SDK's local broadcasts: a sync request starts ZaltatorService's notification
 * sync, and any other action received is treated as an incoming notification.
 */
package com.zaltator.components;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.zaltator.managers.Logger;
import com.zaltator.managers.ZaltatorManager;

/**
 * Registered (locally) while the game is resumed: hands incoming notifications to the game's listener
 * and syncs when asked to.
 */
public class DynamicBroadcastReceiver extends BroadcastReceiver {

	public static final String ACTION_INCOMING_NOTIFICATION = "com.zaltator.intent.ACTION.INCOMING_NOTIFICATION";
	private static final String ACTION_ASK_TO_SYNC = "com.zaltator.intent.ACTION.ASK_TO_SYNC";

	/**
	 * Registration must use this filter, or onReceive never sees the two actions.
	 */
	public static IntentFilter getIntentFilter() {
		IntentFilter filter = new IntentFilter(ACTION_INCOMING_NOTIFICATION);
		filter.addAction(ACTION_ASK_TO_SYNC);
		return filter;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.v("DynamicBroadcastReceiver", "received " + intent.getAction());
		if (ACTION_ASK_TO_SYNC.equals(intent.getAction())) {
			ZaltatorService.start(context, "sync_notifications");
		} else {
			// The listener gets the broadcast's extras, where sync puts the flow intent under
			// com.zaltator.intent.EXTRAS.INTENT.
			ZaltatorManager.getInstance().getListener().onIncomingNotification(intent.getExtras());
		}
	}
}
