/*
 * Stand-in for an outside library (com.android.Utils) whose work is unknown: Start does nothing.
 */
package com.android;

import android.app.Activity;

public class Utils {
	public static void Start(Activity activity) {
	}
}
