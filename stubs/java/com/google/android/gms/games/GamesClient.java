/*
 * Stand-in for Google Play services' GamesClient: connects with the device's first Google account
 * (AccountManager, type "com.google") and keeps the game's achievements in memory. Listeners are
 * answered at once, on the calling thread.
 */
package com.google.android.gms.games;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.OnAchievementUpdatedListener;
import com.google.android.gms.games.achievement.OnAchievementsLoadedListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class GamesClient {
	public static final int STATUS_OK = 0;
	public static final int STATUS_ACHIEVEMENT_UNKNOWN = 3001;
	public static final int STATUS_ACHIEVEMENT_NOT_INCREMENTAL = 3002;

	private final Context mContext;
	private String mAccountName;
	private final Map<String, Achievement> mAchievements = new LinkedHashMap<String, Achievement>();

	/**
	 * Play services builds its GamesClient through GamesClient.Builder with connection listeners;
	 * this public constructor takes no listeners.
	 */
	public GamesClient(Context context) {
		mContext = context;
	}

	/**
	 * In Play services connect() returns at once and reports through connection callbacks. This
	 * one picks the first "com.google" account synchronously; with no such account it stays
	 * unconnected.
	 */
	public void connect() {
		Account[] accounts = AccountManager.get(mContext).getAccountsByType("com.google");
		mAccountName = accounts.length > 0 ? accounts[0].name : null;
	}

	public boolean isConnected() {
		return mAccountName != null;
	}

	public String getCurrentAccountName() {
		return mAccountName;
	}

	public Player getCurrentPlayer() {
		return new Player(mAccountName);
	}

	public Intent getAchievementsIntent() {
		return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
	}

	/** Test-only: one of the game's achievements as the games console defines it (totalSteps 0: not incremental). */
	public void defineAchievement(String id, String name, String description, int state, int totalSteps) {
		mAchievements.put(id, new Achievement(id, name, description, state, totalSteps, 0));
	}

	public void loadAchievements(OnAchievementsLoadedListener listener) {
		listener.onAchievementsLoaded(STATUS_OK, new AchievementBuffer(new ArrayList<Achievement>(mAchievements.values())));
	}

	public void incrementAchievementImmediate(OnAchievementUpdatedListener listener, String id, int numSteps) {
		Achievement a = mAchievements.get(id);
		int status = STATUS_OK;
		if (a == null)
			status = STATUS_ACHIEVEMENT_UNKNOWN;
		else if (a.getTotalSteps() == 0)
			status = STATUS_ACHIEVEMENT_NOT_INCREMENTAL;
		else {
			int steps = Math.min(a.getCurrentSteps() + numSteps, a.getTotalSteps());
			mAchievements.put(id, new Achievement(id, a.getName(), a.getDescription(),
					steps == a.getTotalSteps() ? Achievement.STATE_UNLOCKED : Achievement.STATE_REVEALED, a.getTotalSteps(), steps));
		}
		listener.onAchievementUpdated(status, id);
	}

	public void unlockAchievement(String id) {
		Achievement a = mAchievements.get(id);
		if (a != null)
			mAchievements.put(id, new Achievement(id, a.getName(), a.getDescription(), Achievement.STATE_UNLOCKED, a.getTotalSteps(), a.getTotalSteps()));
	}
}
