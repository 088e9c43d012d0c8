/*
 * Holds one category row for a multi-level list. It has the fields of a stored category (ids,
 * title, display order, video time and count) plus viewing progress in read_time, play_msec and
 * played_date. The one constructor fills every field and passes 1 to the RecyclerViewItem
 * constructor. The getters and setters only read and replace values with no checks, so nulls and
 * negative numbers pass through unchanged.
 */
package com.zenterel.medilink.models;

import com.google.firebase.Timestamp;
import com.zenterel.medilink.multilevelview.models.RecyclerViewItem;

public class MovieCategoryInnerItem extends RecyclerViewItem {

    private String category_id;

    private String category_title;

    private String chapter_id;

    private int display_order;

    private int category_video_time;

    private int category_video_count;

    private String read_time;

    /**
     * Kept as a long rather than an int, so millisecond values above the int limit of
     * 2,147,483,647 ms, about 24.8 days, still fit.
     */
    private long play_msec;

    /**
     * A Firebase Timestamp holds seconds plus nanoseconds; it stays null if null is passed to the
     * constructor or setter, since nothing here fills it in.
     */
    private Timestamp played_date;

    /**
     * The parameters put chapter_id before category_id, which is not the field order. Both are
     * Strings, so swapping them compiles without error and silently mixes up the two ids.
     */
    public MovieCategoryInnerItem(String chapter_id, String category_id, String category_title, int display_order, int category_video_time, int category_video_count, String read_time, long play_msec, Timestamp played_date) {
        super(1);
        this.category_id = category_id;
        this.category_title = category_title;
        this.chapter_id = chapter_id;
        this.display_order = display_order;
        this.category_video_time = category_video_time;
        this.category_video_count = category_video_count;
        this.read_time = read_time;
        this.play_msec = play_msec;
        this.played_date = played_date;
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

    public String getRead_time() {
        return read_time;
    }

    public void setRead_time(String read_time) {
        this.read_time = read_time;
    }

    public long getPlay_msec() {
        return play_msec;
    }

    public void setPlay_msec(long play_msec) {
        this.play_msec = play_msec;
    }

    public Timestamp getPlayed_date() {
        return played_date;
    }

    public void setPlayed_date(Timestamp played_date) {
        this.played_date = played_date;
    }
}
