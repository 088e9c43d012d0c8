/*
 * Carries one record tied to a course and, when set, to a chapter, category, note and video. It
 * also holds a url, an option string, a delete flag and an updated_date timestamp. The mode field
 * separates kinds of record, but nothing here interprets it; it starts at 0, and the no-argument
 * constructor keeps that value. The fields are protected, so subclasses and classes in the models
 * package can read and write them directly without the setters.
 */
package com.zenterel.medilink.models;

import com.google.firebase.Timestamp;

public class MovieItem {

    /**
     * This initializer only matters for the empty constructor. The full constructor overwrites it
     * with its first argument.
     */
    protected int mode = 0;

    protected String course_id;

    protected Timestamp updated_date;

    protected String option;

    protected boolean delete_flg;

    protected String chapter_id;

    protected String category_id;

    /**
     * These note_data_id accessors sit above the field they use, which is declared further down
     * with the others.
     */
    public String getNote_data_id() {
        return note_data_id;
    }

    public void setNote_data_id(String note_data_id) {
        this.note_data_id = note_data_id;
    }

    protected String note_data_id;

    protected String video_id;

    protected String url;

    /**
     * Leaves mode at 0, delete_flg false and every reference field null until setters are called.
     */
    public MovieItem() {
    }

    public MovieItem(int mode, String course_id, Timestamp updated_date, String option, boolean delete_flg, String chapter_id, String category_id, String note_data_id, String video_id, String url) {
        this.mode = mode;
        this.course_id = course_id;
        this.updated_date = updated_date;
        this.option = option;
        this.delete_flg = delete_flg;
        this.chapter_id = chapter_id;
        this.category_id = category_id;
        this.note_data_id = note_data_id;
        this.video_id = video_id;
        this.url = url;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public String getCourse_id() {
        return course_id;
    }

    public void setCourse_id(String course_id) {
        this.course_id = course_id;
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

    public boolean isDelete_flg() {
        return delete_flg;
    }

    public void setDelete_flg(boolean delete_flg) {
        this.delete_flg = delete_flg;
    }

    public String getChapter_id() {
        return chapter_id;
    }

    public void setChapter_id(String chapter_id) {
        this.chapter_id = chapter_id;
    }

    public String getCategory_id() {
        return category_id;
    }

    public void setCategory_id(String category_id) {
        this.category_id = category_id;
    }

    public String getVideo_id() {
        return video_id;
    }

    public void setVideo_id(String video_id) {
        this.video_id = video_id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
