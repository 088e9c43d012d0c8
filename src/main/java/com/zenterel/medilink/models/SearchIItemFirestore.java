/*
 * Plain object for a search index entry kept outside Realm, with the fields of SearchIItem except
 * thumbnail_url, plus updated_date and input_keyword. It doesn't extend RealmObject and marks no
 * primary key, so id here is an ordinary field. The no-argument constructor and the getter and
 * setter pairs let it be filled field by field, while the twelve-argument constructor sets
 * everything at once through those setters.
 */
package com.zenterel.medilink.models;

import java.util.Date;

public class SearchIItemFirestore {
    private String id;
    /**
     * keyword and input_keyword are public while the other fields are private; their accessors
     * below still read and write these same fields.
     */
    public String keyword;
    private String entry;
    private int level;
    private String refid;
    private String title;
    private String refbody;
    private int index;
    /**
     * A java.util.Date, unlike the Firebase Timestamp that PurchaseItem uses for its update time.
     */
    private Date updated_date;
    private String contents_id;
    private String contents_title;
    /**
     * Stored beside keyword as a separate value; nothing here relates or compares the two.
     */
    public String input_keyword;

    public SearchIItemFirestore() {
    }

    /**
     * Puts contents_id and contents_title before updated_date and input_keyword, unlike field
     * order; nine of the twelve arguments are Strings, so swapped Strings compile silently.
     */
    public SearchIItemFirestore(String id, String keyword, String entry, int level, String refid, String title, String refbody, int index, String contents_id, String contents_title, Date updated_date, String input_keyword) {
        this.setId(id);
        this.setKeyword(keyword);
        this.setEntry(entry);
        this.setLevel(level);
        this.setRefid(refid);
        this.setTitle(title);
        this.setRefbody(refbody);
        this.setIndex(index);
        this.setContents_id(contents_id);
        this.setContents_title(contents_title);
        this.setUpdated_date(updated_date);
        this.setInput_keyword(input_keyword);
    }

    public String getInput_keyword() {
        return input_keyword;
    }

    public void setInput_keyword(String input_keyword) {
        this.input_keyword = input_keyword;
    }


    /**
     * Returns the stored Date reference itself, so changing it also changes this entry.
     */
    public Date getUpdated_date() {
        return updated_date;
    }

    public void setUpdated_date(Date updated_date) {
        this.updated_date = updated_date;
    }

    public String getContents_id() {
        return contents_id;
    }

    public void setContents_id(String contents_id) {
        this.contents_id = contents_id;
    }

    public String getContents_title() {
        return contents_title;
    }

    public void setContents_title(String contents_title) {
        this.contents_title = contents_title;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public String getEntry() {
        return entry;
    }

    public void setEntry(String entry) {
        this.entry = entry;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getRefid() {
        return refid;
    }

    public void setRefid(String refid) {
        this.refid = refid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getRefbody() {
        return refbody;
    }

    public void setRefbody(String refbody) {
        this.refbody = refbody;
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
}
