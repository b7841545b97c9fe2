/*
 * Copies the screen size in pixels and the density in dots per inch from the context's resources
 * into a JSON-ready object, through the static factory getDisplayInfo.
 */
package com.zaltator.entities;

import android.content.Context;
import android.util.DisplayMetrics;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DisplayInfo {

    @SerializedName("width")
    @Expose
    public int width;

    @SerializedName("height")
    @Expose
    public int height;

    @SerializedName("density_dpi")
    @Expose
    public int densityDpi;

    public static DisplayInfo getDisplayInfo(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        DisplayInfo info = new DisplayInfo();
        info.width = metrics.widthPixels;
        info.height = metrics.heightPixels;
        // densityDpi is the density bucket value, such as 160 for mdpi or 320 for xhdpi, not a
        // measured physical density.
        info.densityDpi = metrics.densityDpi;
        return info;
    }
}
