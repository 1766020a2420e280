/*
 * A Gson-mapped album photo: id, filename and the image text can only be read, while title,
 * description and likes can be replaced through their setters.
 */
package com.telsafen.geoworld.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * A photo of an album. The image itself travels as base64 text in src64.
 */
public class Photo implements Serializable {
    private int id;
    private String title;
    private String description;
    private String filename;

    /**
     * Naming the key explicitly keeps the JSON key "src64" even if the Java field is renamed.
     */
    @SerializedName("src64")
    private String src64;

    @SerializedName("likes")
    private List<Like> likes;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getFilename() {
        return filename;
    }

    public String getSrc64() {
        return src64;
    }

    public List<Like> getLikes() {
        return likes;
    }

    public void setLikes(List<Like> likes) {
        this.likes = likes;
    }
}
