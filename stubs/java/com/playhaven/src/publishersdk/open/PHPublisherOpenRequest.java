/*
 * Stand-in for the PlayHaven SDK's open request: no ad network is reached; the request is logged
 * (tag "PlayHaven").
 */
package com.playhaven.src.publishersdk.open;

import android.content.Context;
import android.util.Log;

import com.playhaven.src.common.PHConfig;

public class PHPublisherOpenRequest {
	public PHPublisherOpenRequest(Context context) {
	}

	public void send() {
		Log.i("PlayHaven", "open token=" + PHConfig.token);
	}
}
