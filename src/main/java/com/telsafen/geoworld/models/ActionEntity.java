/*
 * Default acting entity: id -1, no entity type, and permission to delete no activity item.
 */
package com.telsafen.geoworld.models;

public class ActionEntity extends Entity {

    @Override
    public int getId() {
        return -1;
    }

    @Override
    public String getEntityType() {
        return null;
    }

    public boolean canDeleteActivity(ActivityItem activityItem) {
        return false;
    }

}
