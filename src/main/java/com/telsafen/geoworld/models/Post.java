/*
 * Holds a feed post as read from JSON: the poster's profile and page ids, text, timestamps, a
 * Poster summary, comments, photo and video URL lists and likes. Only the post text can be changed
 * after loading.
 */
package com.telsafen.geoworld.models;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

public class Post {
    /**
     * int ids read 0 when their key is absent, so a post by a page would usually carry 0 here.
     */
    @SerializedName("poster_profile_id")
    int posterProfileId;
    @SerializedName("poster_page_id")
    int posterPageId;
    int id;
    String post;
    @SerializedName("created_at")
    private Date createdAt;
    @SerializedName("updated_at")
    private Date updatedAt;
    Poster poster;
    /**
     * List fields stay null when their key is missing, so callers must check before iterating.
     */
    private List<PostComment> comments;
    private List<String> photos;
    private List<String> video;
    @SerializedName("likes")
    private List<Like> likes;

    public int getId() {
        return this.id;
    }

    public int getPosterProfileId() {
        return posterProfileId;
    }

    public int getPosterPageId() {
        return posterPageId;
    }

    public String getPost() {
        return this.post;
    }

    public void setPost(String post) {
        this.post = post;
    }

    public Date getCreatedAt() {
        return this.createdAt;
    }

    public Date getUpdatedAt() {
        return this.updatedAt;
    }

    public Poster getPoster() {
        return this.poster;
    }

    public List<PostComment> getComments() {
        return this.comments;
    }

    public List<String> getPhotos() {
        return photos;
    }

    public List<String> getVideo() {
        return video;
    }

    public List<Like> getLikes() {
        return likes;
    }
}
