/*
 * Holds the SDK's application context and the game's listener in one lazily made instance. It
 * starts the SDK service when the game's activity is created, and repeats a sync through that
 * service on the main thread. onGameActivityCreate or setListener must set the context before
 * startPeriodicSyncing, because the sync runnable reads the context each time it runs.
 */
package com.zaltator.managers;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.zaltator.Utils;
import com.zaltator.api.ZaltatorListener;
import com.zaltator.components.ZaltatorService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the SDK's app context and the game's listener, and schedules the periodic sync.
 */
public class ZaltatorManager {

	private static final int DEFAULT_SYNC_INTERVAL_SECONDS = 300;
	private static ZaltatorManager sInstance;

	private Context mAppContext;
	private ZaltatorListener mListener;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Each run starts the service with "sync_notifications" and then posts itself again, so one
	 * post keeps a chain going until stopPeriodicSyncing removes it.
	 */
	private final Runnable mSyncRunnable = new Runnable() {
		@Override
		public void run() {
			ZaltatorService.start(mAppContext, "sync_notifications");
			int interval = DEFAULT_SYNC_INTERVAL_SECONDS;
			try {
				// A missing configuration or key throws and leaves the 300-second default, which
				// gives a 300000 ms delay; a configured 600 gives a 600000 ms delay.
				interval = ConfigurationManager.getInstance().getConfig(mAppContext).getInt(ConfigurationManager.Keys.SYNC_INTERVAL_SECONDS.toString());
			} catch (Exception e) {
				Logger.v("ZaltatorManager", "no sync interval configured. using the default");
			}
			mHandler.postDelayed(this, TimeUnit.SECONDS.toMillis(interval));
		}
	};

	public static synchronized ZaltatorManager getInstance() {
		if (sInstance == null) {
			sInstance = new ZaltatorManager();
		}
		return sInstance;
	}

	public Context getAppContext() {
		return mAppContext;
	}

	public void setAppContext(Context ctx) {
		// Only the application context is kept, so the manager doesn't hold an activity after it
		// is destroyed.
		mAppContext = ctx.getApplicationContext();
	}

	public ZaltatorListener getListener() {
		return mListener;
	}

	public void setListener(Context ctx, ZaltatorListener listener) {
		setAppContext(ctx);
		mListener = listener;
	}

	public void onGameActivityCreate(Activity activity) {
		setAppContext(activity);
		saveAppIcon(activity);
		// init_zaltator is the action StartTest looks for when it runs the started service.
		ZaltatorService.start(activity, "init_zaltator");
	}

	/**
	 * Syncs now, then every SYNC_INTERVAL_SECONDS of the config until stopPeriodicSyncing.
	 */
	public void startPeriodicSyncing() {
		// Each call posts another copy, so calling this twice without stopping runs two chains;
		// removeCallbacks clears every pending copy.
		mHandler.post(mSyncRunnable);
	}

	public void stopPeriodicSyncing() {
		mHandler.removeCallbacks(mSyncRunnable);
	}

	public String getZaltatorAppId(Context ctx) {
		try {
			// The id is read from the manifest meta-data key com.zaltator.APP_ID.
			return ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("com.zaltator.APP_ID");
		} catch (PackageManager.NameNotFoundException e) {
			Logger.e("ZaltatorManager", "app id not found", e);
			return null;
		}
	}

	private void saveAppIcon(Activity activity) {
		// FileOutputStream replaces any earlier app_icon.png, and try-with-resources closes it
		// even when compress fails; only IOException is caught.
		try (FileOutputStream out = new FileOutputStream(new File(Utils.getZaltatorDir(activity), "app_icon.png"))) {
			Bitmap icon = Utils.drawableToBitmap(activity.getPackageManager().getApplicationIcon(activity.getApplicationInfo()));
			// PNG is lossless, so the quality value of 100 is ignored.
			icon.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			Logger.e("ZaltatorManager", "failed to save the app icon", e);
		}
	}
}
