/*
 * Stand-in for Google Play services' AchievementBuffer: the achievements one load answered.
 */
package com.google.android.gms.games.achievement;

import java.util.List;

public class AchievementBuffer {
	private final List<Achievement> mAchievements;

	public AchievementBuffer(List<Achievement> achievements) {
		mAchievements = achievements;
	}

	public int getCount() {
		return mAchievements.size();
	}

	public Achievement get(int i) {
		return mAchievements.get(i);
	}

	/** The achievements are held in a plain list: nothing outside it to release. */
	public void close() {
	}
}
