/*
 * Presents a share sheet for a BookSummary and sends its title, text, link (getUrl) and image
 * address (getDesc) to Weibo, QQ friends, Qzone, a WeChat chat or the WeChat timeline. onCreate
 * takes the summary from the intent or from saved state, loads the getDesc image into show_wx_img
 * and slides layout_up into view. onItemClick(View) then fills shareTitle and shareSummary,
 * switches on the clicked view's id to one share method, and finishes. Each SDK client is created
 * the first time it is needed and kept in a field for later shares. Weibo results come back
 * through onNewIntent and the WbShareCallback methods, and QQ results through onActivityResult and
 * qqListener.
 */
package com.share.book.activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.share.book.R;
import com.share.book.activity.base.BaseDialogActivity;
import com.share.book.model.BookSummary;
import com.share.book.utils.ImageLoader;
import com.share.book.utils.ToastUtils;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import java.util.ArrayList;

/**
 * Bottom-sheet style share screen for a BookSummary passed in the "share" extra. onWbShareSuccess,
 * onWbShareCancel and onWbShareFail implement the Weibo callback interface; each one shows a toast
 * and closes the screen.
 */
public class ShareActivity extends BaseDialogActivity implements com.sina.weibo.sdk.share.WbShareCallback {
    /**
     * Preview of the getDesc picture. Both WeChat methods read its current drawable as the message
     * thumbnail, so it supplies a bitmap only when that drawable is a BitmapDrawable.
     */
    private ImageView showWxImg;
    /**
     * Panel that onCreate slides in from 300 px below its resting place.
     */
    private LinearLayout layoutUp;


    // 微博接口
    private com.sina.weibo.sdk.share.WbShareHandler weiboApi;
    // qq接口
    private Tencent tencentApi;
    // 微信接口
    private IWXAPI wxApi;
    // 分享内容
    private BookSummary shareContent;
    // 分享标题
    private String shareTitle = "";
    // 分享详情
    private String shareSummary = "";


    /**
     * 按目标宽度等比缩放bitmap.
     */
    private Bitmap scaleBitmap(Bitmap bmp, int width) {
        // The scale is the target width over the source width and is applied to both axes, which
        // keeps the aspect ratio. For example, a 300x200 bitmap with width 60 gives scale 0.2 and
        // a 60x40 result. The 1.0f factor forces float division; integer division would give 0 for
        // any source wider than the target.
        float scale = 1.0f * width / bmp.getWidth();
        int w = bmp.getWidth();
        int h = bmp.getHeight();

        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale); // 长和宽放大缩小的比例

