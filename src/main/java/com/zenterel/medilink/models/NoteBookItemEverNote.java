/*
 * Carries one notebook entry's display and sync data as a plain in-memory object, with no
 * persistence or validation. Each String field starts as null and the icon id as 0 until its
 * setter is called, and each getter returns whatever was last set.
 */
package com.zenterel.medilink.models;

public class NoteBookItemEverNote {



    private int iconId_;
    private String refid_ = null;
    private String kind_  = null;
    private String range_ = null;
    private String title_ = null;
    private String data_  = null;
    private String fileName_  = null;
    private String delflag_  = null;
    private String syncsts_  = null;
    private String guid_  = null;
    private String color_  = null;

    public int getIcon() {
        return iconId_;
    }

    public void setIcon(int resId) {
        iconId_ = resId;
    }

    public void setFileName(String val) {
        fileName_ = val;
    }

    public void setTitle(String val) {
        title_ = val;
    }

    /**
     * The note body lives in data_, so setContent and getContent are the pair that reads and
     * writes it.
     */
    public void setContent(String val) {data_ = val;}

    public void setRefid(String val) {refid_ = val;}

    public void setKind(String val) { kind_ = val; }

    public void setRange(String val) {range_ = val;}

    /**
     * Deletion and sync status are free-form Strings here, and nothing in this class checks or
     * interprets their values.
     */
    public void setDelFlag(String val) {delflag_ = val;}

    public void setSyncSts(String val) {syncsts_ = val;}

    public void setGuid(String val) {guid_ = val;}

    public void setColor(String val) {color_ = val;}

    public String getFileName() {
        return fileName_;
    }

    public String getTitle() { return title_;  }

    public String getContent() { return data_;  }

    public String getRefid() { return refid_; }

    public String getKind() { return kind_; }

    public String getRange() { return range_; }

    public String getDelFlag() { return delflag_; }

    public String getSyncSts() { return syncsts_; }

    public String getGuid() {return guid_;}

    public String getColor() {return color_;}
}
