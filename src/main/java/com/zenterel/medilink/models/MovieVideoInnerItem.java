/*
 * Holds the data for one video entry in a multilevel RecyclerView list. Each entry carries course,
 * chapter and subcategory ids, title and description, lecturer, three numbered link codes and
 * URLs, play length in minutes and seconds, thumbnail and hash, a millisecond count and a Firebase
 * Timestamp. The only way to build one is the all-fields constructor, which also passes a fixed
 * value to the RecyclerViewItem superclass; after that every field can be changed through its
 * setter. Nothing here persists, validates or derives any value.
 */
package com.zenterel.medilink.models;

import com.google.firebase.Timestamp;
import com.zenterel.medilink.multilevelview.models.RecyclerViewItem;

/**
 * Extends RecyclerViewItem, so it can sit in the same list as other RecyclerViewItem subclasses;
 * it adds only field storage and accessors.
 */
public class MovieVideoInnerItem extends RecyclerViewItem {

    private String video_id;
    private String course_id;
    private String chapter_id;
    private String subcategory_id;
    private int display_order;
    private String video_title;
    private String detail;
    /**
     * The three numbered code and URL slots are separate fields rather than a list, so supporting
     * a fourth means a new field, constructor parameter, getter and setter.
     */
    private String link_code1;
    private String link_code2;
    private String link_code3;
    private String link_url1;
    private String link_url2;
    private String link_url3;
    private String video_code;
    private String lecturer;
    /**
     * Play length is split into two ints, minutes and seconds, separate from play_msec; no code
     * here derives one from another, so a caller changing one must update the others itself.
     */
    private int play_time_min;
    private int play_time_sec;
    private boolean is_cbt;
    private int frequent_order;
    /**
     * Held as a String, unlike the int videog_id in MovieTopItem, so copying between the two
     * classes needs an explicit conversion such as Integer.parseInt, which throws
     * NumberFormatException on non-numeric text.
     */
    private String videog_id;
    private String title;
    private String thumbnail_xl;
    private String video_hash;
    private String read_time;
    private int video_num;
    /**
     * A long rather than an int, since an int count of milliseconds overflows past 2,147,483,647
     * ms, about 24.8 days.
     */
    private long play_msec;
    /**
     * Firebase Timestamp stores seconds and nanoseconds since the epoch; the constructor and
     * setter accept it without a null check, and the getter returns whatever was stored.
     */
    private Timestamp played_date;

    /**
     * Takes all 27 fields positionally. video_num comes last, after played_date, although it is
     * declared before play_msec, so callers must follow the parameter order, not the field order.
     * Long runs of String and int parameters sit next to each other, so a swapped pair of
     * arguments still compiles and only shows up as wrong data.
     */
    public MovieVideoInnerItem(String video_id, String course_id, String chapter_id, String subcategory_id, int display_order, String video_title, String detail, String link_code1, String link_code2, String link_code3, String link_url1, String link_url2, String link_url3, String video_code, String lecturer, int play_time_min, int play_time_sec, boolean is_cbt, int frequent_order, String videog_id, String title, String thumbnail_xl, String video_hash, String read_time, long play_msec, Timestamp played_date, int video_num) {
        // Passes the constant 1 to RecyclerViewItem, so every instance gets the same value there
        // and the constructor offers no way to choose another.
        super(1);
        this.video_id = video_id;
        this.course_id = course_id;
        this.chapter_id = chapter_id;
        this.subcategory_id = subcategory_id;
        this.display_order = display_order;
        this.video_title = video_title;
        this.detail = detail;
        this.link_code1 = link_code1;
        this.link_code2 = link_code2;
        this.link_code3 = link_code3;
        this.link_url1 = link_url1;
        this.link_url2 = link_url2;
        this.link_url3 = link_url3;
        this.video_code = video_code;
        this.lecturer = lecturer;
        this.play_time_min = play_time_min;
        this.play_time_sec = play_time_sec;
        this.is_cbt = is_cbt;
        this.frequent_order = frequent_order;
        this.videog_id = videog_id;
        this.title = title;
        this.thumbnail_xl = thumbnail_xl;
        this.video_hash = video_hash;
        this.read_time = read_time;
        this.play_msec = play_msec;
        this.played_date = played_date;
        this.video_num = video_num;
    }

