package com.telsafen.geoworld.models.enums;

/**
 * What a form does. The key is the verb shown in titles, e.g. "Add Award", "Edit Language".
 */
public enum Mode {
    CREATE("Add"), EDIT("Edit"), DELETE("Delete");

    private final String key;


    Mode(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

}
