/*
 * Read-only id/name pair exposed inverted: getValue returns the id and getKey the name; the
 * constructor assigns neither.
 */
package com.telsafen.geoworld.models;

public class FieldOfPractice{
    private int id;
    private String name;

    public FieldOfPractice() {
        // do nothing
    }

    public int getValue() {
        return this.id;
    }

    public String getKey() {
        return this.name;
    }
}
