// In-memory stand-in for Realm's RealmConfiguration, written for this app's calls (no canned
// answers). Holds the name, schema version, migration and the model classes the modules allow.
package io.realm;

import io.realm.annotations.RealmModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class RealmConfiguration {

    private final String name;
    private final long schemaVersion;
    private final RealmMigration migration;
    /** Allowed model classes, or null when every RealmObject class is allowed. */
    private final Set<Class<?>> classes;

    private RealmConfiguration(Builder b) {
        this.name = b.name;
        this.schemaVersion = b.schemaVersion;
        this.migration = b.migration;
        this.classes = b.classes == null ? null : Collections.unmodifiableSet(new LinkedHashSet<>(b.classes));
    }

    String name() {
        return name;
    }

    long schemaVersion() {
        return schemaVersion;
    }

    RealmMigration migration() {
        return migration;
    }

    /** Whether objects of this class may be stored through this configuration. */
    boolean allows(Class<?> type) {
        return classes == null || classes.contains(type);
    }

    Set<Class<?>> allowedClasses() {
        return classes;
    }

    public static class Builder {
        private String name = "default.realm";
        private long schemaVersion = 0;
        private RealmMigration migration;
        private Set<Class<?>> classes;

        public Builder() {
        }

        public Builder name(String filename) {
            if (filename == null || filename.isEmpty()) {
                throw new IllegalArgumentException("A non-empty filename must be provided");
            }
            this.name = filename;
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            if (schemaVersion < 0) {
                throw new IllegalArgumentException("Realm schema version numbers must be 0 (zero) or higher. Yours was: "
                        + schemaVersion);
            }
            this.schemaVersion = schemaVersion;
            return this;
        }

        public Builder migration(RealmMigration migration) {
            if (migration == null) {
                throw new IllegalArgumentException("A non-null migration must be provided");
            }
            this.migration = migration;
            return this;
        }

        /**
         * Replaces the schema with the classes named by the given modules: objects whose class is
         * annotated with RealmModule. A module with allClasses = true allows every class.
         */
        public Builder modules(Object baseModule, Object... additionalModules) {
            List<Object> modules = new ArrayList<>();
            modules.add(baseModule);
            if (additionalModules != null) {
                Collections.addAll(modules, additionalModules);
            }
            Set<Class<?>> allowed = new LinkedHashSet<>();
            boolean all = false;
            for (Object module : modules) {
                if (module == null) {
                    throw new IllegalArgumentException("Null modules are not allowed.");
                }
                RealmModule annotation = module.getClass().getAnnotation(RealmModule.class);
                if (annotation == null) {
                    throw new IllegalArgumentException(module.getClass().getCanonicalName()
                            + " is not a RealmModule. Add @RealmModule to the class definition.");
                }
                if (annotation.allClasses()) {
                    all = true;
                }
                Collections.addAll(allowed, annotation.classes());
            }
            this.classes = all ? null : allowed;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
