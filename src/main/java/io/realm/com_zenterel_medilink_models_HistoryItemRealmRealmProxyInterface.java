/*
 * Declares Realm proxy accessor pairs for HistoryItemRealm, with the same seven fields and types
 * as the BrowsingHistoryItemRealm interface.
 */
package io.realm;

import java.util.Date;

public interface com_zenterel_medilink_models_HistoryItemRealmRealmProxyInterface {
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

    /**
     * The only field held as a Date rather than a String.
     */
    Date realmGet$updated_date();

    void realmSet$updated_date(Date value);

}
