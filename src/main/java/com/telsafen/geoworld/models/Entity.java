package com.telsafen.geoworld.models;

/**
 * Has no fields or methods.
 */
public class Entity {
}
