/*
 * Describes one note using Firestore types: Timestamp fields for update and view times and a list
 * of DocumentReference tags. The public no-argument constructor and the getter/setter pairs give
 * Firestore's object mapping what it needs to build and read such objects. Fields are protected so
 * that subclasses such as NoteItemLocal can assign them directly in their own constructors.
 */
package com.zenterel.medilink.models;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentReference;

import java.util.List;

public class NoteItem {
    protected int mode;
    protected String text;
    protected Timestamp updated_date;
    protected String option;
    protected boolean delete_flg;
    protected String title;
    protected String subtitle;
    protected String tab_id;
    protected String note_data_id;
    protected String range;
    protected String url;
    protected String color;
    protected String title_kana;
    protected Timestamp view_date;
    /**
     * tags holds references to other Firestore documents, not their contents. The caller's list
     * object is stored as passed, so later changes to that list show up here.
     */
    protected List<DocumentReference> tags;

    public NoteItem() {
    }

    /**
     * Parameters are positional and mostly Strings. Callers must match the order title, subtitle,
     * tab_id, note_data_id, range, url, view_date, tags, color, title_kana exactly, because a swap
     * compiles silently.
     */
    public NoteItem(int mode, String text, Timestamp updated_date, String option,
                            boolean delete_flg, String title, String subtitle,String tab_id,String note_data_id,String range,String url, Timestamp view_date,List<DocumentReference> tags, String color,String title_kana) {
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
        this.tags = tags;
        this.color = color;
        this.title_kana = title_kana;
    }

    public String getTitle_kana() {
        return title_kana;
    }

    public void setTitle_kana(String title_kana) {
        this.title_kana = title_kana;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public List<DocumentReference> getTags() {
        return tags;
    }

    public void setTags(List<DocumentReference> tags) {
        this.tags = tags;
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

    public Timestamp getView_date() {
        return view_date;
    }

    public void setView_date(Timestamp view_date) {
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

    /**
     * This Timestamp is Firestore's type, not java.util.Date. Its toDate() gives the Date form
     * used by NoteItemLocalRealm.
     */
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

    /**
     * The parameter is named note_id, but it sets note_data_id.
     */
    public void setNote_data_id(String note_id) {
        this.note_data_id = note_id;
    }
}
