/*
 * Stores the top level of a table of contents in Realm. Each entry has an id, an inner_id, a title
 * and a contents_id, and owns an ordered RealmList of TocSecondItem entries, which in turn hold
 * TocThirdItem entries.
 */
package com.zenterel.medilink.models;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmModule;

@RealmModule(library = true, classes = TocFirstItem.class)
public class TocFirstItem extends RealmObject {
    @PrimaryKey
    private String id;
    private String inner_id;
    private String title;
    private RealmList<TocSecondItem> list_toc;
    private String contents_id;

    /**
     * Both constructors start with an empty list, so children can be added to an unmanaged entry
     * before it is saved without a null check.
     */
    public TocFirstItem() {
        setList_toc(new RealmList<TocSecondItem>());
    }

    public TocFirstItem(String id, String inner_id, String title, String contents_id) {
        setList_toc(new RealmList<TocSecondItem>());
        setId(id);
        setContents_id(contents_id);
        setInner_id(inner_id);
        setTitle(title);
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

    public String getInner_id() {
        return inner_id;
    }

    public void setInner_id(String inner_id) {
        this.inner_id = inner_id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public RealmList<TocSecondItem> getList_toc() {
        return list_toc;
    }

    /**
     * Replaces the whole child list; passing null makes getList_toc return null.
     */
    public void setList_toc(RealmList<TocSecondItem> list_toc) {
        this.list_toc = list_toc;
    }
}
