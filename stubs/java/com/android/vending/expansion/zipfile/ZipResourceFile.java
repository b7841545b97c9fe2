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

    private final File mFile;
    private final ZipFile mZip;

    ZipResourceFile(File file) throws IOException {
        mFile = file;
        mZip = ZipFile.builder().setFile(file).get();
    }

    /** The entry's data, or null when the zip has no such entry. */
    public InputStream getInputStream(String name) throws IOException {
        ZipArchiveEntry entry = mZip.getEntry(name);
        return entry == null ? null : mZip.getInputStream(entry);
    }

    /**
     * A descriptor for the entry's bytes within the zip file; null when there is no such entry or it is
     * compressed (only a STORED entry lies in the file as it is).
     */
    public AssetFileDescriptor getAssetFileDescriptor(String name) throws FileNotFoundException {
        ZipArchiveEntry entry = mZip.getEntry(name);
        if (entry == null || entry.getMethod() != ZipEntry.STORED)
            return null;
        ParcelFileDescriptor fd = ParcelFileDescriptor.open(mFile, ParcelFileDescriptor.MODE_READ_ONLY);
        return new AssetFileDescriptor(fd, entry.getDataOffset(), entry.getSize());
    }
}
