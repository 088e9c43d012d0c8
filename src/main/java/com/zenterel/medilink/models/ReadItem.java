/*
 * Realm-persisted record for one content package, keyed by content_id, holding its version,
 * descriptive strings copied from a ContentsJson, and three RealmLists of child rows: tab entries,
 * content files and first files. The JSON constructor copies only the scalar values and leaves
 * every list empty, so the lists must be filled afterward through the getters or setters. Each
 * child row stores its own contents_id, but here the only link to this parent is membership in one
 * of these lists.
 */
package com.zenterel.medilink.models;

import com.zenterel.medilink.oldcontents.ContentsJson;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmModule;

/**
 * Declares a Realm library module holding only this class; the lists refer to ReadItemTabItem,
 * ReadItemContents and ReadItemFirstFilesList, so a configuration built from modules must include
 * theirs too.
 */
@RealmModule(library=true, classes={ReadItem.class})
public class ReadItem extends RealmObject {
    // content_id is the primary key: Realm's plain insert of a second object with the same id
    // fails, while insert-or-update replaces the stored one.
    @PrimaryKey
    private String content_id;
    private String info;
    private String search_db;
    private String search_dborg;
    private String id_db;
    private String id_dborg;
    private String list_info;
    // Set from data.content_id() in the JSON constructor, apart from the content_id key passed as
    // an argument; nothing requires the two to match.
    private String inner_content_id;
    private String version;
    private RealmList<ReadItemTabItem> list_tab;
    private RealmList<ReadItemContents> contents;
    private RealmList<ReadItemFirstFilesList> contentsFirestFile;

    // Realm needs this no-argument constructor; it still creates the three lists, so their getters
    // on a new unmanaged object return empty lists, not null.
    public ReadItem() {
        this.list_tab = new RealmList<ReadItemTabItem>();
        this.contents = new RealmList<ReadItemContents>();
        this.contentsFirestFile = new RealmList<ReadItemFirstFilesList>();
    }

    // data must be non-null, or the first read, data.getInfo(), throws NullPointerException; the
    // lists start empty just as in the no-argument constructor.
    public ReadItem(String content_id, String version, ContentsJson data) {
        this.list_tab = new RealmList<ReadItemTabItem>();
        this.contents = new RealmList<ReadItemContents>();
        this.contentsFirestFile = new RealmList<ReadItemFirstFilesList>();
        this.setContent_id(content_id);
        this.setVersion(version);
        this.setInfo(data.getInfo());
        this.setSearch_db(data.getSearchDb());
        this.setSearch_dborg(data.getSearchDbOrg());
        this.setId_db(data.getIdDb());
        this.setId_dborg(data.getIdDbOrg());
        this.setList_info(data.getListInfo());
        this.setInner_content_id(data.content_id());
    }




    public String getSearch_db() {
        return search_db;
    }

    public void setSearch_db(String search_db) {
        this.search_db = search_db;
    }

    public String getSearch_dborg() {
        return search_dborg;
    }

    public void setSearch_dborg(String search_dborg) {
        this.search_dborg = search_dborg;
    }

    public String getId_db() {
        return id_db;
    }

    public void setId_db(String id_db) {
        this.id_db = id_db;
    }

    public String getId_dborg() {
        return id_dborg;
    }

    public void setId_dborg(String id_dborg) {
        this.id_dborg = id_dborg;
    }

    public String getList_info() {
        return list_info;
    }

    public void setList_info(String list_info) {
        this.list_info = list_info;
    }

    // Returns the list itself, so adding to it changes this record's tabs; on a managed object
    // such writes must run inside a Realm write transaction.
    public RealmList<ReadItemTabItem> getList_tab() {
        return list_tab;
    }

    public void setList_tab(RealmList<ReadItemTabItem> list_tab) {
        this.list_tab = list_tab;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }
    public String getContent_id() {
        return content_id;
    }

    public void setContent_id(String content_id) {
        this.content_id = content_id;
    }

    public RealmList<ReadItemFirstFilesList> getContentsFirestFile() {
        return contentsFirestFile;
    }

    public void setContentsFirestFile(RealmList<ReadItemFirstFilesList> contentsFirestFile) {
        this.contentsFirestFile = contentsFirestFile;
    }

    public RealmList<ReadItemContents> getContents() {
        return contents;
    }

    public void setContents(RealmList<ReadItemContents> contents) {
        this.contents = contents;
    }
    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getInner_content_id() {
        return inner_content_id;
    }

    public void setInner_content_id(String inner_content_id) {
        this.inner_content_id = inner_content_id;
    }
}
