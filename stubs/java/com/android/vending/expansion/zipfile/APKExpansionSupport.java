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
     * The main expansion zip of the app: <external storage>/Android/obb/<package>/main.<mainVersion>.<package>.obb
     * (the project has no patch zip and passes patch version 0).
     */
    public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion) throws IOException {
        String pkg = ctx.getPackageName();
        return new ZipResourceFile(new File(Environment.getExternalStorageDirectory(), "Android/obb/" + pkg + "/main." + mainVersion + "." + pkg + ".obb"));
    }
}
