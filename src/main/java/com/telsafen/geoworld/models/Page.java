/*
 * Models a company or organization page as read from JSON by Gson, with each annotated field
 * filled from the key it names. Most members only expose stored values, while a few derive display
 * data from the page type: the base location and the intro line. Contact and group id lists answer
 * connection and membership checks. updateGroupIdsWithNewId edits a group id list in place, stores
 * it back through the setter and then persists the whole page through the User singleton.
 */
package com.telsafen.geoworld.models;

import com.telsafen.geoworld.activities.GroupActivity;
import com.telsafen.geoworld.models.enums.AccessLevel;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class Page extends ActionEntity implements Serializable {
    public static final int SNIPPET_SIZE = 60;
    @SerializedName("logo_medium_url")
    private String pageMediumUrl;
    @SerializedName("logo_url")
    private String pagePhotoUrl;
    @SerializedName("logo_thumbnail_url")
    private String pageThumbnailUrl;
    @SerializedName("created_at")
    protected Date createdAt;
    @SerializedName("updated_at")
    protected Date updatedAt;
    protected String alias;
    protected String email;
    protected String website;
    protected String fax;
    protected String phone;
    @SerializedName("access_level_id")
    private AccessLevel accessLevel;
    @SerializedName("business_directory")
    protected boolean businessDirectory;
    @SerializedName("group_notifications")
    private List<GroupNotification> groupNotifications;
    /**
     * Ids of groups this page has joined; stays null when the key is absent, which isMemberOf
     * treats as no membership.
     */
    @SerializedName("group_joined_ids")
    protected List<Integer> groupsJoinedIds;
    /**
     * Ids of groups with a pending join request; null is handled by isPendingMemberOf but not by
     * updateGroupIdsWithNewId.
     */
    @SerializedName("group_pending_ids")
    private List<Integer> groupPendingIds;
    @SerializedName("entity_id")
    private int entityId;
    @SerializedName("id")
    protected int id;
    protected String name;
    protected Type type;
    protected String description;
    private Location location;
    private Location headquarters;
    private List<Location> offices;
    private Industry industry;
    private List<Industry> industries;
    /**
     * Ids of individuals connected to this page, read only by isConnectedWithUserId.
     */
    private List<Integer> contactsIndividuals;
    /**
     * Ids of other pages connected to this page, read only by isConnectedWithPageId.
     */
    private List<Integer> contactsPages;
    @SerializedName("total_contacts")
    private int totalContactsCount;
    private boolean featured;
    @SerializedName("custom_ad")
    private boolean customAd;
    private Employees employees;

    /**
     * Returns the same field as isBusinessDirectory.
     */
    public boolean isInBusinessDirectory() {
        return businessDirectory;
    }

    @Override
    public int getId() {
        return this.id;
    }

    @Override
    public String getEntityType() {
        return "page";
    }

    public String getName() {
        return this.name;
    }

    public String getPageThumbnailUrl() {
        return this.pageThumbnailUrl;
    }

    public Type getType() {
        return this.type;
    }

    /**
     * Companies use headquarters; any other type, including a null type, falls back to location.
     * So an ORGANIZATION page with a headquarters set still returns its location.
     */
    public Location getBaseLocation() {
        return this.type == Type.COMPANY ? this.headquarters : this.location;
    }

    public String getAlias() {
        return this.alias;
    }

    public String getDescription() {
        return this.description;
    }

    public String getEmail() {
        return this.email;
    }

    public String getWebsite() {
        return this.website;
    }

    public String getFax() {
        return this.fax;
    }

    public String getPhone() {
        return this.phone;
    }

    public boolean isBusinessDirectory() {
        return this.businessDirectory;
    }

    public Employees getEmployees() {
        return employees;
    }

    public List<Industry> getIndustries() {
        return this.industries;
    }

    public enum Employees {
        @SerializedName("1-20")
        ONE_TO_TWENTY("1-20"),
        @SerializedName("21-50")
        TWENTYONE_TO_FIFTY("21-50"),
        @SerializedName("51-100")
        FIFTYONE_TO_HUNDRED("51-100"),
        @SerializedName("101-500")
        HUNDREDONE_TO_FIVEHUNDRED("101-500"),
        @SerializedName("501-2000")
        FIVEHUNDREDONE_TO_TWOTHOUSAND("501-2000"),
        @SerializedName("2001-10000")
        TWOTHOUSANDONE_TO_TENTHOUSAND("2001-10000"),
        @SerializedName("10000+")
        TENTHOUSAND_PLUS("10000+");

        private final String key;

        Employees(String key) {
            this.key = key;
        }

        public String getKey() {
            return this.key;
        }

        public String getValue() {
            return this.key.toLowerCase();
        }
    }

    /**
     * JSON carries lowercase "company" or "organization", while key holds the capitalized label.
     * getValue lowercases it back, so COMPANY gives "Company" from getKey and "company" from
     * getValue.
     */
    public enum Type {
        @SerializedName("company")
        COMPANY("Company"),
        @SerializedName("organization")
        ORGANIZATION("Organization");

        private final String key;

        Type(String key) {
            this.key = key;
        }

        public String getKey() {
            return this.key;
        }

        public String getValue() {
            return this.key.toLowerCase();
        }
    }

    public AccessLevel getAccessLevel() {
        return this.accessLevel;
    }

    public List<GroupNotification> getGroupNotifications() {
        return groupNotifications;
    }

    public Industry getIndustry() {
        return this.industry;
    }

    public boolean isFeatured() {
        return this.featured;
    }

    public String getPagePhotoUrl() {
        return pagePhotoUrl;
    }

    public void setGroupsJoinedIds(List<Integer> groupJoinedIds) {
        this.groupsJoinedIds = groupJoinedIds;
    }

    public void setGroupPendingIds(List<Integer> groupPendingIds) {
        this.groupPendingIds = groupPendingIds;
    }

    /**
     * userId is autoboxed and List.contains compares by Integer.equals; a missing list counts as
     * not connected.
     */
    public boolean isConnectedWithUserId(int userId) {
        if (this.contactsIndividuals == null) {
            return false;
        } else {
            return this.contactsIndividuals.contains(userId);
        }
    }

    public int getTotalContactsCount() {
        return totalContactsCount;
    }

    public boolean isConnectedWithPageId(int pageId) {
        if (this.contactsPages == null) {
            return false;
        } else {
            return this.contactsPages.contains(pageId);
        }
    }

    /**
     * An organization shows its industry name. A company shows its size band, for example
     * "Employees: 51-100". Any other combination, such as a company with no employees value or a
     * null type, returns null.
     */
    public String getIntro() {
        if (this.type == Type.ORGANIZATION && this.getIndustry() != null) {
            return this.getIndustry().getName();
        } else if (this.type == Type.COMPANY && this.employees != null) {
            return "Employees: " + this.employees.getValue();
        }
        return null;
    }

    public List<Integer> getGroupsJoinedIds() {
        return groupsJoinedIds;
    }

    public List<Integer> getGroupPendingIds() {
        return groupPendingIds;
    }

    /**
     * Linear scan that unboxes each stored id for the int comparison; a null list gives false.
     */
    public boolean isMemberOf(Group group) {
        if (getGroupsJoinedIds() != null) {
            for (Integer id : getGroupsJoinedIds()) {
                if (group.getId() == id) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isPendingMemberOf(Group group) {
        if (getGroupPendingIds() != null) {
            for (Integer id : getGroupPendingIds()) {
                if (group.getId() == id) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Thin wrapper that passes only the group's id on.
     */
    public void updateGroupIds(Group group, GroupActivity.GroupIdType groupIdType, Boolean remove) {
        this.updateGroupIdsWithNewId(group.getId(), groupIdType, remove);
    }

    /**
     * remove is unboxed, so it must be non-null, and the chosen list must be non-null and
     * modifiable. Removal drops only the first matching id, while add does no duplicate check, so
     * adding 12 twice stores it twice. A type that is neither PENDING nor JOINED changes nothing
     * but still saves the page.
     */
    public void updateGroupIdsWithNewId(int groupId, GroupActivity.GroupIdType groupIdType, Boolean remove) {
        User user = User.getInstance();
        if (groupIdType == GroupActivity.GroupIdType.PENDING) {
            List<Integer> groupPendingIds = getGroupPendingIds();
            if (remove) { // check if should make it remove or add
                groupPendingIds.remove(Integer.valueOf(groupId)); // make sure not passing an index here! pass the id as an Integer object so remove(Object) is used.
            } else {
                groupPendingIds.add(groupId);
            }
            // Stores the same list reference back; the list was already changed in place.
            setGroupPendingIds(groupPendingIds);
        } else if (groupIdType == GroupActivity.GroupIdType.JOINED) {
            List<Integer> groupJoinedIds = getGroupsJoinedIds();
            if (remove) {
                groupJoinedIds.remove(Integer.valueOf(groupId));
            } else {
                groupJoinedIds.add(groupId);
            }
            setGroupsJoinedIds(groupJoinedIds);
        }
        // Persisting after the change keeps the saved page in step with the in-memory lists.
        user.savePage(this);
    }

    public void setPagePhotoUrl(String pagePhotoUrl) {
        this.pagePhotoUrl = pagePhotoUrl;
    }

    public String getPageMediumUrl() {
        return this.pageMediumUrl;
    }

    public void setPageThumbnailUrl(String pageThumbnailUrl) {
        this.pageThumbnailUrl = pageThumbnailUrl;
    }

    public void setPageMediumUrl(String pageMediumUrl) {
        this.pageMediumUrl = pageMediumUrl;
    }

    @Override
    public boolean canDeleteActivity(ActivityItem aItem) {
        // Allowed when the activity's page id is this page, or when it is a "connection_accepted"
        // event whose entity is this page with type App\Page. For page 5, an activity with entity
        // id 5 and type App\Page qualifies only for that action type.
        return getId() == aItem.getPageId() || (getId() == aItem.getEntityId() && aItem.getEntityType().equals("App\\Page") && aItem.getActionType().equals("connection_accepted"));
    }

    public List<Location> getOffices() {
        return offices;
    }
}
