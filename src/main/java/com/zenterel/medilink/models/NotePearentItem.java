package com.zenterel.medilink.models;

import java.util.Date;

/**
 * A note tab (UsersWriteHistory/{uid}/write_histories/{note_id}). Firestore builds it with the
 * no-argument constructor and the setters; queries use delete_flg and note_id. The default item
 * (all fields unset) stands for the "add" tab at the end of the notebook.
 */
public class NotePearentItem {
    private int index;
    private String name;
    private String description;
    private Date updated_date;
    private String note_id;
    private boolean delete_flg;

    public NotePearentItem() {
    }

    public NotePearentItem(int index, String name, String description, Date updated_date, String note_id, boolean delete_flg) {
        this.index = index;
        this.name = name;
        this.description = description;
        this.updated_date = updated_date;
        this.note_id = note_id;
        this.delete_flg = delete_flg;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getUpdated_date() {
        return updated_date;
    }

    public void setUpdated_date(Date updated_date) {
        this.updated_date = updated_date;
    }

    public String getNote_id() {
        return note_id;
    }

    public void setNote_id(String note_id) {
        this.note_id = note_id;
    }

    public boolean isDelete_flg() {
        return delete_flg;
    }

    public void setDelete_flg(boolean delete_flg) {
        this.delete_flg = delete_flg;
    }

    /**
     * The tab name, which is what the note spinner's ArrayAdapter shows ("" for an unnamed item).
     */
    @Override
    public String toString() {
        return name != null ? name : "";
    }
}
