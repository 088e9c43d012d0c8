/*
 * Realm-stored icon record keyed by name, with a label and two date strings, date and disp_date,
 * stored as given. The constructor fills all four fields through their setters.
 */
package com.zenterel.medilink.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmModule;

@RealmModule(classes = {IconItem.class}, library = true)
public class IconItem extends RealmObject {

    // Primary key, so Realm stores one row per name.
    @PrimaryKey
    private String name;
    private String label;
    private String date;
    private String disp_date;

    // No-argument constructor needed by Realm.
    public IconItem(){};

    // Both date values are plain strings; no parsing and no check that they agree.
    public IconItem(String name, String label, String date, String disp_date) {
        this.setName(name);
        this.setLabel(label);
        this.setDate(date);
        this.setDisp_date(disp_date);

    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDisp_date() {
        return disp_date;
    }

    public void setDisp_date(String disp_date) {
        this.disp_date = disp_date;
    }

}
