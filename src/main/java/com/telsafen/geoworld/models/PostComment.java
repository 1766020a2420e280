/*
 * Holds one comment on a post as read from JSON: its text, timestamps, likes and the Commentator
 * who wrote it, exposed read-only.
 */
package com.telsafen.geoworld.models;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

public class PostComment {
    int id;
    String comment;
    @SerializedName("created_at")
    private Date createdAt;
    @SerializedName("updated_at")
    private Date updatedAt;
    /**
     * Package-private, like id and comment, so classes in this package can set it directly.
     */
    Commentator commentator;
    @SerializedName("likes")
    private List<Like> likes;

    public int getId() {
        return this.id;
    }

    public String getComment() {
        return this.comment;
    }

    public Commentator getCommentator() {
        return this.commentator;
    }

    public Date getCreatedAt() {
        return this.createdAt;
    }

    public Date getUpdatedAt() {
        return this.updatedAt;
    }

    public List<Like> getLikes() {
        return likes;
    }
}
