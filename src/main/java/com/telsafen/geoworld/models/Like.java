/*
 * Records one like against a profile id or a page id. Static helpers report whether a given
 * entity, or the current one from ConstantValuesHelper, appears in a list of such likes.
 */
package com.telsafen.geoworld.models;

import com.telsafen.geoworld.helpers.ConstantValuesHelper;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Like implements Serializable{
    @SerializedName("page_id")
    private int pageId;
    @SerializedName("profile_id")
    private int profileId;
    @SerializedName("photo")
    private String photo;
    @SerializedName("name")
    private String name;

    public int getProfileId() {
        return profileId;
    }

    public int getPageId() {
        return pageId;
    }

    public String getName() {
        return name;
    }

    public String getPhoto() {
        return photo;
    }

    public void setProfileId(int profileId) {
        this.profileId = profileId;
    }

    public void setPageId(int pageId) {
        this.pageId = pageId;
    }

    /**
     * Reads the current entity at call time, so the answer follows whichever profile or page is
     * active then.
     */
    public static boolean currentEntityHasLiked(List<Like> likes){
        ActionEntity currentEntity = ConstantValuesHelper.getCurrentEntity();

        return hasLiked(likes, currentEntity);
    }

    /**
     * For a "profile" entity only profileId is compared, and for a "page" entity only pageId. A
     * profile with id 12 matches a like whose profileId is 12, whatever its pageId holds. Any
     * other entity type never matches. An empty list gives false; the list and the entity must be
     * non-null.
     */
    public static boolean hasLiked(List<Like> likes, ActionEntity entity){
        for (Like like : likes) {
            if((entity.getEntityType().equals("profile") && entity.getId() == like.getProfileId()) ||
                    (entity.getEntityType().equals("page") && entity.getId() == like.getPageId()))
                return true;
        }
        return false;
    }
}
