/*
 * Stores one Realm row per course_id, holding the date the user's access ends and an available
 * flag. Nothing here compares user_limit_to with the current time or ties it to the flag; the
 * class only holds the values.
 */
package com.zenterel.medilink.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmModule;

import java.util.Date;

@RealmModule(classes = { MovieLisenceItem.class }, library = true)
public class MovieLisenceItem extends RealmObject{

    // Primary key, so a course has at most one row here.
    @PrimaryKey
    private String course_id;

    private Date user_limit_to;

    private boolean available;

    // Realm needs this public no-argument constructor to build instances when it reads rows.
    public MovieLisenceItem(){}

    public MovieLisenceItem(String course_id, Date user_limit_to, boolean available) {
        this.course_id = course_id;
        this.user_limit_to = user_limit_to;
        this.available = available;
    }

    public String getCourse_id() {
        return course_id;
    }

    public void setCourse_id(String course_id) {
        this.course_id = course_id;
    }

    public Date getUser_limit_to() {
        return user_limit_to;
    }

    public void setUser_limit_to(Date user_limit_to) {
        this.user_limit_to = user_limit_to;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

}
