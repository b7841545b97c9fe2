/*
 * Reports whether the device has a Bluetooth adapter and whether it is switched on, as two
 * Gson-exposed flags built by getBluetoothInfo.
 */
package com.zaltator.entities;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BluetoothInfo {

    @SerializedName("available")
    @Expose
    public boolean available;

    @SerializedName("enabled")
    @Expose
    public boolean enabled;

    public static BluetoothInfo getBluetoothInfo(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothInfo info = new BluetoothInfo();
        // getDefaultAdapter gives null on a device without Bluetooth; testing for null first
        // yields available=false and enabled=false there instead of a call on null.
        info.available = adapter != null;
        info.enabled = adapter != null && adapter.isEnabled();
        return info;
    }
}
