/*
 * Stand-in for BaseGameActivity of Google's Play Games helper library (basegameutils): an Activity
 * that owns the games client and signs the player in with the device's Google account.
 */
package com.google.example.games.basegameutils;

import android.app.Activity;

import com.google.android.gms.games.GamesClient;

public abstract class BaseGameActivity extends Activity {
	private GamesClient mGamesClient;

	public GamesClient getGamesClient() {
		if (mGamesClient == null)
			mGamesClient = new GamesClient(this);
		return mGamesClient;
	}

	public boolean isSignedIn() {
		return getGamesClient().isConnected();
	}

	public String getScopes() {
		return "oauth2:https://www.googleapis.com/auth/games";
	}

	public void beginUserInitiatedSignIn() {
		getGamesClient().connect();
		if (isSignedIn())
			onSignInSucceeded();
		else
			onSignInFailed();
	}

	public abstract void onSignInFailed();

	public abstract void onSignInSucceeded();
}
