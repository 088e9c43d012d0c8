/*
 * Realm migration hook whose body only reads the schema and changes nothing in it.
 */
package com.zenterel.medilink.models;

import io.realm.DynamicRealm;
import io.realm.RealmMigration;

public class BookShelfMigration implements RealmMigration {
    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        // DynamicRealm exposes an editable schema
        realm.getSchema();
    }
}
