/*
 * Stores the leaf level of a three-level table of contents in Realm, held in the list of a
 * TocSecondItem. Each leaf has an id, a contents tag and class, a data_mechelinnumber and
 * data_mechelintext pair, its contents text, the contents_id it belongs to, and two integer
 * positions, list_index and inner_list_index. It has no child list, and every accessor reads or
 * writes one field with no checks.
 */
package com.zenterel.medilink.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmModule;

/**
 * Library Realm module holding this class alone.
 */
@RealmModule(library = true, classes = TocThirdItem.class)
public class TocThirdItem extends RealmObject {
    @PrimaryKey
    private String id;
    private String contents_tag;
    /**
     * Zero when the no-argument constructor is used, like both index fields.
     */
    private int data_mechelinnumber;
    private String data_mechelintext;
    private String contents;
    private String contents_id;
    /**
     * Two separate positions; nothing here checks their range or keeps them consistent with each
     * other.
     */
    private int list_index;
    private int inner_list_index;
    private String contents_class;

    public TocThirdItem() {
    }

    /**
     * Assigns each argument through its setter, in an order different from the parameter list;
     * since each setter touches only one field, the order doesn't matter.
     */
    public TocThirdItem(String id, String contents_tag, int data_mechelinnumber, String data_mechelintext,
                        String contents, String contents_id, int list_index, int inner_list_index, String contents_class) {
        setContents(contents);
        setData_mechelinnumber(data_mechelinnumber);
        setData_mechelintext(data_mechelintext);
        setId(id);
        setContents_id(contents_id);
        setList_index(list_index);
        setContents_tag(contents_tag);
        setContents_class(contents_class);
        setInner_list_index(inner_list_index);
    }

    public int getInner_list_index() {
        return inner_list_index;
    }

    public void setInner_list_index(int inner_list_index) {
        this.inner_list_index = inner_list_index;
    }

    public String getContents_tag() {
        return contents_tag;
    }

    public void setContents_tag(String contents_tag) {
        this.contents_tag = contents_tag;
    }

    public String getContents_class() {
        return contents_class;
    }

    public void setContents_class(String contents_class) {
        this.contents_class = contents_class;
    }

    public int getList_index() {
        return list_index;
    }

    public void setList_index(int list_index) {
        this.list_index = list_index;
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

    public int getData_mechelinnumber() {
        return data_mechelinnumber;
    }

    public void setData_mechelinnumber(int data_mechelinnumber) {
        this.data_mechelinnumber = data_mechelinnumber;
    }

    public String getData_mechelintext() {
        return data_mechelintext;
    }

    public void setData_mechelintext(String data_mechelintext) {
        this.data_mechelintext = data_mechelintext;
    }

    public String getContents() {
        return contents;
    }

    public void setContents(String contents) {
        this.contents = contents;
    }
}
