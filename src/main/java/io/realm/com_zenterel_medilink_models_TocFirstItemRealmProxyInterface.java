/*
 * Declares Realm get/set accessor pairs for a record of four String fields plus a to-many link to
 * TocSecondItem records.
 */
package io.realm;

import com.zenterel.medilink.models.TocSecondItem;

public interface com_zenterel_medilink_models_TocFirstItemRealmProxyInterface {
    public String realmGet$id();
    public void realmSet$id(String value);
    public String realmGet$title();
    public void realmSet$title(String value);
    public String realmGet$contents_id();
    public void realmSet$contents_id(String value);
    public String realmGet$inner_id();
    public void realmSet$inner_id(String value);
    /**
     * A RealmList holds the linked TocSecondItem records, nesting the middle level under this one.
     */
    public RealmList<TocSecondItem> realmGet$list_toc();
    public void realmSet$list_toc(RealmList<TocSecondItem> value);
}
