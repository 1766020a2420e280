/*
 * Holds one publication entry with bibliographic text fields and two UI flags for selection and
 * expanded details. The constructor sets only the title; the other data fields have no setters
 * here and stay null or 0 unless filled elsewhere.
 */
package com.telsafen.geoworld.models;

public class Publication {
    private int id;
    private String type;
    private String href;
    private String title;
    private String description;
    private String authors;
    private String doi;
    private String year;
    /**
     * Both flags start false and change only through their setters.
     */
    private boolean selected = false;
    private boolean visibleDetails = false;

    public Publication(String title) {
        // Calls Object's constructor, so it adds no behavior.
        super();
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public String getHref() {
        return href;
    }

    public String getType() {
        return type;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setVisibleDetails(boolean visibleDetails) {
        this.visibleDetails = visibleDetails;
    }

    public String getDoi() {
        return doi;
    }

    public String getYear() {
        return year;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getAuthors() {
        return authors;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public boolean isVisibleDetails() {
        return visibleDetails;
    }
}