        // Passing the full source rectangle with the matrix returns a scaled copy, and true turns
        // on filtering while it scales.
        return Bitmap.createBitmap(bmp, 0, 0, w, h, matrix, true);
    }


    /**
     * Fades the view in while moving it up from offsetY pixels below its resting place to 0.
     * translationX stays at 0. layout_up runs for 300 ms and every other view for 600 ms.
     */
    private void slideIn(View v, int offsetY) {
        // The view is made visible first so that the animation shows even when the view starts
        // hidden.
        v.setVisibility(View.VISIBLE);
        AnimatorSet set = new AnimatorSet();
        // The offset and the alpha share one set and one duration, so the view becomes fully
        // opaque just as it reaches translationY 0.
        set.playTogether(
                ObjectAnimator.ofFloat(v, "translationX", new float[]{0f, 0f}),
                ObjectAnimator.ofFloat(v, "translationY", new float[]{offsetY, 0f}),
                ObjectAnimator.ofFloat(v, "alpha", new float[]{0.0F, 1.0F}));
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        if (v.getId() == R.id.layout_up) {
            set.setDuration(300);
        } else {
            set.setDuration(600);
        }
        set.start();
    }


    private void initViews() {
        showWxImg = (ImageView) findViewById(R.id.show_wx_img);
        // With no summary or an empty getDesc, no image is loaded, and the WeChat thumbnail falls
        // back to the launcher icon.
        if (shareContent != null && !TextUtils.isEmpty(shareContent.getDesc())) {
            ImageLoader.loadImageSourceCache(this, shareContent.getDesc(), showWxImg);
        }
        layoutUp = (LinearLayout) findViewById(R.id.layout_up);

        // Tapping layout_top closes the sheet, and overridePendingTransition(0, 0) suppresses the
        // exit animation.
        findViewById(R.id.layout_top).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(0, 0);
            }
        });
    }


    // 微博分享
    private void shareToWeibo() {
        // 创建微博分享接口实例
        if (weiboApi == null) {
            // SDK install and registerApp run only while weiboApi is null, so they happen once per
            // activity instance. Later shares reuse the handler, and onNewIntent needs that same
            // handler to route results.
            com.sina.weibo.sdk.WbSdk.install(this, new com.sina.weibo.sdk.auth.AuthInfo(this, "YOUR_WEIBO_APP_KEY",
                    "https://api.weibo.com/oauth2/default.html", "follow_app_official_microblog"));
            weiboApi = new com.sina.weibo.sdk.share.WbShareHandler(this);
            weiboApi.registerApp();
        }
        weiboApi.setProgressColor(0xff33b5e5);
        com.sina.weibo.sdk.api.WeiboMultiMessage weiboMessage = new com.sina.weibo.sdk.api.WeiboMultiMessage();
        // For Weibo, onItemClick has already put shareTitle in front of shareSummary, so the text
        // carries both.
        weiboMessage.textObject = buildWeiboObject();
        // Here getDesc is used as an image address, as it is in the QQ methods and in initViews.
        if (!TextUtils.isEmpty(shareContent.getDesc())) {
            weiboMessage.imageObject = buildWeiboImage();
        }
        weiboApi.shareMessage(weiboMessage, true);
    }


    // 构造TextObject
    private com.sina.weibo.sdk.api.TextObject buildWeiboObject() {
        // The fields come from shareSummary, shareTitle and the link getUrl, so onItemClick must
        // have set the sheet fields before this runs.
        com.sina.weibo.sdk.api.TextObject textObject = new com.sina.weibo.sdk.api.TextObject();
        textObject.text = shareSummary;
        textObject.title = shareTitle;
        textObject.actionUrl = shareContent.getUrl();
        return textObject;
    }


    private com.sina.weibo.sdk.api.ImageObject buildWeiboImage() {
        // The image object is returned at once. Glide fills its bitmap in setResource when the
        // load completes, and the detached 50x50 ImageView serves only as the load target.
        final com.sina.weibo.sdk.api.ImageObject imageObject = new com.sina.weibo.sdk.api.ImageObject();
        ImageView showImage = new ImageView(this);
        showImage.setLayoutParams(new ViewGroup.LayoutParams(50, 50));
        Glide.with(this).load(shareContent.getDesc()).asBitmap().into(new com.bumptech.glide.request.target.BitmapImageViewTarget(showImage) {
            @Override
            protected void setResource(Bitmap bitmap) {
                Bitmap thumbBmp = bitmap;
                // A null bitmap is replaced by the launcher icon, so setImageObject always
                // receives a bitmap once this callback runs.
                if (bitmap == null) {// 默认图片
                    thumbBmp = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
                }
                imageObject.setImageObject(thumbBmp);
            }
        });
        return imageObject;
    }


    // 分享到QQ好友
    private void shareToQqFriend() {
        // One Tencent instance is shared by both QQ targets, and whichever target runs first
        // creates it.
        if (tencentApi == null) {
            tencentApi = Tencent.createInstance("YOUR_QQ_APP_ID", this);
        }
        Bundle params = new Bundle();
        params.putString("title", shareTitle);
        // getUrl() is the link for every target: QQ targetUrl here and WeChat webpageUrl below.
        params.putString("targetUrl", shareContent.getUrl());
        params.putString("summary", shareSummary);
        // imageUrl is left out only when getDesc is null; an empty string is still passed on,
        // whereas the Weibo path checks isEmpty.
        if (shareContent.getDesc() != null) {
            params.putString("imageUrl", shareContent.getDesc());
        }
        // The outcome arrives through onActivityResult, which hands it to qqListener.
        tencentApi.shareToQQ(this, params, qqListener);
    }

    private void shareToQqZone() {
        if (tencentApi == null) {
            tencentApi = Tencent.createInstance("YOUR_QQ_APP_ID", this);
        }
        final Bundle params = new Bundle();
        params.putString("title", shareTitle);
        params.putString("targetUrl", shareContent.getUrl());
        params.putString("summary", shareSummary);
        // Qzone takes image addresses as a string list, so the single getDesc value is wrapped in
        // a list. The key is added only when the list has an entry.
        ArrayList<String> imageUrls = new ArrayList<>();
        if (shareContent.getDesc() != null) {
            imageUrls.add(shareContent.getDesc());
        }
        if (imageUrls != null && imageUrls.size() > 0) {
            params.putStringArrayList("imageUrl", imageUrls);
        }
        tencentApi.shareToQzone(this, params, qqListener);
    }

    // 分享到微信朋友圈
    private void shareToWeixinTimeline() {
        // wxApi is shared by both WeChat targets, and whichever one runs first creates and
        // registers it.
        if (wxApi == null) {
            wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
            wxApi.registerApp("YOUR_WECHAT_APP_ID");
        }
        // 初始化一个WXWebpageObject，填写url
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = shareContent.getUrl();
        // 用WXWebpageObject对象初始化一个WXMediaMessage对象
        WXMediaMessage msg = new WXMediaMessage(webpage);
        // The timeline message joins title and summary into the title and leaves the description
        // empty. shareToWeixin keeps them in separate fields.
        msg.title = shareTitle + shareSummary;
        msg.description = "";
        Bitmap thumb = null;
        // Only a BitmapDrawable gives a bitmap here. Any other drawable, or no drawable, falls
        // back to the launcher icon below.
        if (showWxImg.getDrawable() instanceof BitmapDrawable) {
            thumb = ((BitmapDrawable) showWxImg.getDrawable()).getBitmap();
        }
        if (thumb == null) {// 默认图片
            thumb = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        }
        // The thumbnail is scaled to 60 px wide, with the height in proportion.
        msg.setThumbImage(scaleBitmap(thumb, 60));
        SendMessageToWX.Req req = new SendMessageToWX.Req();//调用微信的分享类
        // The current time in milliseconds is used as the request's transaction string.
        req.transaction = "" + System.currentTimeMillis();
        req.message = msg;
        // WXSceneTimeline selects the timeline. shareToWeixin leaves scene unset, so the SDK
        // default applies there.
        req.scene = SendMessageToWX.Req.WXSceneTimeline;
        wxApi.sendReq(req);
    }

    // 分享给微信好友
    private void shareToWeixin() {
        if (wxApi == null) {
            wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
            wxApi.registerApp("YOUR_WECHAT_APP_ID");
        }
        // 初始化一个WXWebpageObject，填写url
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = shareContent.getUrl();
        // 用WXWebpageObject对象初始化一个WXMediaMessage对象
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = shareTitle;
        msg.description = shareSummary;
        Bitmap thumb = null;
        if (showWxImg.getDrawable() instanceof BitmapDrawable) {
            thumb = ((BitmapDrawable) showWxImg.getDrawable()).getBitmap();
        }
        if (thumb == null) {// 默认图片
            thumb = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        }
        msg.setThumbImage(scaleBitmap(thumb, 60));
        SendMessageToWX.Req req = new SendMessageToWX.Req();//调用微信的分享类
        req.transaction = "" + System.currentTimeMillis();
        req.message = msg;
        wxApi.sendReq(req);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // API 19 is the first level that has FLAG_TRANSLUCENT_STATUS, so the flag is set only from
        // that level up.
        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        setContentView(R.layout.activity_share);
        if (savedInstanceState == null) {// 首次创建，从Intent读取分享内容
            // If the extra is missing, shareContent stays null. initViews allows this, but
            // onItemClick and every share method require it to be non-null.
            shareContent = (BookSummary) getIntent().getSerializableExtra("share");
        } else {// 重建时恢复保存的分享内容
            shareContent = (BookSummary) savedInstanceState.getSerializable("share_content");
        }
        initViews();
        // The panel starts 300 px below its resting place.
        slideIn(layoutUp, 300);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The summary is saved under a key that differs from the intent extra, and onCreate reads
        // this key only when it is restoring.
        outState.putSerializable("share_content", shareContent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        // Closes without an exit animation, the same way tapping layout_top does.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // 接收微博客户端返回的分享结果
        if (weiboApi != null) {
            weiboApi.doResultIntent(intent, this);
        }
    }

    @Override
    public void onWbShareSuccess() {
        ToastUtils.makeToast(this, "分享成功，\n", Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void onWbShareCancel() {
        ToastUtils.makeToast(this, "取消分享，\n", Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void onWbShareFail() {
        ToastUtils.makeToast(this, "分享失败，\n", Toast.LENGTH_SHORT).show();
        finish();
    }


    /**
     * Shared by both QQ share calls and by onActivityResult. Unlike the Weibo callbacks, these
     * only show a toast and do not finish the activity.
     */
    com.tencent.tauth.IUiListener qqListener = new com.tencent.tauth.IUiListener() {
        @Override
        public void onComplete(Object response) {
            ToastUtils.makeToast(ShareActivity.this, "分享成功，\n", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(com.tencent.tauth.UiError error) {
            ToastUtils.makeToast(ShareActivity.this, "分享失败，\n", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel() {
            // cancel代码块为取消的回调
            ToastUtils.makeToast(ShareActivity.this, "取消分享，\n", Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 10103: QQ分享的请求码
        if (requestCode == 10103) {
            // Only RESULT_OK results are handed to the SDK, so other result codes never reach
            // qqListener.
            if (resultCode == Activity.RESULT_OK) {
                Tencent.onActivityResultData(requestCode, resultCode, intent, qqListener);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Each click resets shareTitle and shareSummary from shareContent before dispatching on the
     * clicked view's id.
     */
    public void onItemClick(View view) {
        // Both branches set the same values: title from getTitle(), summary from getText().
        switch (shareContent.getType()) {
            case 1:
                shareTitle = shareContent.getTitle();
                shareSummary = shareContent.getText();
                break;
            default:
                shareTitle = shareContent.getTitle();
                shareSummary = shareContent.getText();
                break;
        }

        switch (view.getId()) {
            case R.id.share_to_weibo://分享到微博
                // Only Weibo gets the title added in front of the summary. Because both fields are
                // reset at the top of each call, the prefix does not build up over repeated
                // clicks.
                shareSummary = shareTitle + shareSummary;
                shareToWeibo();
                break;
            case R.id.share_qq_weixinfriend://分享到微信朋友圈
                shareToWeixinTimeline();
                break;
            case R.id.share_to_weixin://分享到微信
                shareToWeixin();
                break;
            case R.id.share_to_qq_zone://分享到QQ空间
                shareToQqZone();
                break;
            case R.id.share_to_qq_friend://分享到QQ好友
                shareToQqFriend();
                break;
        }
        // The sheet finishes after every click, including clicks on an id that no case matches.
        finish();
    }
}
