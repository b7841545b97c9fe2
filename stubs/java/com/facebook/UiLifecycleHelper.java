/*
 * Stand-in for the Facebook SDK 3's UiLifecycleHelper: ties the active Session to an activity. On
 * creation it restores the session from the kept token (opening it without asking the user); the
 * activity's callback hears the session's states while the activity is resumed.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {
	private final Session.StatusCallback callback;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		this.callback = callback;
		Session session = Session.getActiveSession();
		if (session == null || session.isClosed()) {
			Session.active = session = new Session(activity);
			if (session.token != null)
				session.open(new Session.OpenRequest(activity).setCallback(callback));
		}
	}

	public void onResume() {
		Session.getActiveSession().callbacks.add(callback);
	}

	public void onPause() {
		Session.getActiveSession().callbacks.remove(callback);
	}

	/** The session lives in the process and its token in the preferences: nothing to save here. */
	public void onSaveInstanceState(Bundle outState) {
	}

	public void onDestroy() {
	}

	/**
	 * Logging in and the dialogs stay inside the app (no Facebook app is installed), so no activity
	 * result and no pending share call is the SDK's.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data, FacebookDialog.Callback facebookDialogCallback) {
	}

	public void trackPendingDialogCall(FacebookDialog.PendingCall pendingCall) {
	}
}
