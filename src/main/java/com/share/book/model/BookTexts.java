/*
 * Holds four strings through plain accessors with no checks. Unlike BookSummary it is not
 * Serializable, so it cannot be put whole into an Intent extra.
 */
package com.share.book.model;

public class BookTexts {
    private String author;
    private String title;
    private String cover;
    private String summary;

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

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }
}
