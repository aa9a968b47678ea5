/*
 * Holds a Long id, a name, a path, a label, a BookInfo under the name user, and a list of Chapter.
 * path is a plain string that nothing here checks against the file system.
 */
package com.share.book.model;

import java.util.List;

public class DownloadTask {
    private Long id;
    private String name;
    private String path;
    private String label;
    private BookInfo user;
    /**
     * The list is stored by reference, so changes a caller makes to it later show through this
     * object.
     */
    private List<Chapter> chapters;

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

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public BookInfo getUser() {
        return user;
    }

    public void setUser(BookInfo user) {
        this.user = user;
    }

    public List<Chapter> getChapters() {
        return chapters;
    }

    public void setChapters(List<Chapter> chapters) {
        this.chapters = chapters;
    }
}
