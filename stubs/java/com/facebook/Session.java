/*
 * Stand-in for the Facebook SDK 3's Session: the user's sign-in. Opening one asks the user to log
 * in (a dialog listing the permissions asked for, each of which the user may untick); logging in
 * gives a new access token and the ticked permissions, kept in the app's preferences until
 * closeAndClearTokenInformation, so that a later session opens from them without asking.
 * Permissions asked for later are granted. Every state change is reported to the session's
 * callbacks on the main thread.
 */
package com.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class Session {
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		final Activity activity;
		List<String> permissions = new ArrayList<String>();
		StatusCallback callback;

		public OpenRequest(Activity activity) {
			this.activity = activity;
		}

		public OpenRequest setPermissions(List<String> permissions) {
			this.permissions = permissions;
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	public static class NewPermissionsRequest {
		final List<String> permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = permissions;
		}

		/** The Graph server here keeps no audience: what the app posts goes as it is. */
		public NewPermissionsRequest setDefaultAudience(SessionDefaultAudience audience) {
			return this;
		}
	}

	static Session active;
	private final Context context;
	final Set<StatusCallback> callbacks = new LinkedHashSet<StatusCallback>();
	private final List<String> permissions = new ArrayList<String>();
	private final List<String> asked = new ArrayList<String>();
	private SessionState state = SessionState.CREATED;
	String token;

	public Session(Context context) {
		this.context = context.getApplicationContext();
		token = cache().getString("token", null);
		permissions.addAll(cache().getStringSet("permissions", new HashSet<String>()));
	}

	/** Without a kept token and with allowLoginUI false, opens nothing and returns null. */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session(activity);
		if (!allowLoginUI && session.token == null)
			return null;
		active = session;
		active.open(new OpenRequest(activity).setCallback(callback));
		return active;
	}

	public static void setActiveSession(Session session) {
		active = session;
	}

	public static Session getActiveSession() {
		return active;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
	}

	boolean isClosed() {
		return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
	}

	public List<String> getPermissions() {
		return permissions;
	}

	public void openForPublish(OpenRequest request) {
		open(request);
	}

	public void openForRead(OpenRequest request) {
		open(request);
	}

	/** Opens from the kept token, else asks the user to log in. A session opens once only. */
	void open(OpenRequest request) {
		if (state != SessionState.CREATED)
			throw new UnsupportedOperationException("Session: already " + state);
		callbacks.add(request.callback);
		asked.addAll(request.permissions);
		if (token != null) {
			setState(SessionState.OPENED, null);
		} else {
			setState(SessionState.OPENING, null);
			new Handler(Looper.getMainLooper()).post(() -> askToLogIn(request.activity));
		}
	}

	private void askToLogIn(Activity activity) {
		String[] names = asked.toArray(new String[0]);
		boolean[] ticked = new boolean[names.length];
		Arrays.fill(ticked, true);
		new AlertDialog.Builder(activity).setTitle("Log in to " + getApplicationId()).setCancelable(false)
				.setMultiChoiceItems(names, ticked, (dialog, which, isChecked) -> ticked[which] = isChecked)
				.setPositiveButton("Log in", (dialog, which) -> {
					token = UUID.randomUUID().toString();
					List<String> granted = new ArrayList<String>();
					for (int i = 0; i < names.length; i++)
						if (ticked[i]) granted.add(names[i]);
					grant(granted, SessionState.OPENED);
				})
				.setNegativeButton("Cancel", (dialog, which) -> setState(SessionState.CLOSED_LOGIN_FAILED, new FacebookOperationCanceledException()))
				.show();
	}

	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		grant(request.permissions, SessionState.OPENED_TOKEN_UPDATED);
	}

	public void requestNewReadPermissions(NewPermissionsRequest request) {
		grant(request.permissions, SessionState.OPENED_TOKEN_UPDATED);
	}

	private void grant(List<String> granted, SessionState newState) {
		for (String permission : granted)
			if (!permissions.contains(permission)) permissions.add(permission);
		cache().edit().putString("token", token).putStringSet("permissions", new HashSet<String>(permissions)).apply();
		setState(newState, null);
	}

	public void closeAndClearTokenInformation() {
		token = null;
		permissions.clear();
		cache().edit().clear().apply();
		setState(SessionState.CLOSED, null);
	}

	/** The app's id, from the manifest meta-data com.facebook.sdk.ApplicationId. */
	public String getApplicationId() {
		try {
			return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("com.facebook.sdk.ApplicationId");
		} catch (PackageManager.NameNotFoundException e) {
			throw new FacebookException(e.toString());
		}
	}

	private SharedPreferences cache() {
		return context.getSharedPreferences("com.facebook.Session", Context.MODE_PRIVATE);
	}

	private void setState(SessionState newState, Exception exception) {
		state = newState;
		new Handler(Looper.getMainLooper()).post(() -> {
			for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks))
				callback.call(this, newState, exception);
		});
	}
}
