package com.zaltator.entities;

import android.content.Context;
import android.provider.Settings;

import com.zaltator.Utils;

import java.util.UUID;

/**
 * The ids the backend knows this installation and device by.
 */
public class Id {

    private static final String PREF_KEY_INSTALLATION_ID = "installation_id";

    /**
     * A random id made on first use and kept in the Zaltator preferences.
     */
    public static synchronized String installationId(Context ctx) {
        String id = Utils.getZaltatorPreferences(ctx).getString(PREF_KEY_INSTALLATION_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            Utils.getZaltatorPreferences(ctx).edit().putString(PREF_KEY_INSTALLATION_ID, id).commit();
        }
        return id;
    }

    public static String deviceId(Context ctx) {
        return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
