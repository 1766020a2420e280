package com.telsafen.geoworld.models;

import java.io.Serializable;

/**
 * A place: its label (e.g. "Lyon, France") and coordinates.
 */
public class Location implements Serializable {
    private String label;
    private double latitude;
    private double longitude;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * The text shown for the place, which is its label.
     */
    public String verbose() {
        return label;
    }

    /**
     * The form value "label@latitude@longitude", e.g. "Lyon, France@45.76@4.83".
     */
    public String getAsInputString() {
        return label + "@" + latitude + "@" + longitude;
    }
}
