/*
 * Declares the Realm proxy accessors for MovieCategoryItem: three String fields and three int
 * fields. MovieChapterItem holds a RealmList of these items.
 */
package io.realm;

public interface com_zenterel_medilink_models_MovieCategoryItemRealmProxyInterface {
    String realmGet$chapter_id();

    void realmSet$chapter_id(String value);

    String realmGet$category_id();

    void realmSet$category_id(String value);

    /**
     * display_order is a plain int, so ordering items by it needs no null handling.
     */
    int realmGet$display_order();

    void realmSet$display_order(int value);

    String realmGet$category_title();

    void realmSet$category_title(String value);

    int realmGet$category_video_count();

    void realmSet$category_video_count(int value);

    int realmGet$category_video_time();

    void realmSet$category_video_time(int value);

}
