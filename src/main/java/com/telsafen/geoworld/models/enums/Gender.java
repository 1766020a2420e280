package com.telsafen.geoworld.models.enums;

import com.google.gson.annotations.SerializedName;

/**
 * Gson reads and writes each constant as its key, "Male" or "Female".
 */
public enum Gender {
    @SerializedName("Male") MALE("Male"), @SerializedName("Female") FEMALE("Female");

    private final String key;


    Gender(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

}
