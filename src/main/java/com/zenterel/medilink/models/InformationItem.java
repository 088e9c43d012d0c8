/*
 * Realm-stored notice record keyed by its title, with a java.util.Date, an option string, the
 * message body, a url, a labels string and a read flag. The constructor sets all seven fields
 * through setters that store values unchanged, and the read flag is changed later through
 * setIs_readed.
 */
package com.zenterel.medilink.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmModule;

import java.util.Date;

@RealmModule(classes = {InformationItem.class}, library = true)
public class InformationItem extends RealmObject {

    // The title is the primary key, so two notices with the same title map to one stored row.
    @PrimaryKey
    private String title;
    private Date date;
    private String option;
    private String message;
    private String url;
    private String labels;
    // Starts false from the no-argument constructor; the full constructor takes it as an argument.
    private boolean is_readed;


    // No-argument constructor required by Realm.
    public InformationItem(){};

    // Every field is set, so a notice built here needs no further setters before it is stored.
    public InformationItem(String title, Date date, String option, String message, String url, String labels,boolean is_readed) {
        this.setTitle(title);
        this.setDate(date);
        this.setOption(option);
        this.setMessage(message);
        this.setUrl(url);
        this.setLabels(labels);
        this.setIs_readed(is_readed);
    }

    public boolean isIs_readed() {
        return is_readed;
    }

    public void setIs_readed(boolean is_readed) {
        this.is_readed = is_readed;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getOption() {
        return option;
    }

    public void setOption(String option) {
        this.option = option;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLabels() {
        return labels;
    }

    public void setLabels(String labels) {
        this.labels = labels;
    }

}
