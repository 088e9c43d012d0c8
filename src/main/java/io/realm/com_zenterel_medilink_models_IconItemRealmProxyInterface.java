/*
 * Declares four String getter and setter pairs for the IconItem Realm proxy; both date and
 * disp_date are Strings, not Date.
 */
package io.realm;

public interface com_zenterel_medilink_models_IconItemRealmProxyInterface {
    String realmGet$name();

    void realmSet$name(String value);

    String realmGet$date();

    void realmSet$date(String value);

    String realmGet$label();

    void realmSet$label(String value);

    String realmGet$disp_date();

    void realmSet$disp_date(String value);

}
