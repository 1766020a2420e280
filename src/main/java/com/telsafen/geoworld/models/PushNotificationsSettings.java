/*
 * Holds one device's push notification record as read from JSON: id, device token and type,
 * timestamps and four boolean preferences, all read-only through getters.
 */
package com.telsafen.geoworld.models;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class PushNotificationsSettings {
    int id;
    /**
     * Token that identifies the device, mapped from device_token.
     */
    @SerializedName("device_token")
    private String deviceToken;
    @SerializedName("created_at")
    private Date createdAt;
    @SerializedName("updated_at")
    private Date updatedAt;
    /**
     * Each of the four preference flags is false when its key is missing from the JSON.
     */
    @SerializedName("notifications_email_mobile")
    boolean notificationsEmailMobile;
    @SerializedName("network_updates_email_mobile")
    boolean networkUpdatesEmailMobile;
    @SerializedName("major_announcements_email_mobile")
    boolean majorAnnouncementsEmailMobile;
    @SerializedName("index_announcements_email_mobile")
    boolean indexAnnouncementsEmailMobile;
    /**
     * Kept as a raw string, with no conversion to an enum.
     */
    @SerializedName("device_type")
    private String deviceType;

    public int getId() {
        return this.id;
    }

    public String getDeviceToken() {
        return this.deviceToken;
    }

    public Date getCreatedAt() {
        return this.createdAt;
    }

    public Date getUpdatedAt() {
        return this.updatedAt;
    }

    public boolean isNotificationsEmailMobile() {
        return notificationsEmailMobile;
    }

    public boolean isNetworkUpdatesEmailMobile() {
        return networkUpdatesEmailMobile;
    }

    public boolean isMajorAnnouncementsEmailMobile() {
        return majorAnnouncementsEmailMobile;
    }

    public boolean isIndexAnnouncementsEmailMobile() {
        return indexAnnouncementsEmailMobile;
    }

    public String getDeviceType() {
        return deviceType;
    }
}
