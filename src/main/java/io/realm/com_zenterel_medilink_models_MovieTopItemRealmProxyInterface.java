/*
 * Declares the Realm proxy accessors for MovieTopItem, the top of a three-level link chain. Its
 * list_tab holds MovieChapterItem objects, whose own list_tab holds MovieCategoryItem objects.
 * Besides that list it has String, int, Date and boolean fields.
 */
package io.realm;

import com.zenterel.medilink.models.MovieChapterItem;

import java.util.Date;

public interface com_zenterel_medilink_models_MovieTopItemRealmProxyInterface {
    String realmGet$course_id();

    void realmSet$course_id(String value);

    String realmGet$view_condition_id();

    void realmSet$view_condition_id(String value);

    String realmGet$course_title();

    void realmSet$course_title(String value);

    String realmGet$thumbnail_xl();

    void realmSet$thumbnail_xl(String value);

    String realmGet$video_hash();

    void realmSet$video_hash(String value);

    int realmGet$video_number();

    void realmSet$video_number(int value);

    String realmGet$thumb();

    void realmSet$thumb(String value);

    String realmGet$detail();

    void realmSet$detail(String value);

    int realmGet$play_time();

    void realmSet$play_time(int value);

    int realmGet$display_order();

    void realmSet$display_order(int value);

    /**
     * time_limit_from and time_limit_to are both Date, unlike the String date fields of some other
     * models in this package.
     */
    Date realmGet$time_limit_from();

    void realmSet$time_limit_from(Date value);

    Date realmGet$time_limit_to();

    void realmSet$time_limit_to(Date value);

    int realmGet$purchase_status();

    void realmSet$purchase_status(int value);

    int realmGet$course_type();

    void realmSet$course_type(int value);

    /**
     * videog_id is an int here but a String in the MovieVideoItem interface, so comparing the two
     * needs a conversion.
     */
    int realmGet$videog_id();

    void realmSet$videog_id(int value);

    RealmList<MovieChapterItem> realmGet$list_tab();

    void realmSet$list_tab(RealmList<MovieChapterItem> value);

    boolean realmGet$is_star();

    void realmSet$is_star(boolean value);

}
