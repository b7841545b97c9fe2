/*
 * Describes the active network for JSON: its type name, and whether it is connected and roaming.
 * getNetworkInfo reads these from ConnectivityManager.
 */
package com.zaltator.entities;

import android.content.Context;
import android.net.ConnectivityManager;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class NetworkInfo {

    @SerializedName("type")
    @Expose
    public String type;

    @SerializedName("connected")
    @Expose
    public boolean connected;

    @SerializedName("roaming")
    @Expose
    public boolean roaming;

    /**
     * The active network; nothing personal is read.
     */
    public static NetworkInfo getNetworkInfo(Context context, boolean includePersonalData) {
        // The platform's NetworkInfo is named in full because this class has the same simple name.
        android.net.NetworkInfo active = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        NetworkInfo info = new NetworkInfo();
        // With no active network, as in airplane mode, the fields keep their defaults: type null,
        // and connected and roaming false.
        if (active != null) {
            info.type = active.getTypeName();
            info.connected = active.isConnected();
            info.roaming = active.isRoaming();
        }
        return info;
    }
}
