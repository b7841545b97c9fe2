/*
 * Builds a snapshot of the host app's own package for Gson to serialize, with one @Expose field
 * and snake_case @SerializedName key per value. getAppInfo fills the package name and app id from
 * the context first. It then fills version and install times from PackageManager, and finally a
 * file URI for app_icon.png in the directory returned by Utils.getZaltatorDir.
 */
package com.zaltator.entities;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.zaltator.Utils;
import com.zaltator.managers.ZaltatorManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AppInfo {

    @SerializedName("package_name")
    @Expose
    public String packageName;

    @SerializedName("app_id")
    @Expose
    public String appId;

    @SerializedName("version_name")
    @Expose
    public String versionName;

    @SerializedName("version_code")
    @Expose
    public Integer versionCode;

    @SerializedName("app_icon_uri")
    @Expose
    public String appIconUri;

    @SerializedName("first_install_time")
    @Expose
    public String firstInstallTime;

    @SerializedName("last_update_time")
    @Expose
    public String lastUpdateTime;

    public static AppInfo getAppInfo(Context context) {
        AppInfo info = new AppInfo();
        info.packageName = context.getPackageName();
        PackageManager packageManager = context.getPackageManager();
        info.appId = ZaltatorManager.getInstance().getZaltatorAppId(context);

        // Looks up the app's own package with flags 0. If the lookup throws, versionName,
        // versionCode and both time fields stay null while the other fields are still filled.
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            info.versionName = packageInfo.versionName;
            info.versionCode = packageInfo.versionCode;
            // PackageInfo times are epoch milliseconds. Each is wrapped in a Date and formatted in
            // the default time zone as year-month-day followed by 24-hour time with seconds.
            SimpleDateFormat dtFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date firstInstallTime = new Date(packageInfo.firstInstallTime);
            info.firstInstallTime = dtFormat.format(firstInstallTime);
            Date lastUpdateTime = new Date(packageInfo.lastUpdateTime);
            info.lastUpdateTime = dtFormat.format(lastUpdateTime);
        } catch (PackageManager.NameNotFoundException e) {
        }

        // The URI is built whether or not the icon file exists, since File.toURI does not check
        // the disk.
        File icon = new File(Utils.getZaltatorDir(context), "app_icon.png");
        info.appIconUri = icon.toURI().toString();

        return info;
    }
}
