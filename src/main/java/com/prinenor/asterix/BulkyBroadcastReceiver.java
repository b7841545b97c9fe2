/*
 * Launches the game activity when a broadcast carries "resource.OK" (any case) under a key equal
 * to this app's package name; anything else is ignored.
 */
package com.prinenor.asterix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class BulkyBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		if (null != extras) {
			String resource = extras.getString(context.getPackageName());
			if (resource!=null && resource.equalsIgnoreCase("resource.OK")) {
				Intent startMyActivityIntent = new Intent(context,
						MyProjectActivity.class);
				// A receiver's context is not an activity, so starting an activity from it
				// requires FLAG_ACTIVITY_NEW_TASK.
				startMyActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(startMyActivityIntent);
			}
		}

	}
}
