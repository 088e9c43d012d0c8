// Stand-in for Firestore's DocumentSnapshot, written from this app's calls: the data one document had when
// it was read (or none when it did not exist), readable as fields or as a model object.
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {

    private final DocumentReference reference;
    final Map<String, Object> data;   // null when the document does not exist

    DocumentSnapshot(DocumentReference reference, Map<String, Object> data) {
        this.reference = reference;
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    public String getId() {
        return reference.getId();
    }

    public DocumentReference getReference() {
        return reference;
    }

    /** A copy of the fields (numbers as Long/Double, dates as Timestamp), or null when missing. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getData() {
        return data == null ? null : (Map<String, Object>) Values.encode(data);
    }

    public Boolean getBoolean(String field) {
        Object v = data == null ? null : Values.field(data, field);
        if (v == null || v == Values.MISSING) return null;
        if (!(v instanceof Boolean)) {
            throw new RuntimeException("Field '" + field + "' is not a java.lang.Boolean");
        }
        return (Boolean) v;
    }

    /** The document as an object of the class (through its setters or fields), or null when missing. */
    public <T> T toObject(Class<T> valueType) {
        return data == null ? null : Values.toObject(data, valueType);
    }
}
