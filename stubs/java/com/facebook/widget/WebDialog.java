/*
 * Stand-in for the Facebook SDK 3's WebDialog (the feed and app request dialogs): it shows the
 * dialog's text with Send and Cancel. Send posts it through the Graph API (a feed dialog to
 * me/feed, a requests dialog an app request to me/apprequests) and hands the answer's fields (an
 * app request's "request" id) to the listener, or the post's error; Cancel reports a
 * FacebookOperationCanceledException.
 */
package com.facebook.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Session;

import java.util.Iterator;

import org.json.JSONObject;

public class WebDialog {
	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	static class Builder<T extends Builder<T>> {
		final Context context;
		final Session session;
		final String action;
		final Bundle parameters;
		OnCompleteListener listener;

		Builder(Context context, Session session, String action, Bundle parameters) {
			this.context = context;
			this.session = session;
			this.action = action;
			this.parameters = parameters;
		}

		@SuppressWarnings("unchecked")
		public T setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return (T) this;
		}

		public WebDialog build() {
			return new WebDialog(this);
		}
	}

	public static class FeedDialogBuilder extends Builder<FeedDialogBuilder> {
		public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
			super(context, session, "feed", parameters);
		}
	}

	public static class RequestsDialogBuilder extends Builder<RequestsDialogBuilder> {
		public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
			super(context, session, "apprequests", parameters);
		}

		public RequestsDialogBuilder setTo(String id) {
			parameters.putString("to", id);
			return this;
		}
	}

	private final Builder<?> dialog;

	WebDialog(Builder<?> dialog) {
		this.dialog = dialog;
	}

	public void show() {
		StringBuilder text = new StringBuilder();
		for (String key : dialog.parameters.keySet())
			text.append(key).append(": ").append(dialog.parameters.getString(key)).append('\n');
		new AlertDialog.Builder(dialog.context).setTitle(dialog.action).setMessage(text).setCancelable(false)
				.setPositiveButton("Send", (d, which) -> send())
				.setNegativeButton("Cancel", (d, which) -> dialog.listener.onComplete(null, new FacebookOperationCanceledException()))
				.show();
	}

	private void send() {
		new Request(dialog.session, "me/" + dialog.action, dialog.parameters, HttpMethod.POST, response -> {
			if (response.getError() != null) {
				dialog.listener.onComplete(null, new FacebookException(response.getError().getErrorMessage()));
				return;
			}
			Bundle values = new Bundle();
			JSONObject answer = response.getGraphObject().getInnerJSONObject();
			for (Iterator<String> keys = answer.keys(); keys.hasNext(); ) {
				String key = keys.next();
				values.putString(key, answer.optString(key));
			}
			dialog.listener.onComplete(values, null);
		}).executeAsync();
	}
}
