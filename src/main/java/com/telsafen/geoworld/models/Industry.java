package com.telsafen.geoworld.models;

import java.io.Serializable;

/**
 * getKey returns the name, which is the label used by the industry maps.
 */
public class Industry implements Serializable {
    private String name;

    public String getName() {
        return name;
    }

    public String getKey() {
        return name;
    }
}
