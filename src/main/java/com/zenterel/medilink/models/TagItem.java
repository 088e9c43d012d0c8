/*
 * Persists a Realm record, unique by id, that ties a filename and an integer index to a
 * contents_id string. Both constructors only assign fields; the no-argument one leaves index at
 * zero and the strings null.
 */
package com.zenterel.medilink.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmModule;

/**
 * Library Realm module covering just this class.
 */
@RealmModule(library = true, classes = TagItem.class)
public class TagItem extends RealmObject {
    /**
     * Primary key, so each stored tag needs its own id.
     */
    @PrimaryKey
    private String id;
    private String filename;
    private int index;
    private String contents_id;

    public TagItem() {
    }

    public TagItem(String id, String filename, int index, String contents_id) {
        setId(id);
        setFilename(filename);
        setIndex(index);
        setContents_id(contents_id);
    }

    public String getContents_id() {
        return contents_id;
    }

    public void setContents_id(String contents_id) {
        this.contents_id = contents_id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }
}
