/*
 * Declares Realm get/set accessor pairs for a record of six String fields and a link list, sitting
 * between TocFirstItem, which lists these records, and TocThirdItem.
 */
package io.realm;

import com.zenterel.medilink.models.TocThirdItem;

public interface com_zenterel_medilink_models_TocSecondItemRealmProxyInterface {
    public String realmGet$title();
    public void realmSet$title(String value);
    public String realmGet$id();
    public void realmSet$id(String value);
    public String realmGet$contents_id();
    public void realmSet$contents_id(String value);
    public String realmGet$heading_out();
    public void realmSet$heading_out(String value);
    public String realmGet$inner_id();
    public void realmSet$inner_id(String value);
    public String realmGet$heading();
    public void realmSet$heading(String value);
    /**
     * These links lead to TocThirdItem records, which carry no list of their own, so the nesting
     * ends there.
     */
    public RealmList<TocThirdItem> realmGet$list_toc();
    public void realmSet$list_toc(RealmList<TocThirdItem> value);
}
