/*
 * Holds one BookInfo and a list of Chapter objects. The setter stores the list by reference
 * without copying it, so callers share one list.
 */
package com.share.book.model;

import java.util.List;

public class BookContent {
    private BookInfo info;
    private List<Chapter> chapters;

    public BookInfo getInfo() {
        return info;
    }

    public void setInfo(BookInfo info) {
        this.info = info;
    }

    public List<Chapter> getChapters() {
        return chapters;
    }

    public void setChapters(List<Chapter> chapters) {
        this.chapters = chapters;
    }
}
