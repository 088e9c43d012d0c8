// In-memory stand-in for Realm's RealmSchema, written for this app's calls (no canned answers).
// Bookkeeping only: the class names the configuration's modules allow (or every stored class when
// the configuration names no modules).
package io.realm;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class RealmSchema {

    private final Set<String> classNames;

    RealmSchema(Set<Class<?>> classes) {
        Set<String> names = new LinkedHashSet<>();
        for (Class<?> c : classes) {
            names.add(c.getSimpleName());
        }
        this.classNames = Collections.unmodifiableSet(names);
    }

    /** Whether a model class of this simple name is part of the schema. */
    public boolean contains(String className) {
        return classNames.contains(className);
    }
}
