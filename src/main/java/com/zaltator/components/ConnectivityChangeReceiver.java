/*
 * Reacts to each broadcast it receives by checking connectivity and, only when a network is
 * available, asking ZaltatorService to run "init_zaltator"; broadcasts received while offline are
 * ignored.
 */
package com.zaltator.components;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zaltator.Utils;
import com.zaltator.managers.Logger;

public class ConnectivityChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.v("ConnectivityChangeReceiver","intent received");
		if (Utils.checkNetworkAvailable(context)){
			Logger.v("ConnectivityChangeReceiver","sending initialize request to ZaltatorService");
			Intent in = new Intent(context,ZaltatorService.class);
			in.setAction("init_zaltator");
			context.startService(in);
		}
	}

}
