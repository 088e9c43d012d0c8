/*
 * History entry that adds a data_ref string to the fields inherited from HistoryItem and takes its
 * update time as a Firebase Timestamp. The constructor writes the inherited fields directly
 * instead of calling setters.
 */
package com.zenterel.medilink.models;

import com.google.firebase.Timestamp;

public class HistoryItemLocal extends HistoryItem{

    private String data_ref;

    /**
     * Empty constructor leaves every field, data_ref included, unset.
     */
    public HistoryItemLocal(){};

    public HistoryItemLocal(String title,String subtitle,Timestamp updated_date,String option,String id,String url,String contents_id,String data_ref) {
        this.id = id;
        this.updated_date = updated_date;
        this.option = option;
        this.title = title;
        this.subtitle = subtitle;
        this.contents_id = contents_id;
        this.url = url;
        this.data_ref = data_ref;
    }

    public String getData_ref() {
        return data_ref;
    }

    public void setData_ref(String data_ref) {
        this.data_ref = data_ref;
    }
}
