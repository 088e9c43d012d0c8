/*
 * Declares Realm get/set accessor pairs for a record with three String fields and one int field,
 * index.
 */
package io.realm;

public interface com_zenterel_medilink_models_TagItemRealmProxyInterface {
    public String realmGet$contents_id();
    public void realmSet$contents_id(String value);
    public String realmGet$id();
    public void realmSet$id(String value);
    public int realmGet$index();
    public void realmSet$index(int value);
    public String realmGet$filename();
    public void realmSet$filename(String value);
}
