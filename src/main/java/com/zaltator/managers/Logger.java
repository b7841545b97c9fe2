/*
 * Passes log calls to android.util.Log only while a static switch is on; the switch starts off, so
 * every call is silent until setLogEnabled(true).
 */
package com.zaltator.managers;

import android.util.Log;

/**
 * Wraps android.util.Log: nothing is logged until setLogEnabled(true).
 */
public class Logger {

	private static boolean sLogEnabled = false;

	public static void setLogEnabled(boolean enabled) {
		sLogEnabled = enabled;
	}

	public static void v(String tag, String msg) {
		if (sLogEnabled) Log.v(tag, msg);
	}

	public static void i(String tag, String msg) {
		if (sLogEnabled) Log.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		if (sLogEnabled) Log.w(tag, msg);
	}

	public static void w(String tag, String msg, Throwable t) {
		if (sLogEnabled) Log.w(tag, msg, t);
	}

	public static void e(String tag, String msg) {
		if (sLogEnabled) Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable t) {
		if (sLogEnabled) Log.e(tag, msg, t);
	}

	/**
	 * Folds the details into the message and logs it with the throwable through the three-argument
	 * e; for example, ("failed", "x") logs "failed. details: x".
	 */
	public static void e(String tag, String msg, Throwable t, String details) {
		e(tag, String.format("%s. details: %s", msg, details), t);
	}
}
