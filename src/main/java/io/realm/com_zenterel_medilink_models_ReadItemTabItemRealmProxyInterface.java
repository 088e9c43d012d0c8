/*
 * Declares Realm proxy accessors for ReadItemTabItem: five String fields and one int index.
 * ReadItem holds these items in its list_tab list.
 */
package io.realm;

/**
 * 目次タブアイテムモデルProxy InterFace
 *
 *
 */

public interface com_zenterel_medilink_models_ReadItemTabItemRealmProxyInterface {
    String realmGet$contents_id();

    void realmSet$contents_id(String value);

    String realmGet$db();

    void realmSet$db(String value);

    String realmGet$name();

    void realmSet$name(String value);

    String realmGet$id();

    void realmSet$id(String value);

    int realmGet$index();

    void realmSet$index(int value);

    String realmGet$path();

    void realmSet$path(String value);

}
