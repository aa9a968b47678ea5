// Stand-in for the Tencent QQ SDK (QQ sign-in and share); there is no QQ app here. login() answers its listener once,
// on the main thread, with the identity that the system properties qq.openid (and qq.nickname, qq.avatar, qq.gender
// for the user info) name, or with an error when qq.openid is not set. Sharing always reports an error.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    private final QQToken token;

    private Tencent() {
        token = new QQToken();
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public int login(Activity activity, String scope, final IUiListener listener) {
        final String openId = System.getProperty("qq.openid");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (openId == null) {
                    listener.onError(new UiError(-6, "no QQ identity", "qq.openid is not set"));
                    return;
                }
                try {
                    JSONObject response = new JSONObject();
                    response.put("ret", 0);
                    response.put("openid", openId);
                    response.put("access_token", "token-" + openId);
                    response.put("expires_in", "7776000");
                    listener.onComplete(response);
                } catch (JSONException e) {
                    listener.onError(new UiError(-4, e.getMessage(), null));
                }
            }
        });
        return 0;
    }

    /** The stand-in needs no token: the openid names the session. */
    public void setAccessToken(String accessToken, String expiresIn) {
    }

    public void setOpenId(String openId) {
        token.setOpenId(openId);
    }

    public String getOpenId() {
        return token.getOpenId();
    }

    public QQToken getQQToken() {
        return token;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** Login answers go straight to the listener of login(), so no result intent comes back here. */
    public static void handleResultData(Intent data, IUiListener listener) {
    }

    /**
     * This always returns false here, whereas the QQ SDK returns true when the request code is its
     * own and it has passed the result to the listener.
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        shareFailed(listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        shareFailed(listener);
    }

    private static void shareFailed(final IUiListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onError(new UiError(-1, "QQ is not installed", null));
            }
        });
    }
}
