/*
 * Declares Realm proxy accessors for ReadItemFirstFilesList. Its five fields are the
 * ReadItemContents fields without listindex and listinnerindex, and ReadItem holds these items in
 * contentsFirestFile.
 */
package io.realm;

/**
 * 初期表示ファイルアイテムモデルProxy InterFace
 *
 *
 */

public interface com_zenterel_medilink_models_ReadItemFirstFilesListRealmProxyInterface {
    String realmGet$contents_id();

    void realmSet$contents_id(String value);

    int realmGet$index();

    void realmSet$index(int value);

    String realmGet$path();

    void realmSet$path(String value);

    String realmGet$filename();

    void realmSet$filename(String value);

    String realmGet$id();

    void realmSet$id(String value);

}
