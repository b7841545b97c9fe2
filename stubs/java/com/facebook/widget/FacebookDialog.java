/*
 * Stand-in for the Facebook SDK 3's FacebookDialog (the share dialog of the Facebook app): the
 * Facebook app is not installed here, so canPresentShareDialog answers false and present() fails.
 */
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;

public class FacebookDialog {
	public enum ShareDialogFeature {
		SHARE_DIALOG
	}

	public interface Callback {
		void onComplete(PendingCall pendingCall, Bundle data);

		void onError(PendingCall pendingCall, Exception error, Bundle data);
	}

	/** A share handed to the Facebook app, waiting for its result. */
	public static class PendingCall {
	}

	/** What to share: the Facebook app that would show it is missing, so nothing is kept. */
	public static class ShareDialogBuilder {
		public ShareDialogBuilder(Activity activity) {
		}

		public void setLink(String link) {
		}

		public void setName(String name) {
		}

		public void setCaption(String caption) {
		}

		public void setDescription(String description) {
		}

		public void setPicture(String picture) {
		}

		public FacebookDialog build() {
			return new FacebookDialog();
		}
	}

	public static boolean canPresentShareDialog(Context context, ShareDialogFeature... features) {
		return false;
	}

	public PendingCall present() {
		throw new FacebookException("The Facebook app is not installed");
	}
}
