// In-memory stand-in for Realm's RealmMigration, written for this app's calls (no canned answers).
// Called when a configuration asks for a newer schema version than the store was opened with.
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
