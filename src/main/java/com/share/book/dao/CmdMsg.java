/*
 * Holds one row of the command notice table as seven nullable fields. CmdMsgDao fills it from a
 * cursor, either through the full constructor or through the setters, and reads it back through
 * the getters when binding a statement.
 */
package com.share.book.dao;

/**
 * A command notice kept in the local table CMD_MSG (greenDAO entity).
 */
public class CmdMsg {
    /**
     * Stays null until the row is inserted, when CmdMsgDao sets it to the new row id; a null value
     * marks the object as not yet stored.
     */
    private Long pid;
    private String orderId;
    private String title;
    private String content;
    /**
     * Kept as text exactly as given; nothing here parses or checks it.
     */
    private String createTime;
    private String type;
    private String image;

    public CmdMsg() {
    }

    /**
     * The arguments follow the column order, pid first and image last, which is the order
     * readEntity passes them in.
     */
    public CmdMsg(Long pid, String orderId, String title, String content, String createTime, String type,
            String image) {
        this.pid = pid;
        this.orderId = orderId;
        this.title = title;
        this.content = content;
        this.createTime = createTime;
        this.type = type;
        this.image = image;
    }

    public Long getPid() {
        return pid;
    }

    public void setPid(Long pid) {
        this.pid = pid;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
