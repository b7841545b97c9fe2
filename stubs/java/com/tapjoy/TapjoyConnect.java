/*
 * Stand-in for the Tapjoy SDK's TapjoyConnect: no offer wall is reached, so no offers are shown
 * (logged, tag "Tapjoy"). It keeps the user's points balance, which only a test's own
 * awardTapPoints call raises.
 */
package com.tapjoy;

import android.app.Activity;
import android.util.Log;

public class TapjoyConnect {
	private static final String CURRENCY = "points";
	private static TapjoyConnect sInstance;
	private static int sPoints;

	public static void requestTapjoyConnect(Activity activity, String appId, String secretKey) {
		Log.i("Tapjoy", "connect appId=" + appId);
		sInstance = new TapjoyConnect();
	}

	public static TapjoyConnect getTapjoyConnectInstance() {
		return sInstance;
	}

	/** Test-only: the user earns points. */
	public static void awardTapPoints(int points) {
		sPoints += points;
	}

	public void getTapPoints(TapjoyNotifier notifier) {
		notifier.getUpdatePoints(CURRENCY, sPoints);
	}

	public void spendTapPoints(int points, TapjoySpendPointsNotifier notifier) {
		if (points > sPoints) {
			notifier.getSpendPointsResponseFailed("balance " + sPoints + " is below " + points);
		} else {
			sPoints -= points;
			notifier.getSpendPointsResponse(CURRENCY, sPoints);
		}
	}

	public void showOffers() {
		Log.i("Tapjoy", "showOffers: no offers");
	}
}
