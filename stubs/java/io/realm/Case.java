// In-memory stand-in for Realm's Case, written for this app's calls (no canned answers).
// INSENSITIVE folds letters of the Latin-1 range only, as Realm documents for its string queries.
package io.realm;

public enum Case {
    SENSITIVE,
    INSENSITIVE
}
