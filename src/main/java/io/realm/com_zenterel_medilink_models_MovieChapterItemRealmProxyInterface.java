/*
 * Declares the Realm proxy accessors for MovieChapterItem. It sits between MovieTopItem, which
 * holds a list of chapters, and MovieCategoryItem, which is held in this item's list_tab.
 */
package io.realm;

import com.zenterel.medilink.models.MovieCategoryItem;

public interface com_zenterel_medilink_models_MovieChapterItemRealmProxyInterface {
    String realmGet$course_id();

    void realmSet$course_id(String value);

    String realmGet$chapter_id();

    void realmSet$chapter_id(String value);

    int realmGet$display_order();

    void realmSet$display_order(int value);

    String realmGet$chapter_title();

    void realmSet$chapter_title(String value);

    int realmGet$video_number();

    void realmSet$video_number(int value);

    boolean realmGet$has_category();

    void realmSet$has_category(boolean value);

    String realmGet$pdf_files();

    void realmSet$pdf_files(String value);

    /**
     * To-many link to MovieCategoryItem objects through a RealmList, as opposed to pdf_files
     * above, which is a single String.
     */
    RealmList<MovieCategoryItem> realmGet$list_tab();

    void realmSet$list_tab(RealmList<MovieCategoryItem> value);

    int realmGet$video_time_sec();

    void realmSet$video_time_sec(int value);

}
