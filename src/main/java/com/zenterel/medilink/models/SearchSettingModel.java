/*
 * Holds one search setting as public fields: a section label text, a button text and an int mode
 * that no code here interprets.
 */
package com.zenterel.medilink.models;

public class SearchSettingModel {
    public String section_name_text;
    public int mode;
    public String button_text;

    public SearchSettingModel() {
    }

    public SearchSettingModel(String section_name_text, int mode, String button_text) {
        this.section_name_text = section_name_text;
        this.mode = mode;
        this.button_text = button_text;
    }

}
