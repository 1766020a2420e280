/*
 * Holds one reply inside a group discussion, mapped from snake_case JSON keys. It carries the
 * poster's id, name, intro, image URL and type string, plus the reply text and its created/updated
 * timestamps, which are also offered as Joda DateTime values.
 */
package com.telsafen.geoworld.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

import org.joda.time.DateTime;

public class GroupDiscussionReply implements Serializable{
    private int id;
    @SerializedName("group_discussion_id")
    private String groupDiscussionId;
    @SerializedName("poster_type")
    private String posterType;
    @SerializedName("poster_name")
    private String posterName;
    @SerializedName("poster_id")
    private int posterId;
    @SerializedName("poster_intro")
    private String posterIntro;

    @SerializedName("created_at")
    private Date createdAt;
    @SerializedName("updated_at")
    private Date updatedAt;
    @SerializedName("reply")
    private String reply;
    @SerializedName("poster_image_url")
    private String posterImageUrl;

    public int getId() {
        return id;
    }

    public String getPosterName() {
        return posterName;
    }

    public int getPosterId(){
        return posterId;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public DateTime getCreatedAtDateTime(){
        // A null Date becomes the current instant in Joda, so a missing timestamp reads as "now";
        // getUpdatedAtDateTime behaves the same way.
        return new DateTime(createdAt);
    }

    public DateTime getUpdatedAtDateTime(){
        return new DateTime(updatedAt);
    }

    public String getReply() {
        return reply;
    }

    public String getPosterImageUrl() {return posterImageUrl;}

    public Type getPosterType() {
        // Only "profile" gives INDIVIDUAL and anything else PAGE; posterType must be non-null.
        return posterType.equals("profile") ? Type.INDIVIDUAL : Type.PAGE;
    }

    public String getPosterIntro(){
        return posterIntro;
    }

    /**
     * Its own enum, distinct from GroupDiscussion.Type despite the matching constants.
     */
    public static enum Type {
        INDIVIDUAL,
        PAGE
    }
}
