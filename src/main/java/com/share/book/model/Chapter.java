/*
 * Holds the text fields, flags and counters for one chapter entry through accessors with no
 * checks. It is Serializable and every field is a String, boolean or Integer, so it can be passed
 * whole between components. ChapterGroup, BookContent, DownloadTask and ShelfData keep lists of
 * it.
 */
package com.share.book.model;

import java.io.Serializable;

public class Chapter implements Serializable {
    private String bookId;
    private String url;
    private String cover;
    /**
     * content can hold text of any length. It stays in memory with the object and travels with it
     * whenever the object is serialized.
     */
    private String content;
    private String title;
    /**
     * chapter is kept as text next to title, so any number in it is never parsed here.
     */
    private String chapter;
    private String publisher;
    private String status;
    private String updateTime;
    private String summary;
    private String pubDate;
    /**
     * visible and finished are primitives and start false when never set.
     */
    private boolean visible;
    private boolean finished;
    /**
     * The counters and errorCode are boxed Integers, so a value never set is null, not 0.
     */
    private Integer borrowNum;
    private Integer commentNum;
    private Integer willReadNum;
    private Integer errorCode;

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getChapter() {
        return chapter;
    }

    public void setChapter(String chapter) {
        this.chapter = chapter;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setPubDate(String pubDate) {
        this.pubDate = pubDate;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public void setBorrowNum(Integer borrowNum) {
        this.borrowNum = borrowNum;
    }

    public void setCommentNum(Integer commentNum) {
        this.commentNum = commentNum;
    }

    public void setWillReadNum(Integer willReadNum) {
        this.willReadNum = willReadNum;
    }

    public void setErrorCode(Integer errorCode) {
        this.errorCode = errorCode;
    }
}
