/*
 * Declares the Realm proxy accessors for InformationItem: five String fields, one Date and one
 * boolean.
 */
package io.realm;

import java.util.Date;

public interface com_zenterel_medilink_models_InformationItemRealmProxyInterface {
    String realmGet$url();

    void realmSet$url(String value);

    Date realmGet$date();

    void realmSet$date(Date value);

    String realmGet$message();

    void realmSet$message(String value);

    String realmGet$option();

    void realmSet$option(String value);

    String realmGet$labels();

    void realmSet$labels(String value);

    String realmGet$title();

    void realmSet$title(String value);

    /**
     * Primitive boolean, so it reads false until set and can never be null.
     */
    boolean realmGet$is_readed();

    void realmSet$is_readed(boolean value);

}
