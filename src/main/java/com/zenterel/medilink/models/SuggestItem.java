/*
 * Holds one suggestion as a plain object rather than a Realm record: a record and a value, which
 * are also public fields, a system flag and a document count.
 */
package com.zenterel.medilink.models;

public class SuggestItem {
    public String record;
    public String value;
    private boolean is_system;
    private int doc_count;

    public String getRecord() {
        return record;
    }

    public void setRecord(String record) {
        this.record = record;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isIs_system() {
        return is_system;
    }

    public void setIs_system(boolean is_system) {
        this.is_system = is_system;
    }

    public int getDoc_count() {
        return doc_count;
    }

    public void setDoc_count(int doc_count) {
        this.doc_count = doc_count;
    }

    public SuggestItem() {
    }

    /**
     * Assigns each argument through its setter; the no-argument constructor leaves the strings
     * null, the flag false and the count zero.
     */
    public SuggestItem(String record, String value, boolean is_system, int doc_count) {
        this.setRecord(record);
        this.setValue(value);
        setIs_system(is_system);
        setDoc_count(doc_count);
    }
}
