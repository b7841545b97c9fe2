package com.zaltator.components;

import android.content.Context;

import com.zaltator.Utils;
import com.zaltator.entities.Package;
import com.zaltator.managers.ConfigurationManager;
import com.zaltator.managers.Logger;

import java.io.File;

/**
 * Posted once the config arrived: prepares the dynamic package (downloaded from the config's
 * package URL, else copied from R.raw.zaltator_infra) extracted into the Zaltator dir, records the
 * successful init and asks for a sync. The files are handled on a thread of their own.
 */
public class PostConfigWorker extends ZaltatorServiceWorker {

	private static final String PACKAGE_NAME = "zaltator_infra";

	public PostConfigWorker(Context ctx) {
		super(ctx);
	}

	@Override
	boolean isAbleToRun() {
		return InitZaltatorWorker.isConfigDownloaded(mCtx);
	}

	@Override
	public void run() {
		if (isAbleToRun()) {
			new Thread(this::preparePackage).start();
		}
	}

	private void preparePackage() {
		try {
			File dir = Utils.getZaltatorDir(mCtx);
			Package pack = new Package(PACKAGE_NAME, dir, new File(dir, PACKAGE_NAME));
			String url = ConfigurationManager.getInstance().getConfig(mCtx).optString(ConfigurationManager.Keys.PACKAGE_URL.toString(), null);
			boolean ready = false;
			if (url != null) {
				pack.setRemoteUrl(mCtx, url);
				ready = pack.downloadArchive(mCtx);
			}
			if ((ready || pack.getArchiveFromRaw(mCtx)) && pack.extract()) {
				Utils.getZaltatorPreferences(mCtx).edit().putLong(InitZaltatorWorker.PREF_KEY_LAST_SUCCESSFUL_INIT, Utils.getCurrentTime()).commit();
				ZaltatorService.start(mCtx, "sync_notifications");
			}
		} catch (Exception e) {
			Logger.e("PostConfigWorker", "failed to prepare the package", e);
		}
	}
}
