/*
 * Lists forms of address; Gson maps each one to its abbreviation including the dot, and getValue
 * returns the lowercase abbreviation, so DR gives "dr.".
 */
package com.telsafen.geoworld.models.enums;

import com.google.gson.annotations.SerializedName;

public enum Title {
    @SerializedName("Mr.") MR("Mr."), @SerializedName("Ms.") MS("Ms."), @SerializedName("Mrs.") MRS("Mrs."), @SerializedName("Dr.") DR("Dr."), @SerializedName("Prof.") PROF("Prof.");

    private final String key;


    Title(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return key.toLowerCase();
    }

}
