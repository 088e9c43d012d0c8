/*
 * Holds a course_id with an option string, a delete flag and an updated_date. These are the same
 * four fields that begin MovieItem, without mode or the other ids. The empty constructor leaves
 * delete_flg false and every other field null, and the accessors copy values in and out without
 * checks.
 */
package com.zenterel.medilink.models;

import com.google.firebase.Timestamp;

public class MovieStarItem {

    protected String course_id;

    protected Timestamp updated_date;

    protected String option;

    protected boolean delete_flg;

    public MovieStarItem() {
    }

    public MovieStarItem(String course_id, Timestamp updated_date, String option, boolean delete_flg) {
        this.course_id = course_id;
        this.updated_date = updated_date;
        this.option = option;
        this.delete_flg = delete_flg;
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

}
