/*
 * Models an individual's profile as read from JSON, the person-side counterpart of Page under
 * ActionEntity. Most members return stored fields. getFullName composes a display name, the photo
 * URL setters replace stored links in place, and canDeleteActivity decides which feed activities
 * this profile may remove.
 */
package com.telsafen.geoworld.models;

import com.telsafen.geoworld.models.enums.AccessLevel;
import com.telsafen.geoworld.models.enums.Gender;
import com.telsafen.geoworld.models.enums.Title;
import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

public class Profile extends ActionEntity {
    private String username;
    @SerializedName("id")
    private int id;
    @SerializedName("intro")
    private String intro;
    @SerializedName("first_name")
    private String firstName;
    @SerializedName("last_name")
    private String lastName;
    @SerializedName("middle_name")
    private String middleName;
    /**
     * Single industry object; left null when the key is absent.
     */
    private Industry industry;
    @SerializedName("created_at")
    private Date createdAt;
    @SerializedName("updated_at")
    private Date updatedAt;
    private Gender gender;
    @SerializedName("date_of_birth")
    private Date dateOfBirth;
    private Title title;
    /**
     * Expertise and fields of practice arrive as lists that stay null when absent.
     */
    private List<Expertise> expertise;
    @SerializedName("fields_of_practice")
    private List<FieldOfPractice> fieldsOfPractice;
    @SerializedName("mobile_phone")
    private String mobilePhone;
    private String fax;
    @SerializedName("contact_email")
    private String contactEmail;
    private String phone;
    private String website;
    private Location location;
    /**
     * Gson maps the access_level_id value onto the AccessLevel enum.
     */
    @SerializedName("access_level_id")
    private AccessLevel accessLevel;
    @SerializedName("business_directory")
    private boolean businessDirectory;
    @SerializedName("profile_photo_url")
    private String profilePhotoUrl;
    @SerializedName("profile_thumbnail_url")
    private String profileThumbnailUrl;
    @SerializedName("profile_medium_url")
    private String profileMediumUrl;

    @Override
    public int getId() {
        return this.id;
    }

    @Override
    public String getEntityType() {
        return "profile";
    }

    public String getUsername() {
        return this.username;
    }

    public String getFirstName() {
        return this.firstName;
    }

    public String getMiddleName() {
        return this.middleName;
    }

    public String getLastName() {
        return this.lastName;
    }

    /**
     * Includes the middle name only when it is non-null: "Ana Maria Lopez" versus "Ana Lopez". An
     * empty middle name still produces a double space, and a null first or last name appears as
     * "null" through string concatenation.
     */
    public String getFullName() {
        if (this.middleName != null) {
            return this.firstName + " " + this.middleName + " " + this.lastName;
        }
        return this.firstName + " " + this.lastName;
    }

    public Industry getIndustry() {
        return this.industry;
    }

    public List<Expertise> getExpertise() {
        return this.expertise;
    }

    public List<FieldOfPractice> getFieldsOfPractice() {
        return this.fieldsOfPractice;
    }

    public Location getLocation() {
        return this.location;
    }

    public AccessLevel getAccessLevel() {
        return accessLevel;
    }

    public Date getDateOfBirth() {
        return this.dateOfBirth;
    }

    public Gender getGender() {
        return this.gender;
    }

    public Title getTitle() {
        return this.title;
    }

    public String getPhone() {
        return phone;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public String getFax() {
        return fax;
    }

    public String getContactEmail() {
        return this.contactEmail;
    }

    /**
     * The flag comes from business_directory and is false when the key is absent.
     */
    public boolean isBusinessDirectory() {
        return businessDirectory;
    }

    public String getWebsite() {
        return this.website;
    }

    public Date getCreatedAt() {
        return this.createdAt;
    }

    public Date getUpdatedAt() {
        return this.updatedAt;
    }

    public String getProfilePhotoUrl() {
        return profilePhotoUrl;
    }

    public String getProfileThumbnailUrl() {
        return this.profileThumbnailUrl;
    }

    public String getProfileMediumUrl() {
        return this.profileMediumUrl;
    }

    public String getIntro() {
        return this.intro;
    }

    /**
     * These three setters let callers swap the stored photo links without reloading the profile.
     */
    public void setProfilePhotoUrl(String profilePhotoUrl) {
        this.profilePhotoUrl = profilePhotoUrl;
    }

    public void setProfileThumbnailUrl(String profileThumbnailUrl) {
        this.profileThumbnailUrl = profileThumbnailUrl;
    }

    public void setProfileMediumUrl(String profileMediumUrl) {
        this.profileMediumUrl = profileMediumUrl;
    }

    /**
     * Allowed when the activity's profile id is this profile, or when it is a
     * "connection_accepted" event whose entity id is this profile with type App\Profile. The
     * equals calls require non-null entity and action types when the first test fails.
     */
    @Override
    public boolean canDeleteActivity(ActivityItem aItem) {
        return getId() == aItem.getProfileId() || (getId() == aItem.getEntityId() && aItem.getEntityType().equals("App\\Profile") && aItem.getActionType().equals("connection_accepted"));
    }
}
