package com.zenterel.medilink.models;

/**
 * One reference entry from Remote Config's reference_value. category is the row's view type; message
 * is HTML.
 */
public class ReferenceItem {
    private String title;
    private int category;
    private String message;

    public ReferenceItem(String title, int category, String message) {
        this.title = title;
        this.category = category;
        this.message = message;
    }

    public String getTitle() {
        return title;
    }

    public int getCategory() {
        return category;
    }

    public String getMessage() {
        return message;
    }
}
