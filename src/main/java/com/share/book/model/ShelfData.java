/*
 * Holds one BookInfo and two Chapter lists. Nothing ties recentChapters to allChapters; each comes
 * only from its own setter and is null until then.
 */
package com.share.book.model;

import java.util.List;

public class ShelfData {
    private BookInfo info;
    private List<Chapter> recentChapters;
    private List<Chapter> allChapters;

    public BookInfo getInfo() {
        return info;
    }

    public void setInfo(BookInfo info) {
        this.info = info;
    }

    public List<Chapter> getRecentChapters() {
        return recentChapters;
    }

    public void setRecentChapters(List<Chapter> recentChapters) {
        this.recentChapters = recentChapters;
    }

    public List<Chapter> getAllChapters() {
        return allChapters;
    }

    public void setAllChapters(List<Chapter> allChapters) {
        this.allChapters = allChapters;
    }
}
