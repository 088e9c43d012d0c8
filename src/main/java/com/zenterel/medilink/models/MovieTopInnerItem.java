/*
 * Holds one course for the top level of a multi-level list. Its fields are title, type, text, two
 * thumbnails, video fields, play time, display order, a view condition id, and an availability
 * window from time_limit_from to time_limit_to. It has every field of MovieChild1Item plus
 * course_title, thumb, play_time and display_order, and like the other list items it passes 1 to
 * the RecyclerViewItem constructor. Nothing here sorts by display_order, checks the dates, or
 * chooses between thumb and thumbnail_xl.
 */
package com.zenterel.medilink.models;

import com.zenterel.medilink.multilevelview.models.RecyclerViewItem;

import java.util.Date;

public class MovieTopInnerItem extends RecyclerViewItem {

    private String course_id;

    private String course_title;

    /*
    * kind of course
    * */
    private int course_type;

    private String detail;

    /**
     * A second image field alongside thumbnail_xl; the two are set separately, and nothing keeps
     * them in step.
     */
    private String thumb;

    private int videog_id;

    private String video_hash;

    /*
     * XL thumbnail
     * */
    private String thumbnail_xl;

    /*
     * The quantity of video
     * */
    private int video_number;

    /**
     * An int, unlike the long play_msec in the inner list items; no unit is fixed here.
     */
    private int play_time;

    /*
     * Limit to date of video
     * */
    protected Date time_limit_to;

    /**
     * A plain int; nothing here requires two items to have different values.
     */
    private int display_order;

    private String view_condition_id;

    /*
     * Limit from date of video
     * */
    private Date time_limit_from;

    /**
     * The constructor takes fourteen parameters, and several same-typed ones sit side by side. The
     * String parameters course_id, course_title, detail, thumb and video_hash lie close together,
     * and the two dates are separated by display_order and view_condition_id. A misplaced argument
     * of the same type therefore compiles without error.
     */
    public MovieTopInnerItem(String course_id, String course_title, int course_type, String detail, String thumb, int videog_id, String video_hash, String thumbnail_xl, int video_number, int play_time, Date time_limit_to, int display_order, String view_condition_id, Date time_limit_from) {
        super(1);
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
}
