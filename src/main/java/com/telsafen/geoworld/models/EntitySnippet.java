/*
 * Holds an entity summary (name, type string, id and thumbnail) set once in the constructor and
 * only read afterwards, with no setters.
 */
package com.telsafen.geoworld.models;

public class EntitySnippet {

    private String name;
    private String type;
    private String thumbnail;
    private int id;

    public EntitySnippet(String name, String type, int id, String thumbnail) {
        this.name = name;
        this.type = type;
        this.id = id;
        this.thumbnail = thumbnail;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public int getId() {
        return id;
    }
}
