package com.telsafen.geoworld.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A nearby news, event or job item, read from one entry of the "items" array:
 * {"title", "url", "image_url" (optional), "fields" (optional array of strings),
 * "published_at" (news), "start_datetime" (event), "updated_at" (job)}, the dates as
 * "yyyy-MM-dd HH:mm:ss".
 */
public class GeoEntity {
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private String type;
    private String title;
    private String url;
    private String imageUrl;
    private List<String> fields;
    private Date publishedAt;
    private Date startDatetime;
    private Date updatedAt;

    /**
     * type is "news", "event" or "job".
     */
    public GeoEntity(JSONObject json, String type) throws JSONException {
        this.type = type;
        this.title = json.getString("title");
        this.url = json.getString("url");
        this.imageUrl = json.isNull("image_url") ? null : json.getString("image_url");
        if (!json.isNull("fields")) {
            JSONArray fieldsArray = json.getJSONArray("fields");
            this.fields = new ArrayList<>();
            for (int i = 0; i < fieldsArray.length(); i++) {
                this.fields.add(fieldsArray.getString(i));
            }
        }
        this.publishedAt = getDate(json, "published_at");
        this.startDatetime = getDate(json, "start_datetime");
        this.updatedAt = getDate(json, "updated_at");
    }

    /**
     * The date under the key, or null when the key is missing or null.
     */
    private static Date getDate(JSONObject json, String key) throws JSONException {
        if (json.isNull(key)) {
            return null;
        }
        String text = json.getString(key);
        try {
            return new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US).parse(text);
        } catch (ParseException e) {
            throw new JSONException(key + " is not a date: " + text);
        }
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public List<String> getFields() {
        return fields;
    }

    public Date getPublishedAt() {
        return publishedAt;
    }

    public Date getStartDatetime() {
        return startDatetime;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }
}
