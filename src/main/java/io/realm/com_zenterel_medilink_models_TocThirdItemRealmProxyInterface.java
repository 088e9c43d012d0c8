/*
 * Declares Realm get/set accessor pairs for the innermost record of the TocFirstItem,
 * TocSecondItem, TocThirdItem nesting: String fields plus three int fields, with no links to other
 * records.
 */
package io.realm;

public interface com_zenterel_medilink_models_TocThirdItemRealmProxyInterface {
    public String realmGet$contents();
    public void realmSet$contents(String value);
    public String realmGet$contents_tag();
    public void realmSet$contents_tag(String value);
    public String realmGet$contents_id();
    public void realmSet$contents_id(String value);
    public String realmGet$id();
    public void realmSet$id(String value);
    /**
     * list_index, inner_list_index and data_mechelinnumber are primitive ints, so they can never
     * be null, unlike the String fields.
     */
    public int realmGet$list_index();
    public void realmSet$list_index(int value);
    public int realmGet$inner_list_index();
    public void realmSet$inner_list_index(int value);
    public int realmGet$data_mechelinnumber();
    public void realmSet$data_mechelinnumber(int value);
    public String realmGet$data_mechelintext();
    public void realmSet$data_mechelintext(String value);
    public String realmGet$contents_class();
    public void realmSet$contents_class(String value);
}
