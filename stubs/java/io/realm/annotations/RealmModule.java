// In-memory stand-in for Realm's annotation RealmModule, written for this app's calls (no canned
// answers). Kept at run time: RealmConfiguration.Builder.modules reads classes and allClasses to
// know which model classes a configuration allows.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RealmModule {
    boolean library() default false;

    boolean allClasses() default false;

    Class<?>[] classes() default {};
}
