/*
 * Declares Realm proxy accessors for ReadItem: nine String fields and three RealmList links. The
 * links are list_tab to ReadItemTabItem, contents to ReadItemContents and contentsFirestFile to
 * ReadItemFirstFilesList, and each element type has its own proxy interface with a contents_id
 * field.
 */
package io.realm;

import com.zenterel.medilink.models.ReadItemContents;
import com.zenterel.medilink.models.ReadItemFirstFilesList;
import com.zenterel.medilink.models.ReadItemTabItem;

/**
 * 目次ModelProxy InterFace
 *
 *
 */

public interface com_zenterel_medilink_models_ReadItemRealmProxyInterface {
    String realmGet$version();

    void realmSet$version(String value);

    String realmGet$id_db();

    void realmSet$id_db(String value);

    String realmGet$id_dborg();

    void realmSet$id_dborg(String value);

    String realmGet$search_db();

    void realmSet$search_db(String value);

    String realmGet$search_dborg();

    void realmSet$search_dborg(String value);

    String realmGet$info();

    void realmSet$info(String value);

    String realmGet$list_info();

    void realmSet$list_info(String value);

    /**
     * This model's own field is content_id, singular, while its list elements use contents_id; the
     * two names differ and are used as they stand.
     */
    String realmGet$content_id();

    void realmSet$content_id(String value);

    String realmGet$inner_content_id();

    void realmSet$inner_content_id(String value);

    RealmList<ReadItemTabItem> realmGet$list_tab();

    void realmSet$list_tab(RealmList<ReadItemTabItem> value);

    RealmList<ReadItemContents> realmGet$contents();

    void realmSet$contents(RealmList<ReadItemContents> value);

    RealmList<ReadItemFirstFilesList> realmGet$contentsFirestFile();

    void realmSet$contentsFirestFile(RealmList<ReadItemFirstFilesList> value);

}
