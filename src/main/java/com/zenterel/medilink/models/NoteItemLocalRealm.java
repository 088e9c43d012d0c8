/*
 * Mirrors NoteItemLocal's note fields as a Realm object so that notes can be stored locally, keyed
 * by data_ref. Times are java.util.Date instead of Firestore Timestamp. It has no tags list and no
 * title_kana, so those values cannot be kept in this form. Getters and setters read and write the
 * fields directly with no checks.
 */
package com.zenterel.medilink.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmModule;

import java.util.Date;

/**
 * The library module lists only this class, so a Realm configuration must name this module
 * explicitly for the note table to exist in its schema.
 */
@RealmModule(library = true, classes = {NoteItemLocalRealm.class})
public class NoteItemLocalRealm extends RealmObject {
    protected int mode;
    protected String text;
    protected Date updated_date;
    protected String option;
    protected boolean delete_flg;
    protected String title;
    protected String subtitle;
    protected String tab_id;
    protected String note_data_id;
    protected String range;
    protected String url;
    protected String color;
    // A Firestore Timestamp converts to this type through its toDate(), which keeps only
    // millisecond precision.
    protected Date view_date;
    // data_ref is the primary key, so two notes with the same data_ref share one row. A plain
    // insert of the second fails, an insert-or-update call replaces the first, and the key cannot
    // change once the object is managed.
    private @PrimaryKey
    String data_ref;

    public NoteItemLocalRealm() {

    }

    // Parameters follow NoteItemLocal's constructor order without the tags argument. With several
    // adjacent Strings, a swapped pair compiles silently.
    public NoteItemLocalRealm(int mode, String text, Date updated_date, String option,
                              boolean delete_flg, String title, String subtitle, String tab_id, String note_data_id,
                              String range, String url, Date view_date, String color, String data_ref) {

        this.mode = mode;
        this.text = text;
        this.updated_date = updated_date;
        this.option = option;
        this.delete_flg = delete_flg;
        this.tab_id = tab_id;
        this.note_data_id = note_data_id;
        this.range = range;
        this.title = title;
        this.subtitle = subtitle;
        this.url = url;
        this.view_date = view_date;
        this.color = color;
        this.data_ref = data_ref;
    }


    public String getData_ref() {
        return data_ref;
    }

    public void setData_ref(String data_ref) {
        this.data_ref = data_ref;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public Date getView_date() {
        return view_date;
    }

    public void setView_date(Date view_date) {
        this.view_date = view_date;
    }

    public String getRange() {
        return range;
    }

    public void setRange(String range) {
        this.range = range;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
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

    public boolean isDelete_flg() {
        return delete_flg;
    }

    public void setDelete_flg(boolean delete_flg) {
        this.delete_flg = delete_flg;
    }

    public String gettab_id() {
        return tab_id;
    }

    public void settab_id(String tab_id) {
        this.tab_id = tab_id;
    }

    public String getNote_data_id() {
        return note_data_id;
    }

    public void setNote_data_id(String note_id) {
        this.note_data_id = note_id;
    }
}
