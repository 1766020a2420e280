/*
 * Gson-mapped photo album with its photos, likes, owner and group id. hasOwner decides from a
 * User's profile, administered pages and administered group ids whether that user controls the
 * album; removePhotoAt and updatePhoto edit the in-memory photo list, with removePhotoAt also
 * keeping photoCount in step.
 */
package com.telsafen.geoworld.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class Album implements Serializable {

    private int id;
    private String title;
    private String description;
    private String alias;

    @SerializedName("created_at")
    private Date createdAt;

    @SerializedName("updated_at")
    private Date updatedAt;

    private List<Photo> photos;

    /**
     * The JSON key "keeper" fills owner; hasOwner reads it without a null check, so it must be
     * present before that call.
     */
    @SerializedName("keeper")
    private AlbumOwner owner;

    @SerializedName("group_id")
    private int groupId;

    @SerializedName("likes")
    private List<Like> likes;

    @SerializedName("preview_thumb_64")
    private String previewThumb64;

    /**
     * photo_count comes from the server and is changed locally only by removePhotoAt.
     */
    @SerializedName("photo_count")
    private int photoCount;

    /* Accessors */

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getAlias() {
        return alias;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public List<Photo> getPhotos() {
        return photos;
    }

    public AlbumOwner getOwner() {
        return owner;
    }

    public int getGroupId() {
        return groupId;
    }

    /**
     * The three checks are independent and the group check ignores owner type: owner profile 5
     * with user profile 7 still returns true if the user administers group 12 and the album's
     * groupId is 12. The page loop compares ids only when owner type is "page", so for other types
     * it runs without effect.
     */
    public boolean hasOwner(User user) {
        // If the type of owner is profile then check if profile id of user =
        // album_owner_id
        if (owner.getType().equals("profile")) {
            if (user.getProfile().getId() == owner.getId()) {
                return true;
            }
        }
        // Else iterate through pages which the user administers /owns and check
        // if album_owner_id = page.id
        for (int y = 0; y < user.getPagesAdministered().size(); y++) {
            Page currentPage = user.getPagesAdministered().get(y);
            if (owner.getType().equals("page")) {
                if (currentPage.getId() == owner.getId())
                    return true;
            }
        }
        // Else iterate through groups which user administers and check if
        // group_id is in the group_administered
        for (int k = 0; k < user.getGroupsAdministeredIds().size(); k++) {
            int currentGroupId = user.getGroupsAdministeredIds().get(k);
            if (currentGroupId == groupId)
                return true;
        }
        // Else return false
        return false;
    }

    public String getPreviewThumb64() {
        return previewThumb64;
    }

    public int getPhotoCount() {
        return photoCount;
    }

    /**
     * List removal happens first, so a bad index throws before photoCount is decremented and the
     * count stays unchanged.
     */
    public void removePhotoAt(int index) throws IndexOutOfBoundsException {
        photos.remove(index);
        photoCount--;
    }

    /* Setters */

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<Like> getLikes() {
        return likes;
    }

    public void setLikes(List<Like> likes) {
        this.likes = likes;
    }

    /**
     * Positions at or past the end return false without change; a negative position passes the
     * check and set throws IndexOutOfBoundsException.
     */
    public boolean updatePhoto(Photo photo, int positionInList){
        if(positionInList >= photos.size())
            return false;

        photos.set(positionInList, photo);

        return true;
    }
}
