/*
 * Holds an id, a name, a picture string and an int icon resource. The three strings are public
 * fields as well as having accessors, so they can be set directly. iconRes is 0 until set.
 */
package com.share.book.model;

public class BookItem {
    public String id;
    public String name;
    public String pic;
    private int iconRes;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public int getIconRes() {
        return iconRes;
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }
}
