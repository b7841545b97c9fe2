/*
 * Keeps one twitter4j client and the OAuth state between calls: a saved access token marks the
 * manager logged in, and otherwise a request token and the pending message link postTweet to the
 * later onResume. Public methods synchronize on the manager, so that state is read and cleared
 * under one lock.
 */
package com.prinenor.service.twitter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.prinenor.engine.BulkyEngineJNI;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Posts tweets for the engine. A saved access token (shared preferences) means logged in; without
 * one, postTweet keeps the message and opens the authorization page, and onResume finishes the
 * login when the activity comes back with the callback URL and its oauth_verifier.
 * The activity calls these methods off the UI thread.
 */
public class TwitterManager {
	private static final String TAG = "TwitterManager";
	private static final String PREFS = "twitter";
	private static final String PREF_TOKEN = "access_token";
	private static final String PREF_SECRET = "access_token_secret";

	private final Twitter m_twitter;
	private final String m_callbackUrl;
	private boolean m_loggedIn;
	/**
	 * Set when authorization starts and cleared by the first onResume that sees the callback URL,
	 * so one callback can't be used twice.
	 */
	private RequestToken m_requestToken;
	/**
	 * A later postTweet before login completes replaces it.
	 */
	private String m_pendingTweet;

	public TwitterManager(String consumerKey, String consumerSecret, String callbackUrl) {
		// ConfigurationBuilder reads twitter4j's system properties (twitter4j.restBaseURL, ...) here.
		m_twitter = new TwitterFactory(new ConfigurationBuilder()
				.setOAuthConsumerKey(consumerKey)
				.setOAuthConsumerSecret(consumerSecret)
				.build()).getInstance();
		m_callbackUrl = callbackUrl;
	}

	public synchronized void checkForSavedLogin(Activity activity) {
		SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String token = prefs.getString(PREF_TOKEN, null);
		String secret = prefs.getString(PREF_SECRET, null);
		// Both values are needed; with either missing the manager stays logged out.
		if (token != null && secret != null) {
			m_twitter.setOAuthAccessToken(new AccessToken(token, secret));
			m_loggedIn = true;
		}
	}

	public synchronized void postTweet(String message, Activity activity) {
		if (m_loggedIn) {
			post(message);
			return;
		}
		m_pendingTweet = message;
		try {
			m_requestToken = m_twitter.getOAuthRequestToken(m_callbackUrl);
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(m_requestToken.getAuthorizationURL())));
		} catch (TwitterException e) {
			Log.w(TAG, "Getting the request token failed", e);
		}
	}

	public synchronized void onResume(Activity activity) {
		Uri uri = activity.getIntent().getData();
		// Acts only when an authorization is under way and the activity's intent data begins with
		// the callback URL.
		if (m_requestToken == null || uri == null || !uri.toString().startsWith(m_callbackUrl))
			return;
		RequestToken requestToken = m_requestToken;
		// Cleared before the verifier check, so a callback without oauth_verifier ends this
		// attempt and the next postTweet starts over.
		m_requestToken = null;
		String verifier = uri.getQueryParameter("oauth_verifier");
		if (verifier == null)
			return;
		try {
			AccessToken token = m_twitter.getOAuthAccessToken(requestToken, verifier);
			// commit writes synchronously, so the token is stored before the tweet goes out.
			activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
					.putString(PREF_TOKEN, token.getToken())
					.putString(PREF_SECRET, token.getTokenSecret())
					.commit();
			m_loggedIn = true;
			post(m_pendingTweet);
			// The held message is dropped after one try, since post only logs its own failure.
			m_pendingTweet = null;
		} catch (TwitterException e) {
			Log.w(TAG, "Getting the access token failed", e);
		}
	}

	/**
	 * The engine is told only when updateStatus returns without throwing.
	 */
	private void post(String message) {
		try {
			m_twitter.updateStatus(message);
			BulkyEngineJNI.onTweetSuccessful();
		} catch (TwitterException e) {
			Log.w(TAG, "Posting the tweet failed", e);
		}
	}
}
