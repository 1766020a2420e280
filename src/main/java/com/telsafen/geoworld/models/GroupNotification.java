/*
 * Holds a group's notification setting: the group id, its name and whether notifications are on.
 * No constructor or setter here assigns the fields, so the flag reads false unless it is set from
 * outside these methods.
 */
package com.telsafen.geoworld.models;

import java.io.Serializable;

public class GroupNotification implements Serializable{
    private int id;
    private String name;
    private boolean notifications;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isNotifications() {
        return notifications;
    }
}