    /**
     * video_num, display_order and frequent_order are three independent numbers, each set on its
     * own; none is computed from the others here.
     */
    public int getVideo_num() {
        return video_num;
    }

    public void setVideo_num(int video_num) {
        this.video_num = video_num;
    }

    public String getVideo_id() {
        return video_id;
    }

    public void setVideo_id(String video_id) {
        this.video_id = video_id;
    }

    public String getCourse_id() {
        return course_id;
    }

    public void setCourse_id(String course_id) {
        this.course_id = course_id;
    }

    public String getChapter_id() {
        return chapter_id;
    }

    public void setChapter_id(String chapter_id) {
        this.chapter_id = chapter_id;
    }

    public String getSubcategory_id() {
        return subcategory_id;
    }

    public void setSubcategory_id(String subcategory_id) {
        this.subcategory_id = subcategory_id;
    }

    public int getDisplay_order() {
        return display_order;
    }

    public void setDisplay_order(int display_order) {
        this.display_order = display_order;
    }

    public String getVideo_title() {
        return video_title;
    }

    public void setVideo_title(String video_title) {
        this.video_title = video_title;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getLink_code1() {
        return link_code1;
    }

    public void setLink_code1(String link_code1) {
        this.link_code1 = link_code1;
    }

    public String getLink_code2() {
        return link_code2;
    }

    public void setLink_code2(String link_code2) {
        this.link_code2 = link_code2;
    }

    public String getLink_code3() {
        return link_code3;
    }

    public void setLink_code3(String link_code3) {
        this.link_code3 = link_code3;
    }

    public String getLink_url1() {
        return link_url1;
    }

    public void setLink_url1(String link_url1) {
        this.link_url1 = link_url1;
    }

    public String getLink_url2() {
        return link_url2;
    }

    public void setLink_url2(String link_url2) {
        this.link_url2 = link_url2;
    }

    public String getLink_url3() {
        return link_url3;
    }

    public void setLink_url3(String link_url3) {
        this.link_url3 = link_url3;
    }

    public String getVideo_code() {
        return video_code;
    }

    public void setVideo_code(String video_code) {
        this.video_code = video_code;
    }

    public String getLecturer() {
        return lecturer;
    }

    public void setLecturer(String lecturer) {
        this.lecturer = lecturer;
    }

    public int getPlay_time_min() {
        return play_time_min;
    }

    public void setPlay_time_min(int play_time_min) {
        this.play_time_min = play_time_min;
    }

    public int getPlay_time_sec() {
        return play_time_sec;
    }

    public void setPlay_time_sec(int play_time_sec) {
        this.play_time_sec = play_time_sec;
    }

    public boolean isIs_cbt() {
        return is_cbt;
    }

    public void setIs_cbt(boolean is_cbt) {
        this.is_cbt = is_cbt;
    }

    public int getFrequent_order() {
        return frequent_order;
    }

    public void setFrequent_order(int frequent_order) {
        this.frequent_order = frequent_order;
    }

    public String getVideog_id() {
        return videog_id;
    }

    public void setVideog_id(String videog_id) {
        this.videog_id = videog_id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getThumbnail_xl() {
        return thumbnail_xl;
    }

    public void setThumbnail_xl(String thumbnail_xl) {
        this.thumbnail_xl = thumbnail_xl;
    }

    public String getVideo_hash() {
        return video_hash;
    }

    public void setVideo_hash(String video_hash) {
        this.video_hash = video_hash;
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

    /**
     * Accepts any long, including negative values, with no range check.
     */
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
