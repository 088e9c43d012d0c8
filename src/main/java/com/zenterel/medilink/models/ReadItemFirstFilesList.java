/*
 * Realm row for one first-file entry with the shape of ReadItemContents minus its two list
 * positions: a primary-key id, path, filename, owning contents_id and one int index. ReadItem
 * holds these rows in its contentsFirestFile list.
 */
package com.zenterel.medilink.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmModule;

@RealmModule(library=true, classes={ReadItemFirstFilesList.class})
public class ReadItemFirstFilesList extends RealmObject {
    // id is the primary key, so it must be unique among the rows of this type stored in one Realm.
    @PrimaryKey
    private String id;
    private String path;
    private String filename;
    private String contents_id;
    private int index;

    public ReadItemFirstFilesList() {
    }


    // contents_id comes last, after index; values are stored without checks, so a negative or
    // repeated index is kept as is.
    public ReadItemFirstFilesList(String id, String path, String filename, int index, String contents_id) {
        this.setId(id);
        this.setPath(path);
        this.setFilename(filename);
        this.setIndex(index);
        this.setContents_id(contents_id);
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getIndex() {
        return this.index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getPath() {
        return this.path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getFilename() {
        return this.filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getContents_id() {
        return contents_id;
    }

    public void setContents_id(String contents_id) {
        this.contents_id = contents_id;
    }
}
