/*
 * Holds one video's catalog data plus per-user viewing state as a Realm object, so each instance
 * can be stored in and read back from a local Realm database. The catalog part is filled through
 * the long constructor: ids, ordering, titles, up to three link code/URL pairs, lecturer,
 * duration, thumbnail and hash. The viewing part is set only through setters afterwards: last view
 * date, completion flag, download date and seconds watched. Every setter stores its argument as
 * given, null included, with no checks.
 */
package com.zenterel.medilink.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmModule;

import java.util.Date;

/**
 * A library module that lists only this class adds just this model's schema, and a Realm
 * configuration has to name the module explicitly for the video table to exist.
 */
@RealmModule(library = true, classes = {MovieVideoItem.class})
public class MovieVideoItem extends RealmObject {

    // video_id is the primary key, so two items with the same id share one row. A plain insert of
    // the second fails, while an insert-or-update call replaces the stored row.
    @PrimaryKey
    private String video_id;
    private String course_id;
    private String chapter_id;
    private String subcategory_id;
    private int display_order;
    private String video_title;
    private String detail;
    private String link_code1;
    private String link_code2;
    private String link_code3;
    private String link_url1;
    private String link_url2;
    private String link_url3;
    private String video_code;
    private String lecturer;
    // Duration is split across play_time_min and play_time_sec, and this class never combines or
    // normalises them: passing 3 and 75 stores 3 and 75.
    private int play_time_min;
    private int play_time_sec;
    private boolean is_cbt;
    private int frequent_order;
    private String videog_id;
    private String title;
    private String thumbnail_xl;
    private String video_hash;
    // These four fields are left out of the constructor, so a newly built item has null dates,
    // is_comp false and user_play_time_sec 0 until their setters are called.
    private Date last_view_date;
    private boolean is_comp;
    // Realm names the stored column after this field, so the capitalised spelling is part of the
    // schema, and renaming it needs a migration.
    private Date Downloaded_date;
    // Watched time is a long count of seconds, unlike the int duration fields.
    private long user_play_time_sec;
    private String course_video_id;

    // Realm needs a public no-argument constructor to create managed instances, and all fields
    // keep Java defaults here.
    public MovieVideoItem() {
    }

    // Parameters follow the field order, with the four viewing fields skipped and course_video_id
    // moved last. Many neighbours are Strings, so swapping two of them, such as link_code1 and
    // link_url1, compiles silently and stores each value in the wrong column.
    public MovieVideoItem(String video_id, String course_id, String chapter_id, String subcategory_id,
                          int display_order, String video_title,
                          String detail, String link_code1, String link_code2, String link_code3,
                          String link_url1, String link_url2, String link_url3,
                          String video_code, String lecturer, int play_time_min, int play_time_sec,
                          boolean is_cbt, int frequent_order, String videog_id, String title,
                          String thumbnail_xl, String video_hash,String course_video_id) {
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
        this.course_video_id=course_video_id;
    }

    public String getVideo_id() {
        return video_id;
    }

    // Once the object is managed by Realm, its primary key cannot be changed, and every setter
    // here must then run inside a write transaction.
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

    public Date getLast_view_date() {
        return last_view_date;
    }

    public void setLast_view_date(Date last_view_date) {
        this.last_view_date = last_view_date;
    }

    public boolean isIs_comp() {
        return is_comp;
    }

    public void setIs_comp(boolean is_comp) {
        this.is_comp = is_comp;
    }

    public Date getDownloaded_date() {
        return Downloaded_date;
    }

    public void setDownloaded_date(Date downloaded_date) {
        Downloaded_date = downloaded_date;
    }

    public long getUser_play_time_sec() {
        return user_play_time_sec;
    }

    public void setUser_play_time_sec(long user_play_time_sec) {
        this.user_play_time_sec = user_play_time_sec;
    }

    public String getCourse_video_id() {
        return course_video_id;
    }

    // course_video_id is an ordinary column, not a key, so several items may hold the same value.
    public void setCourse_video_id(String course_video_id) {
        this.course_video_id = course_video_id;
    }
}
