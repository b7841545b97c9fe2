/*
 * Stand-in for the Chartboost ads SDK: no ad network is reached, so no interstitial is ever shown
 * and the back press is never consumed. What it is asked is logged (tag "Chartboost").
 */
package com.chartboost.sdk;

import android.app.Activity;
import android.util.Log;

public class Chartboost {
	private static final String TAG = "Chartboost";
	private static Chartboost sInstance;

	public static Chartboost sharedChartboost() {
		if (sInstance == null)
			sInstance = new Chartboost();
		return sInstance;
	}

	public void onCreate(Activity activity, String appId, String appSignature, Object delegate) {
		Log.i(TAG, "onCreate appId=" + appId);
	}

	public void startSession() {
		Log.i(TAG, "startSession");
	}

	public void onStart(Activity activity) {
		Log.i(TAG, "onStart");
	}

	public void onStop(Activity activity) {
		Log.i(TAG, "onStop");
	}

	public void showInterstitial(String location) {
		Log.i(TAG, "showInterstitial " + location + ": no ad");
	}

	public boolean onBackPressed() {
		return false;
	}
}
