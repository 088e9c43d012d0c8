/*
 * Declares the Realm proxy accessors for NoteItemLocalRealm. It has String fields for ids, url,
 * titles, range, color, data_ref and text, plus an int mode, a boolean delete_flg and two Date
 * fields.
 */
package io.realm;

import java.util.Date;

public interface com_zenterel_medilink_models_NoteItemLocalRealmRealmProxyInterface {
    String realmGet$note_data_id();

    void realmSet$note_data_id(String value);

    Date realmGet$updated_date();

    void realmSet$updated_date(Date value);

    String realmGet$url();

    void realmSet$url(String value);

    String realmGet$title();

    void realmSet$title(String value);

    String realmGet$subtitle();

    void realmSet$subtitle(String value);

    String realmGet$option();

    void realmSet$option(String value);

    String realmGet$tab_id();

    void realmSet$tab_id(String value);

    String realmGet$range();

    void realmSet$range(String value);

    String realmGet$color();

    void realmSet$color(String value);

    String realmGet$data_ref();

    void realmSet$data_ref(String value);

    String realmGet$text();

    void realmSet$text(String value);

    int realmGet$mode();

    void realmSet$mode(int value);

    /**
     * delete_flg is a primitive boolean; it reads false until set and cannot be null.
     */
    boolean realmGet$delete_flg();

    void realmSet$delete_flg(boolean value);

    /**
     * view_date and updated_date are the two Date fields of this model.
     */
    Date realmGet$view_date();

    void realmSet$view_date(Date value);

}
