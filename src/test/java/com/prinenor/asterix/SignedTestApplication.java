package com.prinenor.asterix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;

/**
 * The test host's application. On a device an installed app is signed, and the package manager
 * gives its signing certificate (FacebookHelper.onCreate logs its hash); Robolectric installs the
 * app unsigned, so this gives it a placeholder certificate. Named in robolectric.properties.
 */
public class SignedTestApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).signatures = new Signature[] {new Signature("00")};
	}
}
