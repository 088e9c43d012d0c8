/*
 * Declares the Realm accessor contract for a record: each persisted field has a realmGet$ and
 * realmSet$ method, through which Realm's proxy classes read and write the stored object.
 */
package io.realm;

public interface com_zenterel_medilink_models_SettingItemRealmProxyInterface {
    public String realmGet$option();
    public void realmSet$option(String value);
    public String realmGet$labels();
    public void realmSet$labels(String value);
    public String realmGet$id();
    public void realmSet$id(String value);
    public String realmGet$name();
    public void realmSet$name(String value);
    /**
     * The type, category and sort accessors use primitive int, so these fields can never hold
     * null, unlike the String ones.
     */
    public int realmGet$type();
    public void realmSet$type(int value);
    public String realmGet$description();
    public void realmSet$description(String value);
    public int realmGet$category();
    public void realmSet$category(int value);
    public int realmGet$sort();
    public void realmSet$sort(int value);
    public String realmGet$key();
    public void realmSet$key(String value);
}
