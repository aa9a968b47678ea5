// Stand-in for the Sina Weibo SDK (share): the app's key, redirect and scope, which nothing here needs.
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class AuthInfo {

    public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
    }
}
