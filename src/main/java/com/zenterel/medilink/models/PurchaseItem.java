/*
 * Holds one purchase record: a content code, a version string and a Firebase Timestamp of its last
 * update. There is no no-argument constructor, so every instance comes from the three-argument
 * one.
 */
package com.zenterel.medilink.models;

import com.google.firebase.Timestamp;

public class PurchaseItem {
    String content_code;
    String version;
    Timestamp updated_date;

    /**
     * Takes version first and content_code second, the reverse of the field order; both are
     * Strings, so a swapped call still compiles.
     */
    public PurchaseItem(String version, String content_code, Timestamp updated_date) {
        this.content_code = content_code;
        this.version = version;
        this.updated_date = updated_date;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getContent_code() {
        return content_code;
    }

    public void setContent_code(String content_code) {
        this.content_code = content_code;
    }

    public Timestamp getUpdated_date() {
        return updated_date;
    }

    public void setUpdated_date(Timestamp updated_date) {
        this.updated_date = updated_date;
    }
}
