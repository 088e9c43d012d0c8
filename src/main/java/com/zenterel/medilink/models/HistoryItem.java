package com.zenterel.medilink.models;

import com.google.firebase.Timestamp;

/**
 * A history record as Firestore stores it: browsing history (UsersHistory/{uid}/browsing_histories)
 * and resume points (UsersDatas/{uid}/resume). Firestore builds it with the no-argument constructor
 * and the setters; queries use the field names updated_date, contents_id, id and title.
 * The fields are protected because HistoryItemLocal assigns them directly.
 */
public class HistoryItem {

    protected String title;
    protected String subtitle;
    protected Timestamp updated_date;
    protected String option;
    protected String id;
    protected String url;
    protected String contents_id;

    public HistoryItem() {
    }

    public HistoryItem(String title, String subtitle, Timestamp updated_date, String option, String id, String url, String contents_id) {
        this.title = title;
        this.subtitle = subtitle;
        this.updated_date = updated_date;
        this.option = option;
        this.id = id;
        this.url = url;
        this.contents_id = contents_id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public Timestamp getUpdated_date() {
        return updated_date;
    }

    public void setUpdated_date(Timestamp updated_date) {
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

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getContents_id() {
        return contents_id;
    }

    public void setContents_id(String contents_id) {
        this.contents_id = contents_id;
    }

    /**
     * Plain HistoryItems are resume records, kept one per contents_id, so two of them are equal
     * when their contents_id is (the video lists use indexOf to replace an older record).
     * Subclasses such as HistoryItemLocal stand for single documents and stay equal only to
     * themselves.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != HistoryItem.class || o.getClass() != HistoryItem.class) {
            return false;
        }
        return contents_id != null && contents_id.equals(((HistoryItem) o).contents_id);
    }

    @Override
    public int hashCode() {
        if (getClass() != HistoryItem.class || contents_id == null) {
            return System.identityHashCode(this);
        }
        return contents_id.hashCode();
    }
}
