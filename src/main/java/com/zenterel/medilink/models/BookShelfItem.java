/*
 * Realm-stored record for one bookshelf entry, keyed by id. It holds catalog data (version, title,
 * thumbnail and store addresses, size, dates, tags, category, minor-update path and version)
 * together with on-device state such as download id, local index, directory path and status. The
 * full constructor fills only the catalog fields and leaves the on-device state at its defaults,
 * to be set later through its own setters. Each field is read and written through a plain
 * getter/setter pair that stores values as given, with no checks.
 */
package com.zenterel.medilink.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmModule;

/**
 * Declares a library Realm module whose schema lists only this class, so a Realm configured with
 * this module alone holds bookshelf items and no other model.
 */
@RealmModule(classes = {BookShelfItem.class}, library = true)
public class BookShelfItem extends RealmObject {

    // Realm primary key, so there is one stored row per id value.
    @PrimaryKey
    private String id;
    private String version;
    private String title;
    private String thumbnail_url;
    // Size is kept as text, so any arithmetic on it needs a parse by the caller.
    private String file_size;
    private String store_url;
    private String option;
    private int possession;
    private int activate;
    private String path;
    // Dates on this model are plain strings; no format, and no ordering between open_date and
    // close_date, is checked here.
    private String open_date;
    private String close_date;
    // Unlike global_read_date, this one is not a constructor parameter and stays null until
    // setLocal_read_date is called.
    private String local_read_date;
    private String global_read_date;
    // -1 means no download id has been assigned yet; the constructors never touch it, so every new
    // item starts at -1 until setDownload_id runs.
    private long download_id=-1;
    private int local_index;
    private String title_kana;
    private boolean is_undisplay;
    private String dir_path;
    private int status;
    private String category;
    private String tags;
    private String tag_prefix;
    private String minor_update_path;
    private String minor_update_version;

    // No-argument constructor, which Realm needs to create managed instances; every field keeps
    // its Java default except download_id, which is -1.
    public BookShelfItem(){};

    // Takes the 19 catalog values; local_read_date, download_id, local_index, is_undisplay,
    // dir_path and status are not parameters, so they start as null, -1, 0, false, null and 0.
    public BookShelfItem(String id, String version, String title, String thumbnail_url, String file_size, String store_url, String option, int possession, int activate, String path, String open_date, String close_date, String global_read_date,String title_kana,String category,String tags,String tag_prefix,String minor_update_path,String minor_update_version) {
        // Each setter only stores its argument, so the order of these calls has no effect on the
        // result.
        this.setId(id);
        this.setVersion(version);
        this.setTitle(title);
        this.setThumbnail_url(thumbnail_url);
        this.setFile_size(file_size);
        this.setStore_url(store_url);
        this.setOption(option);
        this.setPossession(possession);
        this.setActivate(activate);
        this.setPath(path);
        this.setOpen_date(open_date);
        this.setClose_date(close_date);
        this.setGlobal_read_date(global_read_date);
        this.setTitle_kana(title_kana);
        this.setCategory(category);
        this.setTags(tags);
        this.setTag_prefix(tag_prefix);
        this.setMinor_update_path(minor_update_path);
        this.setMinor_update_version(minor_update_version);
    }

    public String getMinor_update_version() {
        return minor_update_version;
    }

    public void setMinor_update_version(String minor_update_version) {
        this.minor_update_version = minor_update_version;
    }

    public String getMinor_update_path() {
        return minor_update_path;
    }

    public void setMinor_update_path(String minor_update_path) {
        this.minor_update_path = minor_update_path;
    }

    public String getTag_prefix() {
        return tag_prefix;
    }

    public void setTag_prefix(String tag_prefix) {
        this.tag_prefix = tag_prefix;
    }

    // Set apart from path: the constructor fills path but never dir_path.
    public String getDir_path() {
        return dir_path;
    }

    public void setDir_path(String dir_path) {
        this.dir_path = dir_path;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    // Any int is accepted and stored as given; no range is enforced here.
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getThumbnail_url() {
        return thumbnail_url;
    }

    public void setThumbnail_url(String thumbnail_url) {
        this.thumbnail_url = thumbnail_url;
    }

    public String getFile_size() {
        return file_size;
    }

    public void setFile_size(String file_size) {
        this.file_size = file_size;
    }

    public String getStore_url() {
        return store_url;
    }

    public void setStore_url(String store_url) {
        this.store_url = store_url;
    }

    public String getOption() {
        return option;
    }

    public void setOption(String option) {
        this.option = option;
    }

    public int getPossession() {
        return possession;
    }

    public void setPossession(int possession) {
        this.possession = possession;
    }

    public int getActivate() {
        return activate;
    }

    public void setActivate(int activate) {
        this.activate = activate;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getOpen_date() {
        return open_date;
    }

    public void setOpen_date(String open_date) {
        this.open_date = open_date;
    }

    public String getClose_date() {
        return close_date;
    }

    public void setClose_date(String close_date) {
        this.close_date = close_date;
    }

    public String getLocal_read_date() {
        return local_read_date;
    }

    public void setLocal_read_date(String local_read_date) {
        this.local_read_date = local_read_date;
    }

    public String getGlobal_read_date() {
        return global_read_date;
    }

    public void setGlobal_read_date(String global_read_date) {
        this.global_read_date = global_read_date;
    }

    public long getDownload_id() {
        return download_id;
    }

    public void setDownload_id(long download_id) {
        this.download_id = download_id;
    }

    public int getLocal_index() {
        return local_index;
    }

    public void setLocal_index(int local_index) {
        this.local_index = local_index;
    }

    public String getTitle_kana() {
        return title_kana;
    }

    public void setTitle_kana(String title_kana) {
        this.title_kana = title_kana;
    }

    public boolean isIs_display() {
        return is_undisplay;
    }

    public void setIs_display(boolean is_display) {
        this.is_undisplay = is_display;
    }
}
