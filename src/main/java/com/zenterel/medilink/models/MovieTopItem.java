/*
 * Defines a Realm-stored record for one video course, keyed by course_id. It holds display text,
 * thumbnails, video counts, two Dates (time_limit_from and time_limit_to) and a list of
 * MovieChapterItem children. Both constructors start list_tab as an empty RealmList, so chapters
 * can be added at once without a null check. Once an instance is stored in Realm, its getters and
 * setters go through Realm's managed object, so setters must then run inside a write transaction.
 */
package com.zenterel.medilink.models;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmModule;

import java.util.Date;

/**
 * Declares a Realm module containing only this class and marks it as a library module, so a Realm
 * configuration has to name this module explicitly to include the class.
 */
@RealmModule(classes = MovieTopItem.class, library = true)
public class MovieTopItem extends RealmObject {

    /**
     * Realm identifies the stored object by course_id, so two stored MovieTopItem objects cannot
     * share a value. Writing one whose course_id already exists updates the row with
     * copyToRealmOrUpdate but throws with copyToRealm.
     */
    @PrimaryKey
    private String course_id;
    private String course_title;
    private int course_type;
    private String detail;
    private String thumb;
    private int videog_id;
    private String video_hash;
    private String thumbnail_xl;
    private int video_number;
    private int play_time;
    protected Date time_limit_to;
    private int display_order;
    private String view_condition_id;
    private Date time_limit_from;
    /**
     * Child chapters kept as a Realm list; on a managed object this is a live list backed by the
     * database rather than an in-memory copy.
     */
    private RealmList<MovieChapterItem> list_tab;
    /**
     * Starts false and neither constructor sets it, so it changes only through setIs_star.
     */
    private boolean is_star;
    /**
     * Starts at 0 and neither constructor sets it, so it stays 0 until setPurchase_status is
     * called.
     */
    private int purchase_status = 0;

    /**
     * Realm needs a public no-argument constructor to create instances when reading from the
     * database; this one still creates an empty list_tab so the field is not null.
     */
    public MovieTopItem() {
        this.list_tab = new RealmList<>();
    }

    /**
     * Sets every scalar field except is_star and purchase_status, which keep false and 0; list_tab
     * starts empty, and chapters are added afterwards through getList_tab or setList_tab.
     */
    public MovieTopItem(String course_id, String course_title, int course_type, String detail, String thumb,
                        int videog_id, String video_hash, String thumbnail_xl, int video_number, int play_time,
                        Date time_limit_to, int display_order, String view_condition_id, Date time_limit_from) {
        this.list_tab = new RealmList<>();
        this.course_id = course_id;
        this.course_title = course_title;
        this.course_type = course_type;
        this.detail = detail;
        this.thumb = thumb;
        this.video_hash = video_hash;
        this.thumbnail_xl = thumbnail_xl;
        this.videog_id = videog_id;
        this.video_number = video_number;
        this.play_time = play_time;
        this.time_limit_to = time_limit_to;
        this.display_order = display_order;
        this.view_condition_id = view_condition_id;
        this.time_limit_from = time_limit_from;
    }

    public String getCourse_id() {
        return course_id;
    }

    public void setCourse_id(String course_id) {
        this.course_id = course_id;
    }

    public String getCourse_title() {
        return course_title;
    }

    public void setCourse_title(String course_title) {
        this.course_title = course_title;
    }

    public int getCourse_type() {
        return course_type;
    }

    public void setCourse_type(int course_type) {
        this.course_type = course_type;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public int getVideog_id() {
        return videog_id;
    }

    public void setVideog_id(int videog_id) {
        this.videog_id = videog_id;
    }

    public String getVideo_hash() {
        return video_hash;
    }

    public void setVideo_hash(String video_hash) {
        this.video_hash = video_hash;
    }

    public String getThumbnail_xl() {
        return thumbnail_xl;
    }

    public void setThumbnail_xl(String thumbnail_xl) {
        this.thumbnail_xl = thumbnail_xl;
    }

    public int getVideo_number() {
        return video_number;
    }

    public void setVideo_number(int video_number) {
        this.video_number = video_number;
    }

    public int getPlay_time() {
        return play_time;
    }

    public void setPlay_time(int play_time) {
        this.play_time = play_time;
    }

    public Date getTime_limit_to() {
        return time_limit_to;
    }

    public void setTime_limit_to(Date time_limit_to) {
        this.time_limit_to = time_limit_to;
    }

    public int getDisplay_order() {
        return display_order;
    }

    public void setDisplay_order(int display_order) {
        this.display_order = display_order;
    }

    public String getView_condition_id() {
        return view_condition_id;
    }

    public void setView_condition_id(String view_condition_id) {
        this.view_condition_id = view_condition_id;
    }

    public Date getTime_limit_from() {
        return time_limit_from;
    }

    public void setTime_limit_from(Date time_limit_from) {
        this.time_limit_from = time_limit_from;
    }

    public RealmList<MovieChapterItem> getList_tab() {
        return list_tab;
    }

    /**
     * Replaces the whole chapter list, and passing null leaves list_tab null, which the
     * constructors otherwise avoid.
     */
    public void setList_tab(RealmList<MovieChapterItem> list_tab) {
        this.list_tab = list_tab;
    }

    public boolean isIs_star() {
        return is_star;
    }

    public void setIs_star(boolean is_star) {
        this.is_star = is_star;
    }

    public int getPurchase_status() {
        return purchase_status;
    }

    public void setPurchase_status(int purchase_status) {
        this.purchase_status = purchase_status;
    }

}
