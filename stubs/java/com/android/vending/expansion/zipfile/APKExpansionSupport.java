/*
 * Stand-in for Google Play's APK expansion zip library (com.android.vending.expansion.zipfile):
 * opens the app's expansion (OBB) zip files from shared storage.
 */
package com.android.vending.expansion.zipfile;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class APKExpansionSupport {

    /**
     * The expansion zips of the app in <external storage>/Android/obb/<package>/:
     * main.<mainVersion>.<package>.obb and, for a patch version above 0, patch.<patchVersion>.<package>.obb
     * (whose entries replace the main zip's).
     */
    public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion) throws IOException {
        String pkg = ctx.getPackageName();
        File dir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + pkg);
        File main = new File(dir, "main." + mainVersion + "." + pkg + ".obb");
        if (patchVersion <= 0)
            return new ZipResourceFile(main);
        return new ZipResourceFile(main, new File(dir, "patch." + patchVersion + "." + pkg + ".obb"));
    }
}
