/*
 * Holds a Long id, a name and a createTime string. The id is boxed, so it is null until set, and
 * unboxing it while null throws.
 */
package com.share.book.model;

public class Bookmark {
    private Long id;
    private String name;
    private String createTime;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }
}
