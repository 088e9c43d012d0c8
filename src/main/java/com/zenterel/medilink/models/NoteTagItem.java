/*
 * Plain data holder for a note tag, with a name, two boolean flags and a last-update Date. It has
 * an empty and a full constructor and one getter and setter per field, and holds no logic.
 */
package com.zenterel.medilink.models;

import java.util.Date;

public class NoteTagItem {
    private String name;
    private boolean preset_flg;
    private Date updated_date;
    private boolean delete_flg;


    /**
     * Leaves name and updated_date null and both flags false until the setters fill them.
     */
    public NoteTagItem() {
    }

    public NoteTagItem(String name, boolean preset_flg, Date updated_date, boolean delete_flg) {
        this.name = name;
        this.preset_flg = preset_flg;
        this.updated_date = updated_date;
        this.delete_flg = delete_flg;
    }


    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isPreset_flg() {
        return this.preset_flg;
    }

    public void setPreset_flg(boolean preset_flg) {
        this.preset_flg = preset_flg;
    }

    public boolean isDelete_flg() {
        return this.delete_flg;
    }

    public void setDelete_flg(boolean delete_flg) {
        this.delete_flg = delete_flg;
    }

    /**
     * Returns the stored Date reference itself and not a copy, so a caller that changes it also
     * changes this tag's date.
     */
    public Date getUpdated_date() {
        return updated_date;
    }

    public void setUpdated_date(Date updated_date) {
        this.updated_date = updated_date;
    }
}
