package com.melridor.run.general.ui.model;

/**
 * A notification on its way to a watch: its category (NotifySource ordinal) and text.
 */
public class NotifyMessage {
    /**
     * This holds a NotifySource ordinal, so reordering that enum changes what these numbers mean.
     */
    private int category;
    private String text;

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
