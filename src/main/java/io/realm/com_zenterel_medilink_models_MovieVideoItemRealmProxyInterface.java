/*
 * Declares the Realm proxy accessors for MovieVideoItem, 28 getter and setter pairs, the most of
 * any interface here. They cover ids, titles, timing, link fields, flags and dates, each pair with
 * matching types.
 */
package io.realm;

import java.util.Date;

public interface com_zenterel_medilink_models_MovieVideoItemRealmProxyInterface {
    String realmGet$course_id();

    void realmSet$course_id(String value);

    String realmGet$course_video_id();

    void realmSet$course_video_id(String value);

    String realmGet$video_id();

    void realmSet$video_id(String value);

    String realmGet$chapter_id();

    void realmSet$chapter_id(String value);

    String realmGet$subcategory_id();

    void realmSet$subcategory_id(String value);

    String realmGet$thumbnail_xl();

    void realmSet$thumbnail_xl(String value);

    String realmGet$video_title();

    void realmSet$video_title(String value);

    String realmGet$title();

    void realmSet$title(String value);

    int realmGet$frequent_order();

    void realmSet$frequent_order(int value);

    int realmGet$display_order();

    void realmSet$display_order(int value);

    /**
     * Play time is held as two separate int fields, play_time_min and play_time_sec, while
     * user_play_time_sec below is a single long.
     */
    int realmGet$play_time_min();

    void realmSet$play_time_min(int value);

    int realmGet$play_time_sec();

    void realmSet$play_time_sec(int value);

    String realmGet$video_code();

    void realmSet$video_code(String value);

    String realmGet$video_hash();

    void realmSet$video_hash(String value);

    String realmGet$detail();

    void realmSet$detail(String value);

    /**
     * A long rather than an int, unlike the other numeric fields of this model.
     */
    long realmGet$user_play_time_sec();

    void realmSet$user_play_time_sec(long value);

    Date realmGet$last_view_date();

    void realmSet$last_view_date(Date value);

    String realmGet$lecturer();

    void realmSet$lecturer(String value);

    boolean realmGet$is_cbt();

    void realmSet$is_cbt(boolean value);

    boolean realmGet$is_comp();

    void realmSet$is_comp(boolean value);

    /**
     * The three numbered link_code fields and three link_url fields are separate fields, not a
     * list, so adding a fourth pair means a new field in both the model and this interface.
     */
    String realmGet$link_code1();

    void realmSet$link_code1(String value);

    String realmGet$link_code2();

    void realmSet$link_code2(String value);

    String realmGet$link_code3();

    void realmSet$link_code3(String value);

    String realmGet$link_url1();

    void realmSet$link_url1(String value);

    String realmGet$link_url2();

    void realmSet$link_url2(String value);

    String realmGet$link_url3();

    void realmSet$link_url3(String value);

    /**
     * videog_id is a String here but an int in the MovieTopItem interface.
     */
    String realmGet$videog_id();

    void realmSet$videog_id(String value);

    /**
     * The accessor names keep the capital D of Downloaded_date; they must match the field name
     * exactly.
     */
    Date realmGet$Downloaded_date();

    void realmSet$Downloaded_date(Date value);

}
