/*
 * Pairs a time string with a BookInfo kept under the name user. Both are set and read only through
 * accessors.
 */
package com.share.book.model;

public class BookNote {
    private String time;
    private BookInfo user;

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public BookInfo getUser() {
        return user;
    }

    public void setUser(BookInfo user) {
        this.user = user;
    }
}
