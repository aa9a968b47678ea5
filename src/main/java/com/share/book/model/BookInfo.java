/*
 * Holds the text fields that describe one book, plus one boolean flag, through plain accessors
 * with no checks, defaults or conversions. BookNote, DownloadTask, ReadState, SectionRef,
 * ShelfData and other holders nest it, so a change to a field here reaches all of them.
 */
package com.share.book.model;

public class BookInfo {
    /**
     * Identifiers are kept as strings and passed through unparsed, so leading zeros or non-digit
     * ids survive unchanged.
     */
    private String bookId;
    private String bookName;
    private String authorName;
    private String coverUrl;
    private String genre;
    private String category;
    private String lastChapter;
    private String updateDate;
    /**
     * wordTotal, score and rating are strings, and nothing here parses them. Sorting, comparing or
     * summing them as numbers needs a conversion first, or "9" will sort after "10".
     */
    private String wordTotal;
    private String intro;
    private String score;
    private String rating;
    private String region;
    private String source;
    private String subtitle;
    private String alias;
    /**
     * This is the only non-string field, and it starts false when never set.
     */
    private boolean focus;
    private String keywords;
    private String language;
    private String publisher;
    /**
     * status is free text. No fixed set of values is checked here, so code that branches on it
     * must compare strings exactly.
     */
    private String status;

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getBookName() {
        return bookName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public String getAuthorName() {
        return authorName;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getLastChapter() {
        return lastChapter;
    }

    public void setLastChapter(String lastChapter) {
        this.lastChapter = lastChapter;
    }

    public String getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(String updateDate) {
        this.updateDate = updateDate;
    }

    public String getWordTotal() {
        return wordTotal;
    }

    public void setWordTotal(String wordTotal) {
        this.wordTotal = wordTotal;
    }

    public String getIntro() {
        return intro;
    }

    public void setIntro(String intro) {
        this.intro = intro;
    }

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setFocus(boolean focus) {
        this.focus = focus;
    }

    public String getKeywords() {
        return keywords;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public String getLanguage() {
        return language;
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
}
