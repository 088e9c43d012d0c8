/*
 * Realm row for one tab of a content package: a primary-key id, a db string, a display name, the
 * owning contents_id, a path and an int index. ReadItem keeps these rows in its list_tab list, and
 * nothing here sorts them by index.
 */
package com.zenterel.medilink.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmModule;

@RealmModule(library=true, classes={ReadItemTabItem.class})
public class ReadItemTabItem extends RealmObject {
	@PrimaryKey
	private String id;
	private String db;
	private String name;
	private String contents_id;
	private String path;
	private int index;
	
	// Realm requires this no-argument constructor; it leaves every String null and index at 0.
	public ReadItemTabItem() {
            
        }
	

	// Takes id, db, name, contents_id, index, path; db, name and contents_id are adjacent Strings,
	// so swapping any two of them compiles without error.
	public ReadItemTabItem(String id, String db, String name, String contents_id, int index, String path) {

		this.setId(id);
		this.setIndex(index);
		this.setName(name);
		this.setDb(db);
		this.setContents_id(contents_id);
		this.setPath(path);
		
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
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

	public String getDb() {
		return this.db;
	}

	public void setDb(String db) {
		this.db = db;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getContents_id() {
		return contents_id;
	}

	public void setContents_id(String contents_id) {
		this.contents_id = contents_id;
	}
}
