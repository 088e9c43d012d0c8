// In-memory stand-in for Realm's Sort, written for this app's calls (no canned answers).
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
