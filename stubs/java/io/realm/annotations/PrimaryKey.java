// In-memory stand-in for Realm's annotation PrimaryKey, written for this app's calls (no canned
// answers). Kept at run time: the store reads it to key copyToRealmOrUpdate and createObject.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
