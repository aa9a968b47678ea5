// Stand-in for the Tencent QQ SDK (QQ sign-in and share): the signed-in user's profile, from the system properties
// qq.nickname, qq.avatar and qq.gender (男 or 女); an error when no one is signed in or qq.nickname is not set.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(final IUiListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String nickname = System.getProperty("qq.nickname");
                if (token.getOpenId() == null || nickname == null) {
                    listener.onError(new UiError(100030, "not signed in", null));
                    return;
                }
                try {
                    // Only ret, nickname, figureurl_qq_2 and gender are filled, whereas the QQ
                    // get_user_info answer carries more fields, such as figureurl_qq_1 and
                    // province.
                    JSONObject info = new JSONObject();
                    info.put("ret", 0);
                    info.put("nickname", nickname);
                    info.put("figureurl_qq_2", System.getProperty("qq.avatar", ""));
                    info.put("gender", System.getProperty("qq.gender", "男"));
                    listener.onComplete(info);
                } catch (JSONException e) {
                    listener.onError(new UiError(-4, e.getMessage(), null));
                }
            }
        });
    }
}
