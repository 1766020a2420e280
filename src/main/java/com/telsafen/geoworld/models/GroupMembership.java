package com.telsafen.geoworld.models;

import com.google.gson.annotations.SerializedName;

/**
 * A member of a group, or a request to join it: a profile ("individual") or a page ("company",
 * "organization"), with its place for the members map. The status is "pending" or "accepted".
 */
public class GroupMembership {
    @SerializedName("entity_id")
    private int entityId;

    @SerializedName("entity_type")
    private String entityType;

    private String name;
    private String intro;

    @SerializedName("image_url")
    private String imageUrl;

    private String status;
    private double latitude;
    private double longitude;

    public int getEntityId() {
        return entityId;
    }

    public String getEntityType() {
        return entityType;
    }

    public String getName() {
        return name;
    }

    public String getIntro() {
        return intro;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
