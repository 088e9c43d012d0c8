/*
 * Stores one category of videos in the local Realm database, keyed by category_id and tied to its
 * chapter through chapter_id. On an object managed by Realm, the values are reached through the
 * getters and setters, which Realm's generated proxy overrides. The empty constructor is the one
 * Realm uses to create instances when it reads rows.
 */
package com.zenterel.medilink.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmModule;

@RealmModule(library=true, classes = { MovieCategoryItem.class })
public class MovieCategoryItem extends RealmObject{

    // As the primary key, each category_id can appear at most once in a Realm. Copying in a second
    // object with the same id fails unless an update-style insert is used.
    @PrimaryKey
    private String category_id;

    private String category_title;

    private String chapter_id;

    private int display_order;

    private int category_video_time;

    private int category_video_count;

    public MovieCategoryItem() {
    }

    // As in the inner list item, chapter_id is the first argument and category_id the second, out
    // of field order.
    public MovieCategoryItem(String chapter_id, String category_id, String category_title, int display_order, int category_video_time, int category_video_count) {
        this.category_id = category_id;
        this.category_title = category_title;
        this.chapter_id = chapter_id;
        this.display_order = display_order;
        this.category_video_time = category_video_time;
        this.category_video_count = category_video_count;
    }

    public String getCategory_id() {
        return category_id;
    }

    public void setCategory_id(String category_id) {
        this.category_id = category_id;
    }

    public String getCategory_title() {
        return category_title;
    }

    public void setCategory_title(String category_title) {
        this.category_title = category_title;
    }

    public String getChapter_id() {
        return chapter_id;
    }

    public void setChapter_id(String chapter_id) {
        this.chapter_id = chapter_id;
    }

    public int getDisplay_order() {
        return display_order;
    }

    public void setDisplay_order(int display_order) {
        this.display_order = display_order;
    }

    public int getCategory_video_time() {
        return category_video_time;
    }

    public void setCategory_video_time(int category_video_time) {
        this.category_video_time = category_video_time;
    }

    public int getCategory_video_count() {
        return category_video_count;
    }

    public void setCategory_video_count(int category_video_count) {
        this.category_video_count = category_video_count;
    }
}
