/*
 * Stores the middle level of a three-level table of contents in Realm, as an entry held in a
 * TocFirstItem list. Each entry carries an id, an inner_id, a title, a heading, a heading_out and
 * a contents_id, and owns an ordered RealmList of TocThirdItem leaves.
 */
package com.zenterel.medilink.models;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmModule;

/**
 * Library Realm module containing only this class.
 */
@RealmModule(library = true, classes = TocSecondItem.class)
public class TocSecondItem extends RealmObject {

    /**
     * Primary key, so it must be unique among stored second-level entries.
     */
    @PrimaryKey
    private String id;
    private String inner_id;
    private String title;
    private String heading;
    private String heading_out;
    private RealmList<TocThirdItem> list_toc;
    private String contents_id;

    /**
     * Starts with an empty child list, so leaves can be added to an unmanaged entry before it is
     * saved.
     */
    public TocSecondItem() {
        setList_toc(new RealmList<TocThirdItem>());
    }

    /**
     * Sets the child list first and then each field through its setter; the setters only assign,
     * so their order has no effect.
     */
    public TocSecondItem(String id, String inner_id, String title, String heading, String heading_out, String contents_id) {
        setList_toc(new RealmList<TocThirdItem>());
        setHeading(heading);
        setHeading_out(heading_out);
        setInner_id(inner_id);
        setTitle(title);
        setId(id);
        setContents_id(contents_id);
    }

    public RealmList<TocThirdItem> getList_toc() {
        return list_toc;
    }

    public void setList_toc(RealmList<TocThirdItem> list_toc) {
        this.list_toc = list_toc;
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

    public String getHeading() {
        return heading;
    }

    public void setHeading(String heading) {
        this.heading = heading;
    }

    public String getHeading_out() {
        return heading_out;
    }

    public void setHeading_out(String heading_out) {
        this.heading_out = heading_out;
    }

    public String getContents_id() {
        return contents_id;
    }

    public void setContents_id(String contents_id) {
        this.contents_id = contents_id;
    }


}
