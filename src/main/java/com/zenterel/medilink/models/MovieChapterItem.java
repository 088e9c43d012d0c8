/*
 * Stores one chapter of a course in Realm, keyed by chapter_id and pointing to its course through
 * course_id. Its categories are held as a list of MovieCategoryItem objects in list_tab. Both
 * constructors start list_tab as a new empty list, so categories can be added to a fresh chapter
 * before it is saved. After construction, the other fields change only through the plain setters.
 */
package com.zenterel.medilink.models;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmModule;

@RealmModule(library = true, classes = { MovieChapterItem.class })
public class MovieChapterItem extends RealmObject {

    @PrimaryKey
    private String chapter_id;

    private String chapter_title;

    private String course_id;

    private int display_order;

    private boolean has_category;

    // Realm keeps this list as links to MovieCategoryItem rows. Copying the chapter into Realm
    // also copies the listed categories, which then obey that class's category_id key.
    private RealmList<MovieCategoryItem> list_tab;

    private int video_time_sec;

    private int video_number;

    private String pdf_files;

    public MovieChapterItem() {
        // Starting with an empty list rather than null lets callers add to getList_tab() right
        // away, even on an object built by Realm through this constructor.
        this.list_tab = new RealmList<>();
    }

    public MovieChapterItem(String chapter_id, String course_id, String chapter_title, int display_order, boolean has_category, int video_time_sec, int video_number, String pdf_files) {
        this.list_tab = new RealmList<>();
        this.course_id = course_id;
        this.chapter_title = chapter_title;
        this.chapter_id = chapter_id;
        this.display_order = display_order;
        this.has_category = has_category;
        this.video_time_sec = video_time_sec;
        this.video_number = video_number;
        this.pdf_files = pdf_files;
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

    public RealmList<MovieCategoryItem> getList_tab() {
        return list_tab;
    }

    // Replacing the list drops the one made in the constructor. Passing null makes getList_tab()
    // return null afterwards.
    public void setList_tab(RealmList<MovieCategoryItem> list_tab) {
        this.list_tab = list_tab;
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

    public boolean isHas_category() {
        return has_category;
    }

    public void setHas_category(boolean has_category) {
        this.has_category = has_category;
    }

    public String getPdf_files() {
        return pdf_files;
    }

    public void setPdf_files(String pdf_files) {
        this.pdf_files = pdf_files;
    }
}
