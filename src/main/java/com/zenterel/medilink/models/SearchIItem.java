/*
 * Realm row for one search index entry: a primary-key id, the keyword it matches, entry text, a
 * level, a reference id, a title and body, a position index, the owning content's id and title,
 * and a thumbnail URL. It holds no logic; values go in through the eleven-argument constructor or
 * the setters and come back unchanged. SearchIItemFirestore has the same fields except the
 * thumbnail, plus an update date and an input keyword.
 */
package com.zenterel.medilink.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmModule;

@RealmModule(library=true, classes={SearchIItem.class})
public class SearchIItem extends RealmObject {
	// id is the primary key, so a second entry with the same id can't be inserted alongside the
	// first.
	@PrimaryKey
	private String id;
	// keyword is public, unlike the other fields, yet getKeyword and setKeyword read and write
	// this same field.
	public String keyword;
	private String entry;
	private int level;
	private String refid;
	private String title;
	private String refbody;
    // index is an int position that defaults to 0 and is stored without a range check.
    private int index;
    private String contents_id;
	private String contents_title;
    private String thumbnail_url;

	public SearchIItem() {
	}

	// Of the eleven arguments nine are Strings and only level and index are ints, so a call that
	// swaps two String arguments still compiles.
	public SearchIItem(String id, String keyword, String entry, int level, String refid, String title, String refbody, int index, String contents_id, String contents_title, String thumbnail_url) {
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
		this.setThumbnail_url(thumbnail_url);
	}

	public String getThumbnail_url() {
		return thumbnail_url;
	}

	public void setThumbnail_url(String thumbnail_url) {
		this.thumbnail_url = thumbnail_url;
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
