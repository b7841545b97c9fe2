/*
 * Carries an account's type and name for JSON; the constructor sets both, and Gson writes them
 * under "type" and "name".
 */
package com.zaltator.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AccountInfo {

    @SerializedName("type")
    @Expose
    public String type;

    @SerializedName("name")
    @Expose
    public String name;

    public AccountInfo(String type, String name) {
        this.type = type;
        this.name = name;
    }
}
