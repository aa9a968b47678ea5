/*
 * Pairs a Bookmark record with a BookInfo. Both are held by reference and are null until their
 * setters are called.
 */
package com.share.book.model;

public class BookmarkRef {
    private Bookmark record;
    private BookInfo info;

    public Bookmark getRecord() {
        return record;
    }

    public void setRecord(Bookmark record) {
        this.record = record;
    }

    public BookInfo getInfo() {
        return info;
    }

    public void setInfo(BookInfo info) {
        this.info = info;
    }
}
