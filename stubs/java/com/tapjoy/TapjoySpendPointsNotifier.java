/*
 * Stand-in for the Tapjoy SDK's TapjoySpendPointsNotifier: answers a spend of points.
 */
package com.tapjoy;

public interface TapjoySpendPointsNotifier {
	void getSpendPointsResponse(String currencyName, int pointTotal);

	void getSpendPointsResponseFailed(String error);
}
