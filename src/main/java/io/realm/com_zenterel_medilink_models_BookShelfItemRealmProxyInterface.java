/*
 * Declares the getter and setter pairs, with realmGet$ and realmSet$ prefixes, that the Realm
 * proxy for BookShelfItem implements, one pair per stored field. Both methods of a pair use the
 * same field name, so renaming a field means renaming both.
 */
package io.realm;

/**
 * 電子ブックProxyI/F
 *
 */
public interface com_zenterel_medilink_models_BookShelfItemRealmProxyInterface {
    String realmGet$id();

    void realmSet$id(String value);

    String realmGet$category();

    void realmSet$category(String value);

    String realmGet$dir_path();

    void realmSet$dir_path(String value);

    String realmGet$file_size();

    void realmSet$file_size(String value);

    String realmGet$minor_update_version();

    void realmSet$minor_update_version(String value);

    String realmGet$minor_update_path();

    void realmSet$minor_update_path(String value);

    String realmGet$store_url();

    void realmSet$store_url(String value);

    /**
     * Primitive int, like activate, status and possession below, so it always holds a number and
     * can never be null, unlike the String fields.
     */
    int realmGet$local_index();

    void realmSet$local_index(int value);

    /**
     * Read dates are kept as String, as are open_date and close_date, so ordering on these values
     * is text ordering, not date ordering.
     */
    String realmGet$global_read_date();

    void realmSet$global_read_date(String value);

    String realmGet$local_read_date();

    void realmSet$local_read_date(String value);

    int realmGet$activate();

    void realmSet$activate(int value);

    int realmGet$status();

    void realmSet$status(int value);

    String realmGet$open_date();

    void realmSet$open_date(String value);

    String realmGet$close_date();

    void realmSet$close_date(String value);

    /**
     * A long, the only 64-bit number in this interface.
     */
    long realmGet$download_id();

    void realmSet$download_id(long value);

    String realmGet$option();

    void realmSet$option(String value);

    String realmGet$version();

    void realmSet$version(String value);

    String realmGet$path();

    void realmSet$path(String value);

    boolean realmGet$is_undisplay();

    void realmSet$is_undisplay(boolean value);

    int realmGet$possession();

    void realmSet$possession(int value);

    String realmGet$title();

    void realmSet$title(String value);

    String realmGet$title_kana();

    void realmSet$title_kana(String value);

    String realmGet$tag_prefix();

    void realmSet$tag_prefix(String value);

    String realmGet$tags();

    void realmSet$tags(String value);

    String realmGet$thumbnail_url();

    void realmSet$thumbnail_url(String value);

}
