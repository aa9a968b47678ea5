/*
 * Pairs a BookMeta with a BookInfo through plain accessors. Either part is null until its setter
 * is called.
 */
package com.share.book.model;

public class BookBundle {
    private BookMeta meta;
    private BookInfo info;

    public BookMeta getMeta() {
        return meta;
    }

    public void setMeta(BookMeta meta) {
        this.meta = meta;
    }

    public BookInfo getInfo() {
        return info;
    }

    public void setInfo(BookInfo info) {
        this.info = info;
    }
}
