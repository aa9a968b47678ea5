// Stand-in for the Sina Weibo SDK (share); there is no Weibo app here, so a share fails: shareMessage reports the
// failure to the sharing activity's callback on the main thread, and doResultIntent reads a result intent's
// _weibo_resp_errcode (0 success, 1 cancel, else failure) as the real SDK does.
package com.sina.weibo.sdk.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class WbShareHandler {
    private final Activity activity;

    public WbShareHandler(Activity activity) {
        this.activity = activity;
    }

    public boolean registerApp() {
        return true;
    }

    public void setProgressColor(int color) {
    }

    /**
     * Unlike the Weibo SDK, which hands the post to the Weibo app or its web page, this ignores
     * message and clientOnly and opens nothing. When the activity is not a WbShareCallback, no
     * answer comes at all.
     */
    public void shareMessage(WeiboMultiMessage message, boolean clientOnly) {
        if (activity instanceof WbShareCallback) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ((WbShareCallback) activity).onWbShareFail();
                }
            });
        }
    }

    public void doResultIntent(Intent intent, WbShareCallback callback) {
        if (intent == null) {
            return;
        }
        int code = intent.getIntExtra("_weibo_resp_errcode", -1);
        if (code == 0) {
            callback.onWbShareSuccess();
        } else if (code == 1) {
            callback.onWbShareCancel();
        } else {
            callback.onWbShareFail();
        }
    }
}
