/*
 * Stand-in for the PlayHaven SDK's content (interstitial) request: no ad network is reached, so no
 * content is shown; the request is logged (tag "PlayHaven").
 */
package com.playhaven.src.publishersdk.content;

import android.content.Context;
import android.util.Log;

public class PHPublisherContentRequest {
	private final String mPlacement;

	public PHPublisherContentRequest(Context context, String placement) {
		mPlacement = placement;
	}

	public void send() {
		Log.i("PlayHaven", "content " + mPlacement + ": no ad");
	}
}
