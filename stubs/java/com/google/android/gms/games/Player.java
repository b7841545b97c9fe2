/*
 * Stand-in for Google Play services' games Player: the signed-in player, named by their account.
 */
package com.google.android.gms.games;

public class Player {
	private final String mDisplayName;

	Player(String displayName) {
		mDisplayName = displayName;
	}

	public String getDisplayName() {
		return mDisplayName;
	}
}
