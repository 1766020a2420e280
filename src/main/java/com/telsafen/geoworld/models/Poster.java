/*
 * Summarizes who wrote a post: profile, page and entity ids, name, type, photo and a short intro.
 * The intro can be cut to a fixed or a caller-given length, with "..." appended.
 */
package com.telsafen.geoworld.models;

import com.google.gson.annotations.SerializedName;

public class Poster {
    @SerializedName("profile_id")
    private int profileId;
    @SerializedName("page_id")
    private int pageId;
    @SerializedName("entity_id")
    private int entityId;
    private String name;
    private String type;
    private String intro;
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

    /**
     * Texts over 100 characters keep their first 99 and gain "...", so a 150-character intro comes
     * back 102 characters long; exactly 100 passes unchanged.
     */
    public String getIntro() {
        if (this.intro != null && this.intro.length() > 100) {
            return this.intro.substring(0, 99) + "...";
        }
        return this.intro;
    }

    /**
     * Keeps maxLength - 1 characters plus "...". With 50, a 60-character intro returns 52
     * characters. When the intro is longer, maxLength must be at least 1, or substring gets a
     * negative end and throws.
     */
    public String getIntro(int maxLength) {
        if (this.intro != null && this.intro.length() > maxLength) {
            return this.intro.substring(0, maxLength - 1) + "...";
        }
        return this.intro;
    }

    public String getName() {
        return this.name;
    }

    public String getType() {
        return this.type;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }
}
