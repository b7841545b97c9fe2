/*
 * Receives a shop's results: item details, purchased item ids and redeemed coin counts.
 */
package com.prinenor.service;

public interface IInAppCallback {

	void onInAppItemInfoRetrieved(Object[] array);

	void onInAppItemPurchased(int id);

	void onCurrencyRedeemed(int qtyCoins);
}
