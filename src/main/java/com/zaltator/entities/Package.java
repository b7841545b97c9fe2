/*
 * Manages one named archive on disk. The constructor fixes the <name>.zip path and makes sure both
 * the archive and extraction directories exist. The archive is then filled either by
 * downloadArchive, from a URL set through setRemoteUrl, or by getArchiveFromRaw, from a bundled
 * raw resource. extract unpacks it into the extraction directory. Each of these steps reports
 * failure by returning false rather than throwing, so the caller chooses the order and any
 * fallback. The download path remembers the server's ETag in shared preferences under a key built
 * from the package name.
 */
package com.zaltator.entities;

import android.content.Context;
import android.content.SharedPreferences;

import com.zaltator.R;
import com.zaltator.Utils;
import com.zaltator.managers.Logger;
import com.zaltator.managers.MixpanelManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Package represents a dynamic package.
 * The package archive is downloaded or copied from resources and then extracted.
 */
public class Package {

    /**
     * Chunk size for every copy loop and for the BufferedOutputStream used during extraction.
     */
    private static final int BUFFER_SIZE = 4096;

    private String mRemoteUrl;
    private String mName;
    private File mLocalArchiveDirectory;
    private File mLocalArchiveFile;
    private File mLocalExtractedDirectory;
    /**
     * Preference key holding the last stored ETag; it is null until setRemoteUrl has run.
     */
    private String mPrefKeyEtag;

    /**
     * Throws IOException when either directory is missing and mkdirs fails; an existing directory
     * is reused as it is. With the name "infra", the archive path is archiveDirectory/infra.zip.
     */
    public Package(String name, File archiveDirectory, File extractedDirectory) throws IOException {
        mName = name;
        mLocalArchiveDirectory = archiveDirectory;
        mLocalArchiveFile = new File(archiveDirectory, String.format("%s.zip", mName));
        if (mLocalArchiveDirectory.isDirectory()) {
            // the directory exist. proceed
        } else {
            // directory doesn't exists. try create it
            if (!mLocalArchiveDirectory.mkdirs()) {
                Logger.e("Package", "failed to create the archive folder", null, mLocalArchiveDirectory.getAbsolutePath());
                throw new IOException("cannot create zaltator archive directory");
            }
        }

        mLocalExtractedDirectory = extractedDirectory;
        if (mLocalExtractedDirectory.isDirectory()) {
            // the directory exist. proceed
        } else {
            // directory doesn't exists. try create it
            if (!mLocalExtractedDirectory.mkdirs()) {
                Logger.e("Package", "failed to create the destination folder", null, mLocalExtractedDirectory.getAbsolutePath());
                throw new IOException("cannot create zaltator destination directory");
            }
        }
    }

    /**
     * Must run before downloadArchive, which reads both the URL and the ETag key. The name "infra"
     * gives the key pack_infra_etag.
     */
    public void setRemoteUrl(Context context, String remoteUrl) {
        mRemoteUrl = remoteUrl;
        mPrefKeyEtag = String.format("pack_%s_etag", mName);
    }

