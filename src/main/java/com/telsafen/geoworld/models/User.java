/*
 * Models the local user account and keeps one shared copy in a static field. getInstance loads it
 * lazily from shared preferences under "USER". save writes it back, stores apiToken separately,
 * reloads the cached copy and refreshes the current entity. Membership and connection checks scan
 * id lists and treat a null list as empty. updateGroupIdsWithNewId and savePage change lists in
 * place and then persist through save, and the administered pages feed both the page lookups and
 * the option list built by getGeoWorldAsOptions.
 */
package com.telsafen.geoworld.models;

import com.telsafen.geoworld.GeoworldApplication;
import com.telsafen.geoworld.activities.GroupActivity;
import com.telsafen.geoworld.helpers.ConstantValuesHelper;
import com.telsafen.geoworld.helpers.SharedPreferenceHelper;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class User {
    /**
     * Filled on the first getInstance call and replaced by each successful save.
     */
    private static User userInstance=null;

    /**
     * Storage is read only while the cache is null. Later calls return the same object, so edits
     * to it stay in memory until save runs.
     */
    public static User getInstance() {
        userInstance=userInstance==null?(
                        SharedPreferenceHelper.getSharedPreferenceObject(
                                GeoworldApplication.getInstance(),
                                "USER",
                                User.class
                        )
        ):(userInstance);

        return userInstance;
    }

    /**
     * Order matters: the object is written first and the cache is then reloaded from what was just
     * stored, with refreshCurrentEntity running last. Any exception is printed and false is
     * returned, and steps that already finished stay done.
     */
    public boolean save() {
        boolean saved=false;

        try{
            SharedPreferenceHelper.setSharedPreferenceObject(GeoworldApplication.getInstance(),"USER",this);
            SharedPreferenceHelper.setSharedPreferenceString(GeoworldApplication.getInstance(),"API_TOKEN",apiToken);
            userInstance=
                            SharedPreferenceHelper.getSharedPreferenceObject(
                                    GeoworldApplication.getInstance(),
                                    "USER",
                                    User.class
                            );

            ConstantValuesHelper.refreshCurrentEntity();
            saved=true;
        }catch (Exception e){
            e.printStackTrace();
        }

        return saved;

    }

    private int id;
    private String email;
    @SerializedName("api_token")
    private String apiToken;
    boolean confirmed;
    @SerializedName("last_logged_in")
    private Date lastLoggedIn;
    @SerializedName("updated_at")
    private Date updatedAt;
    @SerializedName("created_at")
    private Date createdAt;
    @SerializedName("notifications_email")
    boolean notificationsEmail;
    @SerializedName("network_updates_email")
    boolean networkUpdatesEmail;
    @SerializedName("index_announcements_email")
    boolean indexAnnouncementsEmail;
    @SerializedName("major_announcements_email")
    boolean majorAnnouncementsEmail;
    @SerializedName("unsubscribe_token")
    String unsubscribeToken;
    private Profile profile;
    @SerializedName("group_notifications")
    private List<GroupNotification> groupNotifications;
    /**
     * Ids of connected pages; contactsIndividuals holds user ids. A null list means no
     * connections, as the isConnected checks show.
     */
    private List<Integer> contactsPages;

    public void setContactsIndividuals(List<Integer> contactsIndividuals) {
        this.contactsIndividuals = contactsIndividuals;
    }

    public List<Integer> getContactsIndividuals() {
        return contactsIndividuals;
    }

    public boolean isConnectedWithUserId(int userId) {
       return (contactsIndividuals==null)?
               (false):
               (contactsIndividuals.contains(userId));
    }

    private List<Integer> contactsIndividuals;

    public boolean isConnectedWithPageId(int pageId) {
        return (contactsPages==null)?
                (false):
                (contactsPages.contains(pageId));
    }

    public void setContactsPages(List<Integer> contactsPages) {
        this.contactsPages = contactsPages;
    }

    public String getEmail() {
        return email;
    }

    public boolean isNotificationsEmail() {
        return notificationsEmail;
    }

    public boolean isNetworkUpdatesEmail() {
        return networkUpdatesEmail;
    }

    public List<Integer> getContactsPages() {
        return contactsPages;
    }

    public int getId() {
        return id;
    }

    public Profile getProfile() {
        return profile;
    }


    public List<GroupNotification> getGroupNotifications() {
        return groupNotifications;
    }

    /**
     * The account's own profile comes first, typed "profile" and carrying the user id. One "page"
     * entry follows for each administered page in list order, so a user with two pages gets three
     * entries. Needs a non-null profile and page list.
     */
    public List<EntitySnippet> getGeoWorldAsOptions() {
        List<EntitySnippet> entitySnippets=new ArrayList<EntitySnippet>();
        entitySnippets.add(new EntitySnippet(
                getProfile().getFullName(),
                "profile",
                getId(),
                getProfile().getProfileMediumUrl()
        ));

        for(Page page:pagesAdministered){
            entitySnippets.add(new EntitySnippet(
                    page.getName(),
                    "page",
                    page.getId(),
                    page.getPageMediumUrl()
            ));
        }

        return entitySnippets;
    }

    /**
     * Changes only the in-memory list and does not call save; a null list drops the page without
     * notice.
     */
    public void addPage(Page newPage) {
        if(pagesAdministered!=null){
            pagesAdministered.add(newPage);
        }
    }

    /**
     * Returns the first page whose id matches, or null when none does.
     */
    public Page getPage(int pageId) {
        for(Page page:pagesAdministered){
            if(page.id==pageId){
                return page;
            }
        }

        return null;
    }

    public List<Page> getPagesAdministered() {
        return pagesAdministered;
    }

    /**
     * getPage, savePage and getGeoWorldAsOptions need this list non-null, while addPage and
     * isAdminOfPage accept null.
     */
    private List<Page> pagesAdministered=new ArrayList<Page>();

    /**
     * Replaces the first page with the same id and persists. Returns false when no id matches, in
     * which case nothing is saved, or when save fails.
     */
    public boolean savePage(Page page) {
        boolean saved=false;

        for(int i=0;i<pagesAdministered.size();i++){
            if(pagesAdministered.get(i).id==page.getId()){
                pagesAdministered.set(i,page);
                saved=save();
                break;
            }
        }

        return saved;
    }

    public int getTotalContactsCount() {
        return totalContactsCount;
    }

    @SerializedName("total_contacts")
    private int totalContactsCount;

    @SerializedName("group_administered_ids")
    private List<Integer> groupsAdministeredIds;

    @SerializedName("group_joined_ids")
    private List<Integer> groupJoinedIds;

    @SerializedName("group_pending_ids")
    private List<Integer> groupPendingIds;

    public List<Integer> getGroupsAdministeredIds() {
        return groupsAdministeredIds;
    }

    public void setGroupsAdministeredIds(List<Integer> groupsAdministeredIds) {
        this.groupsAdministeredIds = groupsAdministeredIds;
    }

    public List<Integer> getGroupJoinedIds() {
        return groupJoinedIds;
    }

    public List<Integer> getGroupPendingIds() {
        return groupPendingIds;
    }

    public void setGroupJoinedIds(List<Integer> groupJoinedIds) {
        this.groupJoinedIds = groupJoinedIds;
    }

    public void setGroupPendingIds(List<Integer> groupPendingIds) {
        this.groupPendingIds = groupPendingIds;
    }

    /**
     * Linear scan of the joined ids, where a null list means not a member. isPendingMemberOf and
     * isAdminOf follow the same pattern with their own lists.
     */
    public boolean isMemberOf(Group group) {
        boolean isMemberOf=false;

        if(getGroupJoinedIds()!=null)
            for(int groupId:getGroupJoinedIds()){
                if(group.getId()==groupId){
                    isMemberOf=true;
                    break;
                }
            }

        return isMemberOf;
    }

    public boolean isPendingMemberOf(Group group) {
        boolean isInPendingGroup=false;

        if(getGroupPendingIds()!=null)
            for(int groupId:getGroupPendingIds()){
                if(group.getId()==groupId){
                    isInPendingGroup=true;
                    break;
                }
            }

        return isInPendingGroup;
    }

    public boolean isAdminOf(Group group) {
        boolean isAdminOf=false;

        if(getGroupsAdministeredIds()!=null)
            for(int groupId:getGroupsAdministeredIds()){
                if(group.getId()==groupId){
                    isAdminOf=true;
                    break;
                }
            }

        return isAdminOf;
    }

    /**
     * Matches against the administered Page objects rather than an id list.
     */
    public boolean isAdminOfPage(int pageId) {
        boolean isAdminOfPage=false;

        if(pagesAdministered!=null)
            for(Page page:pagesAdministered){
                if(page.getId()==pageId){
                    isAdminOfPage=true;
                    break;
                }
            }

        return isAdminOfPage;
    }


    public void updateGroupIds(Group group, GroupActivity.GroupIdType idType, Boolean toRemove) {
        updateGroupIdsWithNewId(
                group.getId(),
                idType,
                toRemove
        );
    }

    /**
     * The cast to Integer makes remove take an object, so the id value is removed rather than the
     * element at that index: removing 3 from [5, 3] leaves [5] instead of throwing for an
     * out-of-range index. Adding allows duplicates, the chosen list must be non-null, and a null
     * toRemove throws on unboxing. Any other idType changes no list, but save still runs.
     */
    public void updateGroupIdsWithNewId(int groupId,GroupActivity.GroupIdType idType,Boolean toRemove) {
        if(idType== GroupActivity.GroupIdType.PENDING){
            List<Integer> groupPendingIds=getGroupPendingIds();
            if(toRemove){
                groupPendingIds.remove((Integer) groupId);
            }else{
                groupPendingIds.add((Integer) groupId);
            }
            setGroupPendingIds(groupPendingIds);
        }else if(idType== GroupActivity.GroupIdType.JOINED){
            List<Integer> groupJoinedIds=getGroupJoinedIds();
            if(toRemove){
                groupJoinedIds.remove((Integer) groupId);
            }else{
                groupJoinedIds.add((Integer) groupId);
            }
            setGroupJoinedIds(groupJoinedIds);
        }

        // Persists on every call, and the boolean result of save is not passed back to the caller.
        save();
    }


    public void setProfile(Profile profile) {
        this.profile=profile;
    }

    public boolean isIndexAnnouncementsEmail() {
        return indexAnnouncementsEmail;
    }

    public boolean isMajorAnnouncementsEmail() {
        return majorAnnouncementsEmail;
    }

    /**
     * Gson fills this from "push_notification_settings"; the setter replaces the whole list.
     */
    @SerializedName("push_notification_settings")
    private List<PushNotificationsSettings> pushNotificationsSettingsList;

    public List<PushNotificationsSettings> getPushNotificationsSettingsList() {
        return pushNotificationsSettingsList;
    }

    public void setPushNotificationsSettingsList(List<PushNotificationsSettings> pushNotificationsSettings) {
        this.pushNotificationsSettingsList=pushNotificationsSettings;
    }


}
