/*
 * Stand-in for Google Play's APK expansion zip library (com.android.vending.expansion.zipfile):
 * reads entries of the expansion zips. The zip format itself is read by commons-compress.
 */
package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

public class ZipResourceFile {

    private final File[] mFiles;
    private final ZipFile[] mZips;

    /** Later zips' entries replace earlier ones of the same name. */
    ZipResourceFile(File... files) throws IOException {
        mFiles = files;
        mZips = new ZipFile[files.length];
        for (int i = 0; i < files.length; i++)
            mZips[i] = ZipFile.builder().setFile(files[i]).get();
    }

    /** The index of the last zip holding the entry, or -1. */
    private int indexOf(String name) {
        int i = mZips.length - 1;
        while (i >= 0 && mZips[i].getEntry(name) == null)
            i--;
        return i;
    }

    /** The entry's data, or null when no zip holds it. */
    public InputStream getInputStream(String name) throws IOException {
        int i = indexOf(name);
        return i < 0 ? null : mZips[i].getInputStream(mZips[i].getEntry(name));
    }

    /**
     * A descriptor for the entry's bytes within its zip file; null when no zip holds it or it is
     * compressed (only a STORED entry lies in the file as it is).
     */
    public AssetFileDescriptor getAssetFileDescriptor(String name) throws FileNotFoundException {
        int i = indexOf(name);
        if (i < 0)
            return null;
        ZipArchiveEntry entry = mZips[i].getEntry(name);
        if (entry.getMethod() != ZipEntry.STORED)
            return null;
        ParcelFileDescriptor fd = ParcelFileDescriptor.open(mFiles[i], ParcelFileDescriptor.MODE_READ_ONLY);
        return new AssetFileDescriptor(fd, entry.getDataOffset(), entry.getSize());
    }
}