    public boolean downloadArchive(Context context) {
        boolean result = true;
        InputStream in = null;
        FileOutputStream out = null;

        try {
            Logger.v("Package", String.format("downloading '%s' package...", mName));
            MixpanelManager.getInstance(context).sendModuleState(MixpanelManager.ModuleName.PackageDownloader, MixpanelManager.ModuleState.Start);
            Logger.v("Package", "downloading package from url: " + mRemoteUrl);

            final SharedPreferences sharedPref = Utils.getZaltatorPreferences(context);
            // The ETag saved by the last successful download, or null if none has been saved.
            final String lastEtag = sharedPref.getString(mPrefKeyEtag, null);
            URL url = new URL(mRemoteUrl);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("User-Agent", "Android");
            urlConnection.setRequestProperty("ETag", lastEtag);

            int responseCode = urlConnection.getResponseCode();
            // Any status other than 200 counts as failure. The connection is dropped and false is
            // returned, and neither the archive file nor the stored ETag changes. The finally
            // block still runs, with both streams null.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                final String responseCodeStr = "bad response code: " + responseCode;
                Logger.e("Package", responseCodeStr, null);
                urlConnection.disconnect();
                return false;
            } else {
                String etag = urlConnection.getHeaderField("ETag");
                if (etag == null) {
                    Logger.v("Package", "ETag is null");
                } else {
                    // Quotes are stripped before storing, so a header value of "abc" with its
                    // quotes is saved as abc.
                    etag = etag.replace("\"", "");
                }
                Logger.v("Package", "header: " + urlConnection.getHeaderFields());
                // read the data
                in = urlConnection.getInputStream();
                // The archive file is truncated and rewritten. If reading fails partway, a partial
                // archive remains, the IOException is logged and false is returned without
                // updating the ETag.
                out = new FileOutputStream(mLocalArchiveFile);
                byte[] buffer = new byte[BUFFER_SIZE];
                int count = 0;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                Logger.v("Package", "download is completed");
                urlConnection.disconnect();
                // store the etag in the preferences
                storeMetadataToPrefs(context, etag);
                MixpanelManager.getInstance(context).sendModuleState(MixpanelManager.ModuleName.PackageDownloader, MixpanelManager.ModuleState.Success);
            }
        } catch (IOException e) {
            Logger.e("Package", "error while downloading package", e);
            result = false;
        } finally {
            Logger.v("Package", "downloadArchive is finalizing");
            // Both streams are closed here on success and after an IOException. Close failures are
            // only logged and do not change the result.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Logger.e("Package", "error while closing httpInputStream", e);
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Logger.e("Package", "error while closing fileOutputStream", e);
                }
            }
        }

        return result;
    }

    /**
     * Copies the bundled R.raw.zaltator_infra resource to this package's archive path whatever
     * mName is; the name affects only the log and the target file name. The stored ETag is left
     * untouched.
     */
    public boolean getArchiveFromRaw(Context context) {
        boolean result = true;
        try {
            Logger.i("Package", String.format("copying '%s' package from resources...", mName));
            InputStream in = context.getApplicationContext().getResources().openRawResource(R.raw.zaltator_infra);
            FileOutputStream out = new FileOutputStream(mLocalArchiveFile);
            byte[] buff = new byte[BUFFER_SIZE];
            int read = 0;

            // read returns -1 at end of stream, which ends the copy.
            while ((read = in.read(buff)) > 0) {
                out.write(buff, 0, read);
            }

            in.close();
            out.close();
            Logger.v("Package", "package was copied");
        } catch (Exception e) {
            Logger.e("Package", "error while copy package from resources: ", e);
            result = false;
        }

        return result;
    }

    /**
     * Reads the archive written by either fill method and recreates its entries under the
     * extraction directory. The first bad entry ends the run with false, and files already written
     * stay on disk.
     */
    public boolean extract() {
        boolean result = true;
        ZipInputStream zin = null;

        try {
            Logger.v("Package", String.format("extracting '%s' package...", mName));
            zin = new ZipInputStream(new FileInputStream(mLocalArchiveFile));
            // Canonical paths resolve "." and ".." segments and symbolic links, so the check below
            // compares real locations.
            String destDirPath = mLocalExtractedDirectory.getCanonicalPath();
            ZipEntry ze = null;
            while ((ze = zin.getNextEntry()) != null) {
                File destFile = new File(mLocalExtractedDirectory, ze.getName());
                // reject entries that would be written outside the destination directory
                String destFilePath = destFile.getCanonicalPath();
                // An entry must resolve to the destination itself or to a path beneath it.
                // Appending the separator stops a sibling such as dest-other from passing the
                // prefix test for dest. An entry named ../x resolves outside the destination and
                // fails the whole extraction.
                if (!destFilePath.equals(destDirPath) && !destFilePath.startsWith(destDirPath + File.separator)) {
                    throw new IOException("zip entry is outside of the destination directory");
                }
                if (ze.isDirectory()) {
                    // An existing directory counts as success, so extracting over an earlier
                    // result works.
                    if (destFile.isDirectory() || destFile.mkdirs()) {
                        // Success
                    } else {
                        throw new IOException("failed to create directory");
                    }
                } else {
                    byte[] buffer = new byte[BUFFER_SIZE];
                    // Parent directories are created for each file entry because an archive need
                    // not list a directory entry before the files inside it.
                    destFile.getParentFile().mkdirs();
                    // With append set to false, a file left by an earlier extraction is
                    // overwritten.
                    FileOutputStream fout = new FileOutputStream(destFile, false);
                    BufferedOutputStream bufferOut = new BufferedOutputStream(fout, buffer.length);
                    int size = 0;
                    try {
                        while ((size = zin.read(buffer, 0, buffer.length)) != -1) {
                            bufferOut.write(buffer, 0, size);
                        }
                    } finally {
                        bufferOut.flush();
                        bufferOut.close();
                        fout.flush();
                        fout.close();
                        zin.closeEntry();
                    }
                }
            }

            zin.close();
            Logger.v("Package", "extracted successfully");
        } catch (Exception ex) {
            Logger.e("Package", "Unzip failed", ex);
            result = false;
        } finally {
            // Closes the zip stream on the failure path as well, where the close above was never
            // reached.
            if (zin != null) {
                try {
                    zin.close();
                } catch (Exception e) {
                    // won't report
                }
            }
        }

        return result;
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk asynchronously, so a
     * later read in the same process sees the new value.
     */
    private void storeMetadataToPrefs(Context context, String etag) {
        final SharedPreferences sharedPref = Utils.getZaltatorPreferences(context);
        final SharedPreferences.Editor sharedPrefsEditor = sharedPref.edit();
        sharedPrefsEditor.putString(mPrefKeyEtag, etag);
        sharedPrefsEditor.apply();
    }
}
