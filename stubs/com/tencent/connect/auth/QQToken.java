// Stand-in for the Tencent QQ SDK (QQ sign-in and share): the signed-in session, known by its openid.
package com.tencent.connect.auth;

public class QQToken {
    private String openId;

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }
}
