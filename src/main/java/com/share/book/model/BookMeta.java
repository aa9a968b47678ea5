/*
 * Holds four string values with a getter and setter each. Nothing is validated or converted.
 */
package com.share.book.model;

public class BookMeta {
    private String orderId;
    private String createTime;
    /**
     * fee is text, not a number. It is never parsed here, so any arithmetic on it needs a
     * conversion by the caller.
     */
    private String fee;
    private String tradeType;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getFee() {
        return fee;
    }

    public void setFee(String fee) {
        this.fee = fee;
    }

    public String getTradeType() {
        return tradeType;
    }

    public void setTradeType(String tradeType) {
        this.tradeType = tradeType;
    }
}
