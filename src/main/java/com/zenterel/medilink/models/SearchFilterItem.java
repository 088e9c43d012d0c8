package com.zenterel.medilink.models;

import org.json.JSONArray;

/**
 * One search filter row: title, category (the row's view type), message (the setting key, e.g.
 * search_filter_and_or), the switch labels and the labels shown in the filter summary.
 */
public class SearchFilterItem {
    private String title;
    private int category;
    private String message;
    private JSONArray label;
    private JSONArray displabel;

    public SearchFilterItem(String title, int category, String message, JSONArray label, JSONArray displabel) {
        this.title = title;
        this.category = category;
        this.message = message;
        this.label = label;
        this.displabel = displabel;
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

    public JSONArray getLabel() {
        return label;
    }

    public JSONArray getDisplabel() {
        return displabel;
    }
}
