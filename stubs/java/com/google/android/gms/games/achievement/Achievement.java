/*
 * Stand-in for Google Play services' games Achievement: one achievement as the games client holds it.
 */
package com.google.android.gms.games.achievement;

/**
 * A plain class built directly here; in Play services, Achievement is an interface the library
 * implements.
 */
public class Achievement {
	public static final int STATE_UNLOCKED = 0;
	public static final int STATE_REVEALED = 1;
	public static final int STATE_HIDDEN = 2;

	private final String mId, mName, mDescription;
	private final int mState, mTotalSteps, mCurrentSteps;

	public Achievement(String id, String name, String description, int state, int totalSteps, int currentSteps) {
		mId = id;
		mName = name;
		mDescription = description;
		mState = state;
		mTotalSteps = totalSteps;
		mCurrentSteps = currentSteps;
	}

	public String getAchievementId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public String getDescription() {
		return mDescription;
	}

	public int getState() {
		return mState;
	}

	public int getTotalSteps() {
		return mTotalSteps;
	}

	public int getCurrentSteps() {
		return mCurrentSteps;
	}
}
