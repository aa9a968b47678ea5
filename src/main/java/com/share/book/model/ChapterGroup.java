/*
 * Holds an author, a title, a boxed count and a list of Chapter. Nothing here keeps count equal to
 * chapters.size(); each comes only from its own setter.
 */
package com.share.book.model;

import java.util.List;

public class ChapterGroup {
    private String author;
    private String title;
    private Integer count;
    private List<Chapter> chapters;

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public List<Chapter> getChapters() {
        return chapters;
    }

    public void setChapters(List<Chapter> chapters) {
        this.chapters = chapters;
    }
}
