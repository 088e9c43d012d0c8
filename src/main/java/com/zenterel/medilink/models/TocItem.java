/*
 * Describes one row of a multi-level list view. It passes its nesting level to the
 * RecyclerViewItem superclass and carries display text plus the tag, heading, heading_out,
 * contents_class and contents_id fields that also appear on the Realm table-of-contents classes,
 * along with a color. It is a plain object, not stored in Realm, and its selection flag can be
 * changed after construction.
 */
package com.zenterel.medilink.models;

import com.zenterel.medilink.multilevelview.models.RecyclerViewItem;

public class TocItem extends RecyclerViewItem {


    /**
     * The empty-string defaults for text and tag are replaced by whatever the constructor
     * receives, null included; only secondText keeps its default, because no constructor argument
     * sets it.
     */
    private String text = "";
    private String secondText = "";
    private String tag = "";
    private String heading;
    private String contents_class;
    private boolean is_selected;
    private String contents_id;
    private String color;
    private String heading_out;

    /**
     * The level goes to the superclass first, as Java requires; every other argument is stored
     * unchanged.
     */
    public TocItem(int level, String text, String tag, String heading, String contents_class, boolean is_selected, String contents_id, String color, String heading_out) {
        super(level);
        this.text = text;
        this.tag = tag;
        this.heading = heading;
        this.contents_class = contents_class;
        this.is_selected = is_selected;
        this.contents_id = contents_id;
        this.color = color;
        this.heading_out = heading_out;
    }

    public String getHeading_out() {
        return heading_out;
    }

    public void setHeading_out(String heading_out) {
        this.heading_out = heading_out;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getContents_id() {
        return contents_id;
    }

    public void setContents_id(String contents_id) {
        this.contents_id = contents_id;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getSecondText() {
        return secondText;
    }

    /**
     * The only way to set secondText, which stays empty until this is called.
     */
    public void setSecondText(String secondText) {
        this.secondText = secondText;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getHeading() {
        return heading;
    }

    public void setHeading(String heading) {
        this.heading = heading;
    }

    public String getContents_class() {
        return contents_class;
    }

    public void setContents_class(String contents_class) {
        this.contents_class = contents_class;
    }

    public boolean isIs_selected() {
        return is_selected;
    }

    public void setIs_selected(boolean is_selected) {
        this.is_selected = is_selected;
    }


}
