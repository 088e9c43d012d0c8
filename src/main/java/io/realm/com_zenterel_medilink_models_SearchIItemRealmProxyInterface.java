/*
 * Declares Realm proxy accessors for SearchIItem: eleven getter and setter pairs, nine String
 * fields and two int fields.
 */
package io.realm;

/**
 * 検索アイテムModelProxy InterFace
 *
 *
 */

public interface com_zenterel_medilink_models_SearchIItemRealmProxyInterface {

    String realmGet$contents_id();

    void realmSet$contents_id(String value);

    String realmGet$contents_title();

    void realmSet$contents_title(String value);

    String realmGet$id();

    void realmSet$id(String value);

    /**
     * index and level are primitive ints, so they read 0 until set and cannot be null.
     */
    int realmGet$index();

    void realmSet$index(int value);

    String realmGet$keyword();

    void realmSet$keyword(String value);

    int realmGet$level();

    void realmSet$level(int value);

    String realmGet$thumbnail_url();

    void realmSet$thumbnail_url(String value);

    String realmGet$title();

    void realmSet$title(String value);

    String realmGet$entry();

    void realmSet$entry(String value);

    /**
     * refbody and refid are plain String fields alongside entry; nothing in this interface links
     * to another model.
     */
    String realmGet$refbody();

    void realmSet$refbody(String value);

    String realmGet$refid();

    void realmSet$refid(String value);

}
