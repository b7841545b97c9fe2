/*
 * Reports whether the device has NFC and whether it is turned on, as two Gson-exposed flags built
 * by getNfcInfo.
 */
package com.zaltator.entities;

import android.content.Context;
import android.nfc.NfcAdapter;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class NfcInfo {

    @SerializedName("available")
    @Expose
    public boolean available;

    @SerializedName("enabled")
    @Expose
    public boolean enabled;

    public static NfcInfo getNfcInfo(Context context) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        NfcInfo info = new NfcInfo();
        // NfcAdapter.getDefaultAdapter gives null without NFC hardware, so enabled is asked only
        // of a real adapter.
        info.available = adapter != null;
        info.enabled = adapter != null && adapter.isEnabled();
        return info;
    }
}
