/*
 * Holds one question tag with its name and id plus the name and id of its parent category.
 * Question filters tags by that parent name. Serializable, so tags can travel with a serialized
 * Question.
 */
package com.telsafen.geoworld.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class QuestionTag implements Serializable {
    private String name;
    int id;
    @SerializedName("parent_name")
    private String parentName;
    @SerializedName("parent_id")
    int parentId;

    public String getName() {
        return this.name;
    }

    public int getId() {
        return this.id;
    }

    public String getParentName() {
        return this.parentName;
    }

    public int getParentId() {
        return this.parentId;
    }
}
