/*
 * Declares Realm proxy accessors for ReadItemContents: four Strings and three int index fields,
 * listindex, listinnerindex and index. ReadItem holds these items in its contents list.
 */
package io.realm;

/**
 * コンテンツモデルProxy InterFace
 *
 *
 */

public interface com_zenterel_medilink_models_ReadItemContentsRealmProxyInterface {
    String realmGet$contents_id();

    void realmSet$contents_id(String value);

    int realmGet$listindex();

    void realmSet$listindex(int value);

    int realmGet$listinnerindex();

    void realmSet$listinnerindex(int value);

    int realmGet$index();

    void realmSet$index(int value);

    String realmGet$path();

    void realmSet$path(String value);

    String realmGet$filename();

    void realmSet$filename(String value);

    String realmGet$id();

    void realmSet$id(String value);

}
