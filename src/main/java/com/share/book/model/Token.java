/*
 * Holds one token string and is Serializable, so it can be stored or passed whole.
 */
package com.share.book.model;

import java.io.Serializable;

public class Token implements Serializable {
    private String token;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
