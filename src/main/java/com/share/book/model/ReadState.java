/*
 * Holds a boxed status, a boxed finished flag and a BookInfo. Both boxed values may be null, and
 * isFinished returns the Boolean itself, which throws if unboxed while null.
 */
package com.share.book.model;

public class ReadState {
    private Integer status;
    private Boolean finished;
    private BookInfo info;

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Boolean isFinished() {
        return finished;
    }

    public void setFinished(Boolean finished) {
        this.finished = finished;
    }

    public BookInfo getInfo() {
        return info;
    }

    public void setInfo(BookInfo info) {
        this.info = info;
    }
}
