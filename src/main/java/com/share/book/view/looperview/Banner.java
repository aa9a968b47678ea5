/*
 * Holds one banner's picture address, tap type and target as LooperAdapter reads them; for types 4
 * and 5 the url field carries a book or sheet id, not an address.
 */
package com.share.book.view.looperview;

/**
 * One banner of the home page: its picture, and what a tap opens (type and url, as the splash ad's).
 */
public class Banner {
    private String pic;
    private String type;
    private String url;

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
