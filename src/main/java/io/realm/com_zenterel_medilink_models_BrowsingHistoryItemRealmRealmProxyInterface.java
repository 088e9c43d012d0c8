/*
 * Declares the Realm proxy accessors for BrowsingHistoryItemRealm: seven getter and setter pairs,
 * six String fields and one Date, updated_date. The set matches the HistoryItemRealm interface
 * field for field and type for type.
 */
package io.realm;

import java.util.Date;

/**
 * 閲覧履歴データModelProxyI/F
 */
public interface com_zenterel_medilink_models_BrowsingHistoryItemRealmRealmProxyInterface {
    String realmGet$id();

    void realmSet$id(String value);

    String realmGet$contents_id();

    void realmSet$contents_id(String value);

    String realmGet$url();

    void realmSet$url(String value);

    String realmGet$title();

    void realmSet$title(String value);

    String realmGet$subtitle();

    void realmSet$subtitle(String value);

    String realmGet$option();

    void realmSet$option(String value);

    Date realmGet$updated_date();

    void realmSet$updated_date(Date value);

}
