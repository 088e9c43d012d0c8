package com.zenterel.medilink.models;

/**
 * One tutorial page from Remote Config: the image URL, its place in the sequence and the text
 * under it.
 */
public class TutorialItem {
    private String url;
    private int index;
    private String message;

    public TutorialItem(String url, int index, String message) {
        this.url = url;
        this.index = index;
        this.message = message;
    }

    public String getUrl() {
        return url;
    }

    public String getMessage() {
        return message;
    }
}
