/*
 * Holds one course entry for a multi-level list: ids, type, text, video fields, the number of
 * videos, and an availability window from time_limit_from to time_limit_to. It has most of
 * MovieTopInnerItem's fields but no title, thumb, play time or display order, and it also passes 1
 * to the RecyclerViewItem constructor. Values are only stored and returned; nothing here compares
 * the two dates or checks that the window is in order. time_limit_to is protected while
 * time_limit_from is private, so code in this package can read the end date directly but the start
 * date only through its getter.
 */
package com.zenterel.medilink.models;

import com.zenterel.medilink.multilevelview.models.RecyclerViewItem;

import java.util.Date;

public class MovieChild1Item extends RecyclerViewItem {

    private String course_id;

    /*
     * kind of course
     * */
    private int course_type;

    private String detail;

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

    /*
     * Limit to date of video
     * */
    protected Date time_limit_to;

    /**
     * A String id, while videog_id beside it is an int; the class does not link or check the two.
     */
    private String view_condition_id;

    /*
     * Limit from date of video
     * */
    private Date time_limit_from;

    /**
     * Callers must pass the arguments in this order: course_id, course_type, detail, videog_id,
     * video_hash. The assignments below set video_hash before videog_id, which has no effect on
     * the result. The two dates are far apart, with time_limit_to before view_condition_id and
     * time_limit_from last. Because both are Dates, swapping them compiles and quietly reverses
     * the window.
     */
    public MovieChild1Item(String course_id, int course_type, String detail, int videog_id, String video_hash, String thumbnail_xl, int video_number, Date time_limit_to, String view_condition_id, Date time_limit_from) {
        super(1);
        this.course_id = course_id;
        this.course_type = course_type;
        this.detail = detail;
        this.video_hash = video_hash;
        this.thumbnail_xl = thumbnail_xl;
        this.videog_id = videog_id;
        this.video_number = video_number;
        this.time_limit_to = time_limit_to;
        this.view_condition_id = view_condition_id;
        this.time_limit_from = time_limit_from;
    }

    public String getCourse_id() {
        return course_id;
    }

    public void setCourse_id(String course_id) {
        this.course_id = course_id;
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

    public Date getTime_limit_to() {
        return time_limit_to;
    }

    public void setTime_limit_to(Date time_limit_to) {
        this.time_limit_to = time_limit_to;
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
