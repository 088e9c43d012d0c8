// In-memory stand-in for Realm's DynamicRealm, written for this app's calls (no canned answers).
// Handed to RealmMigration.migrate; it only exposes the schema, since stored objects are plain Java
// model instances whose fields already match their classes.
package io.realm;

public class DynamicRealm {

    private final RealmSchema schema;

    DynamicRealm(RealmSchema schema) {
        this.schema = schema;
    }

    public RealmSchema getSchema() {
        return schema;
    }
}
