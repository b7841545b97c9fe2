package com.prinenor.service.download;

import android.app.Activity;

public class BulkyDownloadActivity extends Activity {
	/** Version of the main expansion file (main.<version>.<package>.obb) the engine reads. */
	public static final int EXP_MAIN_VERSION = 1;
}
