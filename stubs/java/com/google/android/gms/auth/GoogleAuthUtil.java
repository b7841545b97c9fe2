/*
 * Stand-in for Google Play services' GoogleAuthUtil: no token server can be reached here, so no
 * OAuth token is ever given.
 */
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public class GoogleAuthUtil {
	public static String getToken(Context context, String accountName, String scope) throws IOException {
		throw new IOException("no token server reachable for " + accountName + " (" + scope + ")");
	}
}
