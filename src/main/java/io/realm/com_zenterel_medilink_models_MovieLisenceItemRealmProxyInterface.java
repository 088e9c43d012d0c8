/*
 * Declares the Realm proxy accessors for MovieLisenceItem: a String course_id, a boolean available
 * flag and a Date user_limit_to.
 */
package io.realm;

import java.util.Date;

public interface com_zenterel_medilink_models_MovieLisenceItemRealmProxyInterface {
    String realmGet$course_id();

    void realmSet$course_id(String value);

    boolean realmGet$available();

    void realmSet$available(boolean value);

    Date realmGet$user_limit_to();

    void realmSet$user_limit_to(Date value);

}
