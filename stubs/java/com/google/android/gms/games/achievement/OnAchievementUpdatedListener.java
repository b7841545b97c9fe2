/*
 * Stand-in for Google Play services' OnAchievementUpdatedListener: answers an achievement update.
 */
package com.google.android.gms.games.achievement;

public interface OnAchievementUpdatedListener {
	void onAchievementUpdated(int statusCode, String achievementId);
}
