/*
 * Holds a group record whose fields follow JSON keys, with @SerializedName mapping snake_case
 * names such as total_members and country_name onto camelCase fields. Besides plain getters, it
 * derives three values from the stored strings: a plain-text description, an open-membership flag
 * and a comma-joined location.
 */
package com.telsafen.geoworld.models;

import android.text.Html;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Group implements Serializable {
    public static final int SNIPPET_SIZE = 60;

    private int id;
    private String name;
    private String description;
    private String email;
    private String website;
    private String phone;
    private String fax;
    private String address;
    private String city;
    private String alias;
    @SerializedName("total_members")
    private int totalMembers;
    private String membership;
    @SerializedName("country_name")
    String countryName;
    @SerializedName("category_name")
    String categoryName;
    @SerializedName("category_id")
    String categoryId;
    @SerializedName("group_photo_url")
    String photoUrl;
    @SerializedName("group_photo_thumbnail_url")
    String thumbnailUrl;

    public String getCategoryId() { return categoryId; }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Html.fromHtml parses the markup into styled text and toString keeps only the characters, so
     * "<b>Hi</b> &amp; bye" becomes "Hi & bye".
     */
    public String getStrippedDescription() {
        return Html.fromHtml(description).toString();
    }

    public String getEmail() {
        return email;
    }

    public String getWebsite() {
        return website;
    }

    public String getPhone() {
        return phone;
    }

    public String getFax() {
        return fax;
    }

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public String getAlias() {
        return alias;
    }

    public int getTotalMembers() {
        return totalMembers;
    }

    public String getMembership() {
        return membership;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getCategoryName() {
        return categoryName;
    }

    /**
     * Exact, case-sensitive comparison against "open"; membership must be non-null, since equals
     * is called on it.
     */
    public boolean isOpen(){
        return membership.equals("open");
    }

    /**
     * Joins the non-null parts in the order address, city, country with ", ". Null parts are
     * skipped with no stray separator. Trace: address null, city "Oslo", country "Norway" gives
     * "Oslo, Norway"; all three null gives "". An empty-string address also behaves as absent,
     * because the city then replaces the still-empty result.
     */
    public String getFullLocation(){
        String fullLocation = "";
        if(getAddress() != null)
            fullLocation = getAddress();
        if(getCity() != null){
            if(fullLocation.equals("")){
                fullLocation = getCity();
            }else{
                fullLocation = fullLocation + ", " + getCity();
            }
        }
        if(getCountryName() != null){
            if(fullLocation.equals("")){
                fullLocation = getCountryName();
            }else{
                fullLocation = fullLocation + ", " + getCountryName();
            }
        }
        return fullLocation;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }
}
