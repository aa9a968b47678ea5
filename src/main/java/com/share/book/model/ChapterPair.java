/*
 * Pairs one BookInfo with one Chapter. Each is held by reference and is null until set.
 */
package com.share.book.model;

public class ChapterPair {
    private BookInfo info;
    private Chapter chapter;

    public BookInfo getInfo() {
        return info;
    }

    public void setInfo(BookInfo info) {
        this.info = info;
    }

    public Chapter getChapter() {
        return chapter;
    }

    public void setChapter(Chapter chapter) {
        this.chapter = chapter;
    }
}
