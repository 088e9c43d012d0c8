/*
 * Holds one chapter row for a multi-level list. It has the chapter fields also found in
 * MovieChapterItem, except has_category and the category list; the pdf_files value appears here as
 * pdf_. It adds viewing progress in read_time, play_msec and played_date. The constructor fills
 * every field and passes 1 to the RecyclerViewItem constructor, and the accessors only read and
 * replace values.
 */
package com.zenterel.medilink.models;

import com.google.firebase.Timestamp;
import com.zenterel.medilink.multilevelview.models.RecyclerViewItem;

public class MovieChild2Item extends RecyclerViewItem {

    private String course_id;

    private String chapter_title;

    private String chapter_id;

    private int display_order;

    private int video_time_sec;

    private int video_number;

    private String pdf_;

    private String read_time;

    /**
     * A long, so millisecond values beyond the int limit of 2,147,483,647 ms, about 24.8 days,
     * still fit.
     */
    private long play_msec;

    /**
     * May be null if null is passed in; the class never sets it on its own.
     */
    private Timestamp played_date;

    /**
     * chapter_id is the first argument and course_id the second. Both are Strings, so swapping
     * them compiles and silently ties the row to the wrong ids.
     */
    public MovieChild2Item(String chapter_id, String course_id, String chapter_title, int display_order, int video_time_sec, int video_number, String pdf_, String read_time, long play_msec, Timestamp played_date) {
        super(1);
        this.course_id = course_id;
        this.chapter_title = chapter_title;
        this.chapter_id = chapter_id;
        this.display_order = display_order;
        this.video_time_sec = video_time_sec;
        this.video_number = video_number;
        this.pdf_ = pdf_;
        this.read_time = read_time;
        this.play_msec = play_msec;
        this.played_date = played_date;
    }

    public String getCourse_id() {
        return course_id;
    }

    public void setCourse_id(String course_id) {
        this.course_id = course_id;
    }

    public String getChapter_title() {
        return chapter_title;
    }

    public void setChapter_title(String chapter_title) {
        this.chapter_title = chapter_title;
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

    public int getVideo_time_sec() {
        return video_time_sec;
    }

    public void setVideo_time_sec(int video_time_sec) {
        this.video_time_sec = video_time_sec;
    }

    public int getVideo_number() {
        return video_number;
    }

    public void setVideo_number(int video_number) {
        this.video_number = video_number;
    }

    public String getPdf_() {
        return pdf_;
    }

    public void setPdf_(String pdf_) {
        this.pdf_ = pdf_;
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
