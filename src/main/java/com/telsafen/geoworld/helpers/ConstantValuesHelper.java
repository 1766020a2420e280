package com.telsafen.geoworld.helpers;

import android.content.Context;

import com.telsafen.geoworld.GeoworldApplication;
import com.telsafen.geoworld.R;
import com.telsafen.geoworld.models.ActionEntity;
import com.telsafen.geoworld.models.Group;
import com.telsafen.geoworld.models.Page;
import com.telsafen.geoworld.models.User;

/**
 * Settings read from the string resources, the date patterns, and the current entity: the stored
 * user's profile or one of the pages the user administers, which the app acts as. The current
 * entity is kept in shared preferences as a type ("profile" or "page") and an id, and resolved
 * against the stored User.
 */
public class ConstantValuesHelper {

    private static final String CURRENT_ENTITY_TYPE = "CURRENT_ENTITY_TYPE";
    private static final String CURRENT_ENTITY_ID = "CURRENT_ENTITY_ID";

    private static ActionEntity currentEntity = null;

    public static String getBaseUrl() {
        return GeoworldApplication.getInstance().getString(R.string.base_url);
    }

    public static String getBaseApiUrl() {
        return GeoworldApplication.getInstance().getString(R.string.base_api_url);
    }

    public static String getApiTokenAdmin() {
        return GeoworldApplication.getInstance().getString(R.string.api_token_admin);
    }

    public static String getDateFormat() {
        return "yyyy-MM-dd";
    }

    public static String getDateTimeFormat() {
        return "yyyy-MM-dd HH:mm:ss";
    }

    public static String getDeviceToken(Context context) {
        return SharedPreferenceHelper.getSharedPreferenceString(context, "DEVICE_TOKEN", null);
    }

    /**
     * Null while no user is stored.
     */
    public static ActionEntity getCurrentEntity() {
        if (currentEntity == null) {
            refreshCurrentEntity();
        }
        return currentEntity;
    }

    /**
     * Makes the user's own profile the current entity.
     */
    public static void initializeCurrentEntity(Context context) {
        setCurrentEntity(context, "profile", User.getInstance().getProfile().getId());
    }

    /**
     * entityType is "profile" or "page"; a page is taken only if the user administers it.
     */
    public static void setCurrentEntity(Context context, String entityType, int entityId) {
        SharedPreferenceHelper.setSharedPreferenceString(context, CURRENT_ENTITY_TYPE, entityType);
        SharedPreferenceHelper.setSharedPreferenceString(context, CURRENT_ENTITY_ID, String.valueOf(entityId));
        refreshCurrentEntity();
    }

    /**
     * Resolves the stored type and id against the stored User again, e.g. after the User was
     * saved. A page the user no longer administers falls back to the user's profile.
     */
    public static void refreshCurrentEntity() {
        User user = User.getInstance();
        if (user == null) {
            currentEntity = null;
            return;
        }

        Context context = GeoworldApplication.getInstance();
        String type = SharedPreferenceHelper.getSharedPreferenceString(context, CURRENT_ENTITY_TYPE, "profile");
        String id = SharedPreferenceHelper.getSharedPreferenceString(context, CURRENT_ENTITY_ID, null);

        Page page = null;
        if (type.equals("page") && id != null) {
            page = user.getPage(Integer.parseInt(id));
        }
        currentEntity = (page != null) ? page : user.getProfile();
    }

    public static boolean currentEntityIsMemberOf(Group group) {
        ActionEntity entity = getCurrentEntity();
        if (entity instanceof Page) {
            return ((Page) entity).isMemberOf(group);
        }
        return User.getInstance().isMemberOf(group);
    }

    /**
     * The query parameters that name the page the user acts as, to append after the api_token
     * parameter; empty when the user acts as their own profile.
     */
    public static String resolveActionPerformer() {
        ActionEntity entity = getCurrentEntity();
        if (entity instanceof Page) {
            return "&performer_type=page&performer_id=" + entity.getId();
        }
        return "";
    }
}
