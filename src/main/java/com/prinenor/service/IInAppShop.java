/*
 * Contract of an in-app store: lifecycle hooks for its activity, items registered by id and name
 * with a consumable flag, and fetching, restoring and purchase-result handling that report through
 * the IInAppCallback passed in.
 */
package com.prinenor.service;

import android.app.Activity;
import android.content.Intent;

public interface IInAppShop {

	String getStoreName();

	void onCreate(Activity activity);

	void onStart(Activity activity);

	void onResume(Activity activity);

	void onPause(Activity activity);

	void onNewIntent(Intent intent);

	boolean handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

	void onDestroy(Activity activity);

	void addItem(int itemID, String name, boolean isConsumable);

	void fetchInAppsInfos(IInAppCallback activity);

	void restoreItems(IInAppCallback activity);

	void buyItem(Activity activity, int itemId, int quantity);

	void processPurchaseResult(Intent data, IInAppCallback activity);
}
