/*
 * Collects the carrier name, the SIM's country and the radio type from TelephonyManager into a
 * JSON-ready object.
 */
package com.zaltator.entities;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TelephonyInfo {

    @SerializedName("operator_name")
    @Expose
    public String operatorName;

    @SerializedName("sim_country")
    @Expose
    public String simCountry;

    @SerializedName("phone_type")
    @Expose
    public int phoneType;

    /**
     * Carrier facts only; nothing personal is read.
     */
    public static TelephonyInfo getTelephonyInfo(Context context, boolean includePersonalData) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        TelephonyInfo info = new TelephonyInfo();
        // This is the name of the network currently registered on, which can differ from the SIM's
        // issuer when roaming.
        info.operatorName = manager.getNetworkOperatorName();
        // The SIM provider's country as a lowercase ISO 3166 code, such as "us".
        info.simCountry = manager.getSimCountryIso();
        // The raw TelephonyManager constant is kept, for example 1 for PHONE_TYPE_GSM.
        info.phoneType = manager.getPhoneType();
        return info;
    }
}
