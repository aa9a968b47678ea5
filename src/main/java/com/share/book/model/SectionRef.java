/*
 * Holds an id, a kind and a label as strings, plus an extra BookInfo. kind is free text with no
 * checked set of values, so callers that branch on it must compare strings.
 */
package com.share.book.model;

public class SectionRef {
    private String id;
    private String kind;
    private String label;
    private BookInfo extra;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public BookInfo getExtra() {
        return extra;
    }

    public void setExtra(BookInfo extra) {
        this.extra = extra;
    }
}
