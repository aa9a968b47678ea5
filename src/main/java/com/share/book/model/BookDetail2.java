/*
 * Holds six text fields and a nested BookInfo, with a getter and setter for each and no checks or
 * conversions. Every value, including updateTime, stays a string as given, so any parsing or
 * formatting is left to the caller.
 */
package com.share.book.model;

public class BookDetail2 {
    private String name;
    private String desc;
    private String code;
    private String unit;
    private String type;
    private String updateTime;
    /**
     * The nested BookInfo is held by reference and is null until setDetail is called.
     */
    private BookInfo detail;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public BookInfo getDetail() {
        return detail;
    }

    public void setDetail(BookInfo detail) {
        this.detail = detail;
    }
}
