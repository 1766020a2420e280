/*
 * Lists who may see an item, each level paired with a display label and an integer code; Gson
 * reads and writes the code as a string, so JSON "-2" becomes CONNECTIONS, and each serialized
 * string matches the constant's integer value.
 */
package com.telsafen.geoworld.models.enums;

import com.google.gson.annotations.SerializedName;

public enum AccessLevel {
    @SerializedName("2")
    PUBLIC("Public", 2), @SerializedName("0")
    PRIVATE("Private", 0), @SerializedName("-2")
    CONNECTIONS("Connections", -2), @SerializedName("1")
    LOGGED_IN("Logged-in", 1);

    private final String key;
    private final Integer value;


    AccessLevel(String key, Integer value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Integer getValue() {
        return value;
    }


}
