/*
 * Plain Gson holder for one camera's facing and size; it has no factory, so whoever builds it sets
 * all three fields.
 */
package com.zaltator.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CameraInfo {

    @SerializedName("is_front")
    @Expose
    public boolean isFront;

    @SerializedName("width")
    @Expose
    public int width;

    @SerializedName("height")
    @Expose
    public int height;
}
