/*
 * Stand-in for the MoPub ads SDK's banner view: no ad network is reached, so every load fails and
 * the view stays empty. What it is asked is logged (tag "MoPub").
 */
package com.mopub.mobileads;

import android.content.Context;
import android.util.Log;
import android.view.View;

public class MoPubView extends View {
	private static final String TAG = "MoPub";
	private String mAdUnitId;
	private OnAdFailedListener mOnAdFailedListener;

	public interface OnAdWillLoadListener {
		void OnAdWillLoad(MoPubView view, String url);
	}

	public interface OnAdLoadedListener {
		void OnAdLoaded(MoPubView view);
	}

	public interface OnAdFailedListener {
		void OnAdFailed(MoPubView view);
	}

	public MoPubView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
		mAdUnitId = adUnitId;
	}

	public void loadAd() {
		Log.i(TAG, "loadAd " + mAdUnitId + ": no ad");
		if (mOnAdFailedListener != null)
			mOnAdFailedListener.OnAdFailed(this);
	}

	public void forceRefresh() {
		Log.i(TAG, "forceRefresh " + mAdUnitId);
		loadAd();
	}

	public void setAutorefreshEnabled(boolean enabled) {
		Log.i(TAG, "autorefresh " + enabled);
	}

	public void setOnAdWillLoadListener(OnAdWillLoadListener listener) {
	}

	public void setOnAdLoadedListener(OnAdLoadedListener listener) {
	}

	public void setOnAdFailedListener(OnAdFailedListener listener) {
		mOnAdFailedListener = listener;
	}

	public void destroy() {
		Log.i(TAG, "destroy " + mAdUnitId);
	}
}
