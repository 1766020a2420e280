/*
 * Gson-mapped author of a comment, with ids, name, type, photo URL and an intro that the getters
 * can shorten.
 */
package com.telsafen.geoworld.models;

import com.google.gson.annotations.SerializedName;

public class Commentator {
    @SerializedName("profile_id")
    private int profileId;

    @SerializedName("page_id")
    private int pageId;

    @SerializedName("entity_id")
    private int entityId;

    @SerializedName("intro")
    private String intro;

    @SerializedName("name")
    private String name;

    @SerializedName("type")
    private String type;

    @SerializedName("photo")
    private String photoUrl;

    public int getProfileId() {
        return profileId;
    }

    public int getPageId() {
        return pageId;
    }

    public int getEntityId() {
        return entityId;
    }

    public String getIntro() {
        // Over 100 characters, returns the first 99 plus "...", 102 characters in all.
        if(intro != null && intro.length() > 100){
            return intro.substring(0, 99) + "...";
        }
        return intro;
    }

    public String getIntro(int maxLength){
        // Keeps maxLength - 1 characters plus "...": maxLength 10 on a 15-character intro gives 9
        // + 3 = 12 characters; maxLength must be at least 1 for substring to accept the end index.
        if(intro != null && intro.length() > maxLength){
            return intro.substring(0, maxLength - 1) + "...";
        }
        return intro;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }
}
