/*
 * Realm-stored history entry with title, subtitle, a java.util.Date update time, option, id, url
 * and the contents_id that keys it. The constructor sets every field through its setter, and each
 * setter stores values unchanged. The protected fields let subclasses in other packages use them
 * directly.
 */
package com.zenterel.medilink.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmModule;

import java.util.Date;

/**
 * Library Realm module whose schema lists this class alone.
 */
@RealmModule(classes = {HistoryItemRealm.class}, library = true)
public class HistoryItemRealm extends RealmObject {

    protected String title;
    protected String subtitle;
    protected Date updated_date;
    protected String option;
    protected String id;
    protected String url;
    // Keyed by contents_id rather than id, so there is one stored row per contents id.
    @PrimaryKey
    protected String contents_id;

    // No-argument constructor that Realm needs in order to build managed instances.
    public HistoryItemRealm(){};

    // Setters are independent, so their order here has no effect.
    public HistoryItemRealm(String title,String subtitle,Date updated_date,String option,String id,String url,String contents_id) {
        this.setId(id);
        this.setUpdated_date(updated_date);
        this.setOption(option);
        this.setTitle(title);
        this.setSubtitle(subtitle);
        this.setContents_id(contents_id);
        this.setUrl(url);
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Date getUpdated_date() {
        return updated_date;
    }

    public void setUpdated_date(Date updated_date) {
        this.updated_date = updated_date;
    }

    public String getOption() {
        return option;
    }

    public void setOption(String option) {
        this.option = option;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getContents_id() {
        return contents_id;
    }

    public void setContents_id(String contents_id) {
        this.contents_id = contents_id;
    }
}
