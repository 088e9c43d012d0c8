package com.zenterel.medilink.util;

import io.realm.DynamicRealm;
import io.realm.RealmMigration;

/**
 * The migration MLMainApplication registers with its Realm configuration (schema version 1). Realm
 * calls it when the stored schema version is older than the configured one, and steps the stored
 * data up one version at a time.
 *
 * Version 0 is a database written before the configuration declared a schema version. The model
 * classes stored then are the ones schema version 1 describes, so that step has nothing to add,
 * rename or convert. A later schema change adds its own step here together with the higher
 * schemaVersion in MLMainApplication.
 */
public class RealmMigrations implements RealmMigration {

    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        long version = oldVersion;

        if (version == 0) {
            // 0 -> 1: same classes and fields; only the version number is new.
            version++;
        }

        if (version < newVersion) {
            throw new IllegalStateException("No Realm migration step from schema version " + version
                    + " to " + newVersion);
        }
    }

    // Realm compares configurations, migration included, when the same database is opened again, so
    // every instance of this stateless migration is equal to the others.
    @Override
    public boolean equals(Object other) {
        return other instanceof RealmMigrations;
    }

    @Override
    public int hashCode() {
        return RealmMigrations.class.hashCode();
    }
}
