/*
 * Handles an install broadcast carrying a "referrer" extra. It URL-decodes the extra, parses it as
 * a query string, extracts offer_id and starts attribution with method 0. An empty referrer only
 * logs which extra keys arrived.
 */
package com.zaltator.components;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.zaltator.managers.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class InstallationReceiver extends BroadcastReceiver {
	private static final String REFERRER_PARAM_KEY_OFFERID = "offer_id";

	@Override
	public void onReceive(Context context, Intent intent) {

		String encodedReferrer = intent.getStringExtra("referrer");
		if (!TextUtils.isEmpty(encodedReferrer)){
			String decodedReferrer = null;
			Logger.i("InstallationReceiver",String.format("Encoded referrer received: %s", encodedReferrer));
			try {
				decodedReferrer = URLDecoder.decode(encodedReferrer,"UTF-8");
				// The "?" prefix makes Uri.parse treat a decoded "offer_id=42&src=x" as a query,
				// so offer_id yields "42"; if offer_id is absent the null is later rejected by
				// AttributionWorker.
				Uri referrerUri = Uri.parse(String.format("?%s",decodedReferrer));
				String offerId = referrerUri.getQueryParameter(REFERRER_PARAM_KEY_OFFERID);
				AttributionWorker.startAttributionService(context,0,offerId,referrerUri);
			} catch (UnsupportedEncodingException | IllegalArgumentException e) {
				Logger.e("AttributionIntentService","url decoding failed",e);
			}
			
		}
		else
		{
			Logger.w("InstallationReceiver",String.format("no referrer was received. extras.keySet(): %s", intent.getExtras() != null ? intent.getExtras().keySet() : null));
		}

	}
}
