/*
 * Stand-in for Google Play's APK expansion zip library (com.android.vending.expansion.zipfile):
 * the content provider that serves the entries of the expansion zip given to setAPKZipFile at
 * content://<authority>/<entry name> (the manifest declares <package>.provider.ZipFileContentProvider).
 */
package com.android.vending.expansion.zipfile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;

import java.io.FileNotFoundException;

public class APEZProvider extends ContentProvider {

    private static ZipResourceFile sZip;

    public static void setAPKZipFile(ZipResourceFile zip) {
        sZip = zip;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** The STORED entry named by the URI's path. */
    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        AssetFileDescriptor afd = sZip == null ? null : sZip.getAssetFileDescriptor(uri.getPath().substring(1));
        if (afd == null)
            throw new FileNotFoundException(uri.toString());
        return afd;
    }

    // The entries are only read as files: no table to query or change.
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
