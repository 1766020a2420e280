/*
 * Marks whether an item was newly created (CREATE) or changed (EDIT); the templates shown treat
 * every value other than CREATE as an update.
 */
package com.telsafen.geoworld.models.enums;

public enum ActionType {
    CREATE,
    EDIT
}
