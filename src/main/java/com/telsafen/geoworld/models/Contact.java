/*
 * Holds one contact, built either from explicit values or from a JSON object. The JSON constructor
 * reads required keys with getInt/getString and optional keys behind has/isNull checks. It maps
 * wire strings onto the nested Type, Role and Status enums. Timestamps stay raw strings until
 * getCreatedAt or getUpdatedAt parses them with Joda on each call. getTypeAlias turns Type back
 * into the "profile"/"page" word.
 */
package com.telsafen.geoworld.models;

import java.io.Serializable;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

public class Contact implements Serializable{
    Status status;
    Type type;
    String imageUrl;
    String intro;
    String name;
    int entityId; // Can be the id of page or profile
    int id;
    int connectionId;
    String country;
    String industry;
    String about;
    String address;
    String website;
    String email;
    /**
     * Raw "yyyy-MM-dd HH:mm:ss" text, stays null unless the JSON has the key; parsed only when a
     * getter asks for it.
     */
    String createdAt = null;
    String updatedAt = null;
    Role role;

    public Contact(int id, int entityId, int connectionId, String imageUrl, String name, String intro, Status status, Type type, Role role) {
        this.id = id;
        this.entityId = entityId;
        this.connectionId = connectionId;
        this.imageUrl = imageUrl;
        this.name = name;
        this.intro = intro;
        this.status = status;
        this.type = type;
        this.role = role;
    }

    /**
     * On JSONException the stack trace is printed and construction still completes. Fields
     * assigned before the failing key keep their values and later ones stay null or 0, so a
     * missing "role" also leaves status null.
     */
    public Contact(JSONObject connection) {
        try {
            id = connection.getInt("id");
            // Filled from the same "id" key as id, so the two are equal for JSON-built contacts
            // and differ only through the other constructor.
            entityId = connection.getInt("id");
            // isNull is true for both an absent key and a JSON null, so either case yields -1
            // instead of throwing.
            connectionId = connection.isNull("connection_id") ? -1 : connection.getInt("connection_id");

            imageUrl = connection.getString("imageUrl");
            name = connection.getString("name");

            intro = !connection.isNull("intro") ? connection.getString("intro") : null;
            // Only the exact string "individual" gives INDIVIDUAL; every other value, such as
            // "page" or an unknown word, becomes PAGE.
            type = connection.getString("type").equals("individual") ? Type.INDIVIDUAL : Type.PAGE;
            // Same rule: only "sender" gives SENDER, every other value is RECEIVER.
            role = connection.getString("role").equals("sender") ? Role.SENDER : Role.RECEIVER;
            if (connection.has("country") && !connection.isNull("country")) {
                country = connection.getString("country");
            }
            if (connection.has("about")) {
                about = connection.getString("about");
            }
            if (connection.has("address")) {
                address = connection.getString("address");
            }
            if (connection.has("website")) {
                website= connection.getString("website");
            }
            if (connection.has("email")) {
                email = connection.getString("email");
            }
            if (connection.has("created_at")) {
                createdAt = connection.getString("created_at");
            }
            if (connection.has("updated_at")) {
                updatedAt = connection.getString("updated_at");
            }

            // Two-step mapping: the string picks a code and the code picks the enum. An
            // unrecognised status leaves status_id at -1, so neither switch matches and status
            // stays null.
            int status_id = -1;
            switch (connection.getString("status")) {
                case "accepted": status_id = 0;
                    break;
                case "pending": status_id = 1;
                    break;
                case "rejected": status_id = 2;
                    break;
                case "directory": status_id = 3;
                    break;
            }
            switch (status_id) {
                case 0: status = Status.ACCEPTED;
                    break;
                case 1: status = Status.PENDING;
                    break;
                case 2: status = Status.REJECTED;
                    break;
                case 3: status = Status.DIRECTORY;
                    break;
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getConnectionId(){
        return connectionId;
    }

    public int getId(){
        return id;
    }

    public int getEntityId(){
        return entityId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getName() {
        return name;
    }

    public String getIntro() {
        return intro;
    }

    public Status getStatus() {
        return status;
    }

    public Type getType() {
        return type;
    }

    public Role getRole() {
        return role;
    }

    public String getCountry() {
        return country;
    }

    public String getAbout() {
        return about;
    }

    public String getWebsite() { return website; }

    public String getEmail() { return email; }

    /**
     * Null type and PAGE both give "page"; only INDIVIDUAL gives "profile".
     */
    public String getTypeAlias() {
        return (type == Type.INDIVIDUAL) ? "profile" : "page";
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public static enum Type {
        INDIVIDUAL,
        PAGE
    }

    public static enum Role {
        SENDER,
        RECEIVER
    }

    public DateTime getCreatedAt(){
        // The pattern uses a 24-hour clock and has no zone, so Joda reads the text in its default
        // time zone.
        DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
        return formatter.parseDateTime(createdAt);
    }

    public DateTime getUpdatedAt(){
        DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
        // When the JSON had no updated_at, the creation time stands in, so a never-edited contact
        // reports equal created and updated times.
        return formatter.parseDateTime(updatedAt != null ? updatedAt : createdAt);
    }

    /**
     * key is the lowercase wire code the JSON constructor matches; value is a display label.
     */
    public enum Status {
        ACCEPTED ("accepted", "Contacts"),
        PENDING ("pending", "Pending"),
        REJECTED ("rejected", "Rejected"),
        DIRECTORY("directory", "Directory");

        private final String key;
        private final String value;

        private Status(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() { return key; }
        public String getValue() { return value; }

        /**
         * Matches on the label, not the key, and case-sensitively: "Contacts" gives ACCEPTED,
         * while "accepted" finds nothing and returns null.
         */
        public static Status fromString(String value) {
            for (Status status : Status.values()) {
                if (status.value.equals(value)) {
                    return status;
                }
            }
            return null;
        }
    }
}
