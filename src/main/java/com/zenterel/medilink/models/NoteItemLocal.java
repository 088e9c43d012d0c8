/*
 * Extends NoteItem with a data_ref string and reuses the inherited protected fields.
 */
package com.zenterel.medilink.models;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentReference;

import java.util.List;

public class NoteItemLocal extends NoteItem {
    private String data_ref;

    public NoteItemLocal() {

    }

    /**
     * The last slot takes data_ref where NoteItem's constructor takes title_kana. title_kana is
     * never assigned here, so it stays null, and the implicit super() call leaves all the other
     * inherited fields to this body.
     */
    public NoteItemLocal(int mode, String text, Timestamp updated_date, String option,
                         boolean delete_flg, String title, String subtitle, String tab_id, String note_data_id,
                         String range, String url, Timestamp view_date, List<DocumentReference> tags, String color, String data_ref) {

        this.mode = mode;
        this.text = text;
        this.updated_date = updated_date;
        this.option = option;
        this.delete_flg = delete_flg;
        this.tab_id = tab_id;
        this.note_data_id = note_data_id;
        this.range = range;
        this.title = title;
        this.subtitle = subtitle;
        this.url = url;
        this.view_date = view_date;
        this.tags = tags;
        this.color = color;
        this.data_ref = data_ref;
    }


    public String getData_ref() {
        return data_ref;
    }

    public void setData_ref(String data_ref) {
        this.data_ref = data_ref;
    }

}
