/*
 * Persists one setting as a Realm object keyed by id, holding its name, key, integer type,
 * description, sort order and category, plus an option object and a label array kept as JSON text.
 * The constructor turns the JSON inputs into strings for storage, and the getters parse that text
 * back into new JSON objects on every call.
 */
package com.zenterel.medilink.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmModule;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declares a library Realm module that contains only this class.
 */
@RealmModule(library = true, classes = SettingItem.class)
public class SettingItem extends RealmObject {
    @PrimaryKey
    private String id;
    private String name;
    private String key;
    private int type;
    private String description;
    /**
     * JSON object text, parsed again by getOption on each call.
     */
    private String option;
    private String labels;
    private int sort;
    private int category;

    public SettingItem() {
    }

    /**
     * An empty labels array is stored as null rather than as its text, so getLabels later returns
     * null for both a missing and an empty array; a non-empty array is kept as its text and parsed
     * back.
     */
    public SettingItem(String id, String name, String key, int type, String description, JSONObject option, JSONArray labels, int sort, int category) {
        this.id = id;
        setName(name);
        setKey(key);
        setType(type);
        setDescription(description);
        this.sort = sort;
        this.category = category;
        if (option != null)
            setOption(option.toString());
        else
            setOption(null);

        if (labels != null && labels.length() > 0)
            setLabels(labels.toString());
        else
            setLabels(null);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Returns null both when nothing is stored and when the text fails to parse; the parse error
     * is only printed, so callers can't tell the two cases apart.
     */
    public JSONObject getOption() {
        if (option == null)
            return null;
        try {
            return new JSONObject(option);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Takes raw JSON text, not a JSONObject; text that isn't a valid JSON object makes getOption
     * return null.
     */
    public void setOption(String option) {
        this.option = option;
    }

    public JSONArray getLabels() {
        if (labels == null)
            return null;
        try {
            return new JSONArray(labels);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void setLabels(String labels) {
        this.labels = labels;
    }
}
