package com.telsafen.geoworld.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Reads and writes strings, booleans and Gson-serialised objects in the app's default shared
 * preferences.
 */
public class SharedPreferenceHelper {

    // Dates are stored in the same pattern the server uses, so stored objects read back unchanged.
    private static final Gson gson = new GsonBuilder().setDateFormat(ConstantValuesHelper.getDateTimeFormat()).create();

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getSharedPreferenceString(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }

    /**
     * A null value removes the key.
     */
    public static void setSharedPreferenceString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static boolean getSharedPreferenceBoolean(Context context, String key, boolean defaultValue) {
        return getPreferences(context).getBoolean(key, defaultValue);
    }

    public static void setSharedPreferenceBoolean(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    /**
     * Returns null when nothing is stored under the key.
     */
    public static <T> T getSharedPreferenceObject(Context context, String key, Class<T> type) {
        String json = getPreferences(context).getString(key, null);
        return json == null ? null : gson.fromJson(json, type);
    }

    public static void setSharedPreferenceObject(Context context, String key, Object value) {
        getPreferences(context).edit().putString(key, gson.toJson(value)).apply();
    }
}
