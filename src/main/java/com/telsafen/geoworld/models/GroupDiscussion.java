/*
 * Holds one discussion topic in a group, mapped from snake_case JSON keys. It carries the opening
 * post, poster and last-actor details, replies, tags and likes. Each java.util.Date field is also
 * offered as a Joda DateTime. The "profile"/other type strings become the nested Type enum.
 * currentEntityIsPoster compares the poster with the current entity that ConstantValuesHelper
 * holds, checking both kind and id.
 */
package com.telsafen.geoworld.models;

import com.telsafen.geoworld.helpers.ConstantValuesHelper;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;

public class GroupDiscussion implements Serializable{
    private int id;
    @SerializedName("group_id")
    private int groupId;
    @SerializedName("last_actor_type")
    private String lastActorType;
    private String title;
    @SerializedName("reply_count")
    private int replyCount;
    @SerializedName("last_actor_name")
    private String lastActorName;
    @SerializedName("created_at")
    private Date createdAt;
    @SerializedName("updated_at")
    private Date updatedAt;
    @SerializedName("last_actor_id")
    private int lastActorId;
    @SerializedName("last_replied_at")
    private Date lastRepliedAt;
    @SerializedName("post")
    private String post;
    @SerializedName("poster_intro")
    private String posterIntro;
    @SerializedName("poster_image_url")
    private String posterImageUrl;
    @SerializedName("poster_name")
    private String posterName;
    @SerializedName("poster_type")
    private String posterType;
    @SerializedName("poster_id")
    private int posterId;
    @SerializedName("verbose_date")
    private String verboseDate;
    @SerializedName("video_url")
    private String videoUrl;
    private List<GroupDiscussionReply> replies;
    @SerializedName("tags")
    private List<String> tags;
    @SerializedName("likes")
    private List<Like> likes;

    public int getId() {
        return id;
    }

    public int getGroupId() {
        return groupId;
    }

    public String getLastActorType() {
        return lastActorType;
    }

    public String getTitle() {
        return title;
    }

    public int getReplyCount() {
        return replyCount;
    }

    public String getLastActorName() {
        return lastActorName;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public Date getLastRepliedAt() { return lastRepliedAt; }

    public DateTime getCreatedAtDateTime(){
        // Joda treats a null Date as "now", so a missing created_at yields the current instant
        // rather than an error; the two getters below behave the same way.
        return new DateTime(createdAt);
    }

    public DateTime getUpdatedAtDateTime(){
        return new DateTime(updatedAt);
    }

    public DateTime getLastRepliedAtDateTime(){
        return new DateTime(lastRepliedAt);
    }

    public int getLastActorId() {
        return lastActorId;
    }

    public Type getActorType() {
        // Only "profile" maps to INDIVIDUAL and any other string to PAGE; lastActorType must be
        // non-null because equals is called on it.
        return lastActorType.equals("profile") ? Type.INDIVIDUAL : Type.PAGE;
    }

    public String getPost() {
        return post;
    }

    public String getPosterImageUrl() {
        return posterImageUrl;
    }

    public String getPosterName() {
        return posterName;
    }

    public Type getPosterType() {
        // Same mapping as getActorType, applied to posterType, which must also be non-null.
        return posterType.equals("profile") ? Type.INDIVIDUAL : Type.PAGE;
    }

    public int getPosterId(){
        return posterId;
    }

    public String getVerboseDate() {
        return verboseDate;
    }

    /**
     * Returns a boxed Boolean; any non-null URL, even an empty string, counts as having a video.
     */
    public Boolean hasVideo(){
        return videoUrl != null;
    }

    public String getVideoUrl() {return videoUrl;}

    public List<GroupDiscussionReply> getReplies() { return replies; }

    /**
     * Builds a fresh empty list on every call and does not read the tags field; getTags returns
     * the stored list.
     */
    public List<String> getTagsNames() {

        return new ArrayList<String>();
    }

    /**
     * True only when both kind and id match. With a current Profile of id 7 and a poster of type
     * "profile" with id 7, the result is true. A Page with id 7 gives false for that same poster.
     * A null current entity fails both instanceof tests and gives false.
     */
    public boolean currentEntityIsPoster() {
        ActionEntity currentEntity = ConstantValuesHelper.getCurrentEntity();

        int posterId = getPosterId();

        boolean posterIsProfile = (getPosterType() == Type.INDIVIDUAL);
        boolean posterIsPage = (getPosterType() == Type.PAGE);

        // && binds tighter than ||, so this reads as two complete tests, one for profiles and one
        // for pages, either of which suffices.
        return (currentEntity instanceof Profile && posterIsProfile && ((Profile)currentEntity).getId() == posterId ||
                currentEntity instanceof Page && posterIsPage && ((Page)currentEntity).getId() == posterId);
    }
    public List<String> getTags() {
        return tags;
    }

    public List<Like> getLikes(){
        return likes;
    }

    public String getPosterIntro(){
        return posterIntro;
    }

    /**
     * A separate enum from Contact.Type and GroupDiscussionReply.Type; the constants share names
     * but are not interchangeable.
     */
    public static enum Type {
        INDIVIDUAL,
        PAGE
    }
}
