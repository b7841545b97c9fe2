/*
 * Collects a description of the device and app into one Gson-serializable object and caches it in
 * static fields. getMetadata builds a fresh instance from AppInfo, Build, Locale, DisplayInfo,
 * NetworkInfo, TelephonyInfo, NfcInfo, BluetoothInfo, TimeZone and the private setters. It then
 * caches that instance together with the personal-data flag it was built for. Later calls with the
 * same flag reuse the instance and refresh only its Google Play services status and network info;
 * a call with a different flag rebuilds and replaces the cache. The camera and account setters
 * catch their own failures, so either can fail without aborting the rest of the build.
 */
package com.zaltator.entities;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Camera;
import android.os.Build;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.zaltator.Utils;
import com.zaltator.api.ZaltatorSDK;
import com.zaltator.managers.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class Metadata {

    private static final String PLATFORM_ANDROID = "android";

    /**
     * Holds the last instance whose build finished without throwing. A build that throws is still
     * returned to its caller but is never stored here.
     */
    private static Metadata sCachedMetadata = null;
    /**
     * The includePersonalData value that sCachedMetadata was built with. For example, a cache
     * built with false is not served to a call passing true; that call builds anew.
     */
    private static boolean sIsCachedMetadataIncludePersonalData;

    @SerializedName("platform")
    @Expose
    public String platform = PLATFORM_ANDROID;

    @SerializedName("app_info")
    @Expose
    public AppInfo appInfo;

    @SerializedName("os_version")
    @Expose
    public String osVersion;

    @SerializedName("api_level")
    @Expose
    public int apiLevel;

    @SerializedName("sdk_version_code")
    @Expose
    public int sdkVersionCode;

    @SerializedName("brand")
    @Expose
    public String brand;

    @SerializedName("manufacturer")
    @Expose
    public String manufacturer;

    @SerializedName("model")
    @Expose
    public String model;

    @SerializedName("device_id")
    @Expose
    public String deviceId;

    @SerializedName("number_of_cameras")
    @Expose
    public Integer numOfCameras;

    @SerializedName("cameras")
    @Expose
    public List<CameraInfo> cameras;

    @SerializedName("locale")
    @Expose
    public String locale;

    @SerializedName("screen")
    @Expose
    public DisplayInfo displayInfo;

    @SerializedName("network")
    @Expose
    public NetworkInfo networkInfo;

    @SerializedName("telephony")
    @Expose
    public TelephonyInfo telephonyInfo;

    @SerializedName("nfc")
    @Expose
    public NfcInfo nfcInfo;

    @SerializedName("bluetooth")
    @Expose
    public BluetoothInfo bluetoothInfo;

    @SerializedName("time_zone")
    @Expose
    public String timeZone;

    @SerializedName("google_play_services")
    @Expose
    public String googlePlayServices;

    @SerializedName("device_accounts")
    @Expose
    public List<AccountInfo> deviceAccounts;

    @SerializedName("user_agent")
    @Expose
    public String userAgent;

    /**
     * get metadata
     *
     * @param includePersonalData whether personal data should be included
     * @return the metadata; possibly partially filled if generating it failed
     */
    public static Metadata getMetadata(final Context context, final boolean includePersonalData) {
        Metadata metadata;

        // return if already fetched
        if (sCachedMetadata != null && sIsCachedMetadataIncludePersonalData == includePersonalData) {

            // dynamic members needs to be updated
            sCachedMetadata.updateDynamicMembers(context, includePersonalData);
            // The cached object is returned by reference, so every caller shares one instance.
            // Fields other than the two refreshed ones keep their values from the first build.
            metadata = sCachedMetadata;

        } else {

            metadata = new Metadata();

            // If any step below throws, the later fields stay unset and caching is skipped. The
            // caller gets a partially filled object, and the next call retries the full build.
            try {
                // init app metadata
                metadata.appInfo = AppInfo.getAppInfo(context);

                // init device metadata
                metadata.osVersion = Build.VERSION.RELEASE;
                metadata.apiLevel = Build.VERSION.SDK_INT;
                metadata.sdkVersionCode = ZaltatorSDK.SDK_VERSION_CODE;
                metadata.brand = Build.BRAND;
                metadata.manufacturer = Build.MANUFACTURER;
                metadata.model = Build.MODEL;
                metadata.deviceId = Id.deviceId(context);

                // init locale
                Locale locale = Locale.getDefault();
                if (locale != null)
                    metadata.locale = locale.toString();

                // init display metadata
                metadata.displayInfo = DisplayInfo.getDisplayInfo(context);


                //init camera metadata
                metadata.setCameras(context);
                // init network metadata
                metadata.networkInfo = NetworkInfo.getNetworkInfo(context, includePersonalData);

                // init telephonyInfo
                metadata.telephonyInfo = TelephonyInfo.getTelephonyInfo(context, includePersonalData);

                // init nfc info
                metadata.nfcInfo = NfcInfo.getNfcInfo(context);

                // init bluetooth info
                metadata.bluetoothInfo = BluetoothInfo.getBluetoothInfo(context);

                // init time zone
                final TimeZone tz = TimeZone.getDefault();
                metadata.timeZone = tz.getID();

                // init google play services info
                metadata.updateGooglePlayServicesStatus(context);

                // init accounts info
                metadata.setAccounts(context, includePersonalData);

                // cache metadata
                sCachedMetadata = metadata;
                sIsCachedMetadataIncludePersonalData = includePersonalData;

            } catch (Exception ex) {
                Logger.w("Metadata", "failed to generate metadata", ex);
            }
        }

        return metadata;
    }

    /**
     * Refreshes only the two values that may change between calls. The flag passed in matches the
     * one the cache was built with, so network details stay consistent with it.
     */
    private void updateDynamicMembers(final Context context, final boolean includePersonalData) {
        // update play services status
        updateGooglePlayServicesStatus(context);

        // update network info
        networkInfo = NetworkInfo.getNetworkInfo(context, includePersonalData);
    }

    /**
     * checks if play services are available
     */
    private void updateGooglePlayServicesStatus(final Context context) {
        try {
            int gpsStatus =
                    GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
            // Status codes not listed fall to default and leave googlePlayServices unchanged: null
            // on a fresh object, or the previous reading on a cached one.
            switch (gpsStatus) {
                case ConnectionResult.SUCCESS:
                    googlePlayServices = "available";
                    break;
                case ConnectionResult.SERVICE_MISSING:
                    googlePlayServices = "missing";
                    break;
                case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                    googlePlayServices = "out of date";
                    break;
                case ConnectionResult.SERVICE_DISABLED:
                    googlePlayServices = "disabled";
                    break;
                case ConnectionResult.SERVICE_INVALID:
                    googlePlayServices = "invalid";
                    break;
                default:
                    break;
            }
        } catch (RuntimeException ex) {
            // A RuntimeException from the availability check is reported as "not configured"
            // instead of failing the whole build.
            googlePlayServices = "not configured";
        } catch (NoClassDefFoundError err) {
            // NoClassDefFoundError is thrown when the Play services classes are absent from the
            // app at runtime.
            googlePlayServices = "not included";
        }
    }

    /**
     * Sets account information
     */
    private void setAccounts(final Context context, final boolean includePersonalInfo) {
        try {
            // Accounts are read only when GET_ACCOUNTS is granted and personal data is requested.
            // Otherwise deviceAccounts stays null rather than empty.
            if (Utils.checkPermission(context, Manifest.permission.GET_ACCOUNTS) && includePersonalInfo) {
                final AccountManager manager = AccountManager.get(context);
                final Account[] accounts = manager.getAccounts();
                // The list is assigned before the loop, so a failure while copying keeps the
                // entries added so far.
                deviceAccounts = new ArrayList<>(accounts.length);
                for (Account account : accounts) {
                    final AccountInfo accountInfo =
                            new AccountInfo(account.type,
                                    account.name);
                    deviceAccounts.add(accountInfo);
                }
            }
        } catch (Exception ex) {
            Logger.e("Metadata", "setAccounts failed. ignoring", ex);
        }
    }

    /**
     * Sets camera information
     */
    @SuppressLint("NewApi")
    private void setCameras(Context context) {
        try {
            // Each index from 0 to numOfCameras minus 1 gets one entry in index order; for
            // example, two cameras give entries for indices 0 and 1.
            numOfCameras = Camera.getNumberOfCameras();
            cameras = new ArrayList<>(numOfCameras);
            for (int i = 0; i < numOfCameras; i++) {
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(i, cameraInfo);
                CameraInfo camInfo = new CameraInfo();
                camInfo.isFront = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;

                Camera camera = null;
                // Each camera is opened briefly to read its current picture size. If opening or
                // reading fails, the entry is still added with only the facing flag filled and
                // width and height left unset.
                try {
                    camera = Camera.open(i);
                    Camera.Size pictureSize = camera.getParameters().getPictureSize();
                    camInfo.width = pictureSize.width;
                    camInfo.height = pictureSize.height;
                } catch (Throwable t) {
                } finally {
                    // Releasing in finally hands the camera back even when reading its parameters
                    // throws. A camera left open cannot be opened again until it is released.
                    if (camera != null) camera.release();
                }
                cameras.add(camInfo);
            }
        } catch (Throwable ex) {
            // An outer failure leaves numOfCameras set while cameras holds only the entries built
            // before the failure.
            Logger.w("Metadata", "setCameras failed. ignoring", ex);
        }
    }
}
