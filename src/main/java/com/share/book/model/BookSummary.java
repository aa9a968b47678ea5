/*
 * Holds an id, an int type and four text fields with plain accessors. Because it is Serializable,
 * it can be placed whole into an Intent or Bundle. Every field is a String or an int, so nothing
 * else needs to be serializable.
 */
package com.share.book.model;

import java.io.Serializable;

public class BookSummary implements Serializable {
    private String id;
    /**
     * type is an int that starts at 0. No values for it are defined here.
     */
    private int type;
    private String title;
    private String text;
    private String url;
    private String desc;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
