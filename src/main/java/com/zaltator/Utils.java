/*
 * Static helpers over Android services for the SDK: its private folder and preferences, network
 * state, the clock, notification clearing, drawable conversion and permission checks, with nothing
 * kept between calls.
 */
package com.zaltator;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zaltator.components.GcmBroadcastReceiver;

import java.io.File;

public class Utils {

	/**
	 * The SDK's private folder (created if missing): the dynamic package and the app icon live here.
	 */
	public static File getZaltatorDir(Context ctx) {
		// getDir names the folder app_zaltator inside the app's data directory.
		return ctx.getDir("zaltator", Context.MODE_PRIVATE);
	}

	public static SharedPreferences getZaltatorPreferences(Context ctx) {
		return ctx.getSharedPreferences("zaltator_prefs", Context.MODE_PRIVATE);
	}

	public static boolean checkNetworkAvailable(Context ctx) {
		NetworkInfo info = ((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// No active network gives null; connected means usable now, not merely connecting.
		return info != null && info.isConnected();
	}

	public static long getCurrentTime() {
		return System.currentTimeMillis();
	}

	/**
	 * Removes the SDK's push notification from the status bar.
	 */
	public static void removeBarNotifications(Context ctx) {
		((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(GcmBroadcastReceiver.NOTIFICATION_ID);
	}

	public static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable) {
			// The drawable's own bitmap is returned, so recycling it affects the drawable.
			return ((BitmapDrawable) drawable).getBitmap();
		}
		// Other drawables are drawn at their intrinsic size, which must be positive: createBitmap
		// rejects the -1 of sizeless ones such as ColorDrawable.
		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	public static boolean checkPermission(Context ctx, String permission) {
		// Also true when only this app holds the permission while serving another process's call.
		return ctx.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}
}
