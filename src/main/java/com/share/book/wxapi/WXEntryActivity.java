/*
 * Lets the WeChat SDK read the incoming intent and call back onResp, then closes at once; only
 * onResp does any work.
 */
package com.share.book.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.share.book.utils.ToastUtils;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.greenrobot.eventbus.EventBus;

/**
 * WeChat calls this screen with the answer of a sign-in or a share. A granted sign-in hands its code to
 * LoginActivity through EventBus; a share's answer shows as a toast.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false).handleIntent(getIntent(), this);
        // Finishing right after handling means the screen is never left on top of the caller.
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // A refused or cancelled sign-in posts nothing, so the sign-in screen keeps waiting. The
        // code goes out as a bare String event.
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            EventBus.getDefault().post(((SendAuth.Resp) resp).code);
        } else if (resp instanceof SendMessageToWX.Resp) {
            // the same answers as ShareActivity's other targets
            ToastUtils.showToast(resp.errCode == BaseResp.ErrCode.ERR_OK ? "分享成功，\n"
                    : resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL ? "取消分享，\n" : "分享失败，\n");
        }
    }
}
