/*
 * Realm row for one content file: a string key, a path and filename, the id of the content it
 * belongs to, and three int positions. ReadItem keeps these rows in its contents list; the
 * positions are stored as given, and nothing here orders or checks them.
 */
package com.zenterel.medilink.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmModule;

@RealmModule(library=true, classes={ReadItemContents.class})
public class ReadItemContents extends RealmObject {
    // id is the primary key, so two rows with the same id cannot coexist in one Realm.
    @PrimaryKey
    private String id;
    private String path;
    private String filename;
    private String contents_id;
    // The three positions default to 0 through the no-argument constructor, so 0 can't tell an
    // unset position from the first one.
    private int index;
    private int listindex;
    private int listinnerindex;

    public ReadItemContents() {
    }


    // Takes id, path, filename, index, listindex, listinnerindex, contents_id, which differs from
    // field order; the three ints sit side by side, so mixing them up compiles silently.
    public ReadItemContents(String id, String path, String filename, int index, int listindex, int listinnerindex, String contents_id) {
        this.setId(id);
        this.setPath(path);
        this.setFilename(filename);
        this.setIndex(index);
        this.setContents_id(contents_id);
        this.setListindex(listindex);
        this.setListinnerindex(listinnerindex);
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

    public int getListindex() {
        return listindex;
    }

    public void setListindex(int listindex) {
        this.listindex = listindex;
    }

    public int getListinnerindex() {
        return listinnerindex;
    }

    public void setListinnerindex(int listinnerindex) {
        this.listinnerindex = listinnerindex;
    }
}
