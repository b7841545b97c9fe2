/*
 * Stand-in for Google Play services' OnAchievementsLoadedListener: answers an achievements load.
 */
package com.google.android.gms.games.achievement;

public interface OnAchievementsLoadedListener {
	void onAchievementsLoaded(int statusCode, AchievementBuffer buffer);
}
