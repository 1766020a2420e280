/*
 * Gson-mapped activity feed entry: its id, action and entity types, the user, profile, page, group
 * and entity ids involved, timestamps, a connection string and the ActivityInfo detail payload.
 * After parsing only info can be replaced, through setInfo.
 */
package com.telsafen.geoworld.models;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class ActivityItem {

    @SerializedName("id")
    private int id;

    @SerializedName("entity_type")
    private String entityType;

    @SerializedName("action_type")
    private String actionType;

    /**
     * Ids are ints, so any id absent from the JSON reads as 0.
     */
    @SerializedName("user_id")
    private int userId;

    @SerializedName("profile_id")
    private int profileId;

    @SerializedName("page_id")
    private int pageId;

    @SerializedName("group_id")
    private int groupId;

    @SerializedName("entity_id")
    private int entityId;

    @SerializedName("connection_is")
    private String connectionIs;

    @SerializedName("created_at")
    private Date createdAt;

    @SerializedName("updated_at")
    private Date updatedAt;

    @SerializedName("info")
    private ActivityInfo info;

    public ActivityInfo getInfo() {
        return info;
    }

    public String getConnectionIs() {
        return connectionIs;
    }

    public int getId() {
        return id;
    }

    public String getEntityType() {
        return entityType;
    }

    public int getEntityId() {
        return entityId;
    }

    public String getActionType() {
        return actionType;
    }

    public int getUserId() {
        return userId;
    }

    public int getProfileId() {
        return profileId;
    }

    public int getPageId() {
        return pageId;
    }

    public int getGroupId() {
        return groupId;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setInfo(ActivityInfo info) {
        this.info = info;
    }

    /**
     * Requires info to be non-null; an entry counts as a share exactly when its info carries a
     * share_info object, whatever that map contains.
     */
    public boolean isShare() {
        return getInfo().getShareInfo() != null;
    }


}
