package com.telsafen.geoworld.models;

/**
 * Declares the id and the entity type ("profile" or "page") that every entity reports.
 */
public abstract class Entity {

    public abstract int getId();

    public abstract String getEntityType();
}
