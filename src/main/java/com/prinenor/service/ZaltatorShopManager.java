package com.prinenor.service;

import android.app.Activity;
import android.content.Intent;

import com.zaltator.api.ZaltatorSDK;

/**
 * The Google Play shop with Zaltator in front: a purchase first goes through the Zaltator flow,
 * which hands it back to Google Play (buyItemOnGooglePlay) when it asks for the native store.
 */
public class ZaltatorShopManager extends GooglePlayShopManager {

	private Activity mActivity;
	private int mItemId;
	private int mQuantity;

	public ZaltatorShopManager(Activity activity) {
		mActivity = activity;
	}

	@Override
	public void onCreate(Activity activity) {
		super.onCreate(activity);
		ZaltatorSDK.onCreate(activity, new MyZaltatorListener(activity, this, (IInAppCallback) activity));
	}

	@Override
	public void onResume(Activity activity) {
		ZaltatorSDK.onResume(activity);
	}

	@Override
	public void onPause(Activity activity) {
		ZaltatorSDK.onPause(activity);
	}

	@Override
	public void onNewIntent(Intent intent) {
		ZaltatorSDK.onNewIntent(mActivity, intent);
	}

	@Override
	public boolean handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return ZaltatorSDK.handleActivityResult(activity, requestCode, resultCode, data);
	}

	@Override
	public void onDestroy(Activity activity) {
		super.onDestroy(activity);
		ZaltatorSDK.onDestroy(activity);
	}

	@Override
	public void buyItem(Activity activity, int itemId, int quantity) {
		mItemId = itemId;
		mQuantity = quantity;
		ZaltatorSDK.startPurchase(activity, getItems().get(itemId), true);
	}

	public void buyItemOnGooglePlay() {
		super.buyItem(mActivity, mItemId, mQuantity);
	}

	public void startZaltatorCenter() {
		ZaltatorSDK.startZaltatorCenter(mActivity);
	}
}
