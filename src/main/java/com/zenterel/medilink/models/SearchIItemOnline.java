/*
 * Holds one online search hit as a fixed set of values. The constructor takes all fourteen values,
 * and each one has only a getter and no setter, so a hit cannot change after it is built. To
 * change a value, build a new instance.
 */
package com.zenterel.medilink.models;

/**
 * One hit of the online search. The fields of SearchIItem, plus titleex and refbodyex (the
 * title and body with the matches marked up for display) and record (the hit's kind, e.g. "index"
 * or "split"). Not stored anywhere.
 */
public class SearchIItemOnline {
    private String id;
    private String keyword;
    private String entry;
    private int level;
    private String refid;
    private String title;
    private String refbody;
    private int index;
    private String contents_id;
    private String contents_title;
    /**
     * Stored exactly as given; nothing here checks it or supplies a default, so it is null or
     * empty whenever the caller passed that.
     */
    private String thumbnail_url;
    private String titleex;
    private String refbodyex;
    /**
     * Kept as a raw String with no fixed set of values here, so callers compare it by value.
     */
    private String record;

    /**
     * The parameters are positional and many are neighbouring Strings, so a swapped pair such as
     * title and refbody still compiles; callers must pass them in exactly this order.
     */
    public SearchIItemOnline(String id, String keyword, String entry, int level, String refid, String title, String refbody, int index,
                             String contents_id, String contents_title, String thumbnail_url, String titleex, String refbodyex, String record) {
        this.id = id;
        this.keyword = keyword;
        this.entry = entry;
        this.level = level;
        this.refid = refid;
        this.title = title;
        this.refbody = refbody;
        this.index = index;
        this.contents_id = contents_id;
        this.contents_title = contents_title;
        this.thumbnail_url = thumbnail_url;
        this.titleex = titleex;
        this.refbodyex = refbodyex;
        this.record = record;
    }

    public String getId() {
        return id;
    }

    public String getKeyword() {
        return keyword;
    }

    public String getEntry() {
        return entry;
    }

    public int getLevel() {
        return level;
    }

    public String getRefid() {
        return refid;
    }

    public String getTitle() {
        return title;
    }

    public String getRefbody() {
        return refbody;
    }

    public int getIndex() {
        return index;
    }

    public String getContents_id() {
        return contents_id;
    }

    public String getContents_title() {
        return contents_title;
    }

    public String getThumbnail_url() {
        return thumbnail_url;
    }

    public String getTitleex() {
        return titleex;
    }

    public String getRefbodyex() {
        return refbodyex;
    }

    public String getRecord() {
        return record;
    }
}
