/*
 * Gson-mapped album owner: an id and a type string that Album.hasOwner compares with "profile" and
 * "page", a display name and photo, and a related group's id, name and photo.
 */
package com.telsafen.geoworld.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AlbumOwner implements Serializable {

    private int id;

    /**
     * Album.hasOwner calls equals on this value, so it must not be null there.
     */
    private String type;

    private String photo;
    private String name;

    @SerializedName("group_name")
    private String groupName;

    @SerializedName("group_id")
    private int groupId;

    @SerializedName("group_photo")
    private String groupPhoto;

    public int getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getPhoto() {
        return photo;
    }

    public String getName() {
        return name;
    }

    public String getGroupName() {
        return groupName;
    }

    public int getGroupId() {
        return groupId;
    }

    public String getGroupPhoto() {
        return groupPhoto;
    }
}
