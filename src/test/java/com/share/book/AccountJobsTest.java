/*
 * Runs each account flow through Robolectric as a user would. It starts a screen, clicks views by
 * id, and hands back the results the opened screens return. Then it checks views, toasts,
 * SharedPrefs and the records in Store. Helpers from AppTest (start, click, started, follow,
 * signIn, settle, toast) drive the screens, and mineTab builds a signed-in MainActivity on the 我的
 * tab. The one test that changes Store's version data restores it in finally.
 */
package com.share.book;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator;
import com.share.book.activity.AboutUsActivity;
import com.share.book.activity.FeedBackActivity;
import com.share.book.activity.ImageCropActivity;
import com.share.book.activity.LoginActivity;
import com.share.book.activity.MainActivity;
import com.share.book.activity.PersonEditActivity;
import com.share.book.activity.SettingActivity;
import com.share.book.activity.ShareApplication;
import com.share.book.service.UpdateService;
import com.share.book.utils.FileUtils;
import com.share.book.utils.SharedPrefs;
import com.share.book.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import apiserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 30-36 (section H, account and app): the 我的 tab, profile edit, sign-in, sign-out, cache, feedback and
 * update, each followed from the screen its caller opens.
 */
public class AccountJobsTest extends AppTest {

    /** SharedPrefs keeps the first application's context, so prefs (a signed-in user, update choices) can outlive a test. */
    @Before
    public void signedOut() {
        // Ends any session left by an earlier test, so each test starts signed out.
        if (ShareApplication.currentUser != null) {
            ShareApplication.instance.logout();
        }
        SharedPrefs.remove("have_force_logout");
        SharedPrefs.remove("is_ignore");
        SharedPrefs.remove("ignore_version_code");
    }

    @Test
    public void job30_minePageShowsMyAccountAfterSignIn() {
        MainActivity main = start(MainActivity.class);
        // Drops activities queued while MainActivity started, so started(main) below returns the
        // one opened from the dialog.
        shadowOf(main).clearNextStartedActivities();
        click(main, R.id.bottom_self);
        // Tapping 我的 while signed out shows the sign-in prompt instead of the tab.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("您还没有登录哦~请先登录", ((TextView) dialog.findViewById(R.id.txt_tip)).getText().toString());
        click(dialog.findViewById(R.id.bt_commit));
        Intent login = started(main);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        signIn("qq-openid-1001", "林晓");
        // Hands MainActivity the OK result it would get when LoginActivity finishes. The home tab
        // ends up selected, so 我的 must be tapped again.
        shadowOf(main).receiveResult(login, Activity.RESULT_OK, null);
        settle();
        assertTrue(main.findViewById(R.id.bottom_homepage).isSelected());
        click(main, R.id.bottom_self);
        assertEquals("林晓", text(main, R.id.my_name));
        // The expected values are the account details the server side holds for this sign-in, as
        // the tab formats them (the deposit with two decimals).
        assertEquals("书同号: 1", text(main, R.id.my_id));
        assertEquals("入驻: 2017-09-01", text(main, R.id.my_register_time));
        assertEquals("1", text(main, R.id.my_fans));
        assertEquals("1", text(main, R.id.my_sheet_num));
        assertEquals("200.00", text(main, R.id.my_deposit));

        // signed out while 我的 stays open (as the account-exception logout does): a pull ends, an entry asks to sign in
        ShareApplication.instance.logout();
        SwipeRefreshLayout pull = (SwipeRefreshLayout) main.findViewById(R.id.swipeLayout);
        pull.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) main.getSupportFragmentManager().findFragmentById(R.id.fragments_content)).onRefresh();
        settle();
        // A refresh with nobody signed in must stop the spinner and must not open the sign-in
        // prompt.
        assertFalse(pull.isRefreshing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        click(main, R.id.layout_fav);
        // Tapping an entry does open the prompt; its text differs from the tab's prompt by the
        // trailing dots.
        assertEquals("您还没有登录哦~请先登录...", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_tip)).getText().toString());
    }

    /** Under native graphics, as the app draws on a device: the crop decodes and cuts the real picture. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void job31_editNicknameGenderAndAvatar() throws Exception {
        MainActivity main = mineTab("qq-openid-g5-31", "小编");
        String uid = ShareApplication.currentUser.getBookId();
        click(main, R.id.edit_person_info);
        Intent editing = started(main);
        PersonEditActivity edit = start(PersonEditActivity.class, editing);
        ((EditText) edit.findViewById(R.id.my_name)).setText("  ");
        click(edit, R.id.top_save);
        assertEquals("请输入昵称", toast());

        // the gallery hands back a picture, the crop screen returns its square
        Application app = RuntimeEnvironment.getApplication();
        // The permissions are granted up front so the picker path does not stop at a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Registers a gallery activity for ACTION_PICK on external images, so the pick intent
        // resolves as it would on a device with a gallery.
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "com.android.gallery3d";
        gallery.activityInfo.name = "Gallery";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI), gallery);
        click(edit, R.id.my_avata);
        click(shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_pick_photo));
        Intent pick = started(edit);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File photo = new File(app.getCacheDir(), "photo.png");
        // The picture is wider than tall, so a square result proves it was cut. It is solid blue
        // so its content can be checked after upload.
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        FileOutputStream out = new FileOutputStream(photo);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent cropping = started(edit);
        // The edit screen passes the picked file to the crop screen as a path extra.
        assertEquals(photo.getPath(), cropping.getStringExtra("path"));
        ImageCropActivity crop = start(ImageCropActivity.class, cropping);
        // Uploads are counted before the crop so the check below sees exactly one new upload.
        int before = uploads();
        click(crop, R.id.tv_ok);
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        shadowOf(edit).receiveResult(cropping, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
        // the spinner stays until Qiniu's upload completes on its own threads
        Dialog loading = ShadowDialog.getLatestDialog();
        // Allows up to 100 settle rounds; if the dialog never closes, the upload count assertion
        // fails instead.
        for (int i = 0; i < 100 && loading.isShowing(); i++) {
            settle();
        }
        assertEquals(before + 1, uploads());

        ((EditText) edit.findViewById(R.id.my_name)).setText("新昵称");
        click(edit, R.id.gendar_boy);
        click(edit, R.id.top_save);
        assertEquals("修改成功", toast());
        assertTrue(edit.isFinishing());
        // Reads the row back from Store by user id, which shows what the save request wrote.
        Map<String, Object> row = Store.find("users", "id", uid);
        assertEquals("新昵称", row.get("username"));
        // The boy choice is stored as sex "1".
        assertEquals("1", row.get("sex"));
        String headpic = (String) row.get("headpic");
        assertTrue(headpic, headpic.startsWith("https://img.bookshare.example/u/"));
        // Removing the host part leaves the stored path, which starts with /u/ as uploads() counts
        // it.
        byte[] uploaded = Store.file(headpic.substring("https://img.bookshare.example".length()));
        Bitmap square = BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length);
        assertTrue(square.getWidth() > 0 && square.getWidth() == square.getHeight());
        int middle = square.getPixel(square.getWidth() / 2, square.getHeight() / 2);
        // A blue middle pixel shows that the picture survived decoding, cropping and upload.
        assertTrue(Integer.toHexString(middle), Color.blue(middle) > 200 && Color.red(middle) < 50); // the blue picture
        // The current user's getAuthorName returns the new avatar address.
        assertEquals(headpic, ShareApplication.currentUser.getAuthorName());
        // MainActivity is handed CANCELED, yet 我的 still shows the new name, so the tab reloads on
        // return whatever the result.
        shadowOf(main).receiveResult(editing, Activity.RESULT_CANCELED, null);
        settle();
        assertEquals("新昵称", text(main, R.id.my_name));
    }

    /** Files the stand-in stored through the Qiniu upload. */
    private static int uploads() {
        // Store's file table may be absent before any upload, which gives 0. Only keys under /u/,
        // the avatar uploads, are counted.
        Map<?, ?> files = (Map<?, ?>) Store.db().get("files");
        int n = 0;
        if (files != null) {
            for (Object path : files.keySet()) {
                n += String.valueOf(path).startsWith("/u/") ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void job32_signInWithQqAndWeChat() throws Exception {
        // These properties give the QQ sign-in in this test its openid and nickname.
        System.setProperty("qq.openid", "qq-openid-1002");
        System.setProperty("qq.nickname", "陈书");
        LoginActivity qq = start(LoginActivity.class);
        click(qq, R.id.action_login_qq);
        assertTrue(qq.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(qq).getResultCode());
        // The user_id saved in SharedPrefs holds the server-side user id.
        assertEquals("2", SharedPrefs.getString("user_id", null));
        assertEquals("sb2", ShareApplication.currentUser.getGenre());
        ShareApplication.instance.logout();

        LoginActivity wx = start(LoginActivity.class);
        click(wx, R.id.action_login_wx);
        // WeChat sign-in only waits at this point; nobody is signed in until WXEntryActivity
        // brings the code.
        assertNull(ShareApplication.currentUser);
        // The code from ApiServer.newWxCode goes through WXEntryActivity's EventBus post to
        // LoginActivity, which then finishes.
        start(WXEntryActivity.class, weChatAnswers(apiserver.ApiServer.newWxCode("wx-openid-g5-32", "微信书友", "1")));
        assertTrue(wx.isFinishing());
        assertEquals("微信书友", ShareApplication.currentUser.getBookName());
        // The nickname and the third value given to newWxCode come back through getBookName and
        // getCoverUrl.
        assertEquals("1", ShareApplication.currentUser.getCoverUrl());
        Map<String, Object> row = Store.find("users", "pf_id", "wx-openid-g5-32");
        // pf_type 3 marks a WeChat account row.
        assertEquals("3", String.valueOf(row.get("pf_type")));
        assertEquals(String.valueOf(row.get("id")), SharedPrefs.getString("user_id", null));
    }

    /** A QQ profile without a nickname signs nobody in and leaves no spinner over the screen. */
    @Test
    public void job32_qqProfileWithoutNicknameLeavesNoSpinner() {
        System.setProperty("qq.openid", "qq-openid-noname");
        // An empty nickname makes the QQ profile unusable for sign-in.
        System.setProperty("qq.nickname", "");
        LoginActivity login = start(LoginActivity.class);
        click(login, R.id.action_login_qq);
        assertNull(ShareApplication.currentUser);
        // Whatever dialog opened last must be closed, so no spinner is left on the screen.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void job33_signOutFromSettings() {
        MainActivity main = mineTab("qq-openid-g5-33", "注销者");
        click(main.findViewById(R.id.setting_service));
        SettingActivity setting = follow(main, SettingActivity.class);
        click(setting, R.id.setting_logout);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("确定注销当前用户？", ((TextView) dialog.findViewById(R.id.txt_tip)).getText().toString());
        // Cancelling keeps the user signed in and the settings screen open.
        click(dialog.findViewById(R.id.bt_cancel));
        assertNotNull(ShareApplication.currentUser);
        assertFalse(setting.isFinishing());

        click(setting, R.id.setting_logout);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.bt_commit));
        assertTrue(setting.isFinishing());
        assertNull(ShareApplication.currentUser);
        assertNull(SharedPrefs.getString("user_id", null));
        Intent result = shadowOf(setting).getResultIntent();
        // SettingActivity returns a logout flag in its result.
        assertTrue(result.getBooleanExtra("logout", false));
        // MainActivity gets that result through the activity it had started for result, then falls
        // back to the home tab.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
        settle();
        assertTrue(main.findViewById(R.id.bottom_homepage).isSelected());
        assertFalse(main.findViewById(R.id.bottom_self).isSelected());
    }

    @Test
    public void job34_clearImageCache() throws Exception {
        // Writes a 3 MiB file into the image cache dir: 3 * 1048576 bytes, so the screen shows
        // 3.00MB, the size divided by 1048576 with two decimals.
        File cache = new File(FileUtils.getOfflineDataDir("/imgCache/"), "cover.jpg");
        FileOutputStream out = new FileOutputStream(cache);
        out.write(new byte[3 * 1048576]);
        out.close();
        SettingActivity setting = start(SettingActivity.class);
        Application app = RuntimeEnvironment.getApplication();
        // the images cache as the app's GlideConfiguration sets it: 1.2 times Glide's defaults
        assertEquals((int) (new MemorySizeCalculator(app).getBitmapPoolSize() * 1.2), Glide.get(app).getBitmapPool().getMaxSize());
        TextView size = (TextView) setting.findViewById(R.id.setting_cache_size);
        assertEquals("3.00MB", size.getText().toString());
        click(setting, R.id.setting_clear_cache);
        // The size reads 0.00MB only after the clock moves 1500 ms, so the clearing finishes on a
        // delay.
        advance(1500);
        assertEquals("0.00MB", size.getText().toString());
        assertFalse(cache.exists());

        // A fresh screen over an empty cache only answers with the already-cleaned toast.
        SettingActivity again = start(SettingActivity.class);
        click(again, R.id.setting_clear_cache);
        assertEquals("已经清理完毕", toast());
    }

    @Test
    public void job35_sendFeedback() {
        MainActivity main = mineTab("qq-openid-g5-35", "反馈者");
        click(main.findViewById(R.id.setting_feedback));
        FeedBackActivity feedback = follow(main, FeedBackActivity.class);
        click(feedback, R.id.top_commit);
        // Content is checked before contact, so each missing field gets its own toast, in that
        // order.
        assertEquals("请输入内容", toast());
        ((EditText) feedback.findViewById(R.id.contact_content)).setText("希望能按出版社筛选");
        // The counter counts characters: the text is 9 characters (27 bytes in UTF-8) against a
        // limit of 500.
        assertEquals("9/500", ((TextView) feedback.findViewById(R.id.contact_length)).getText().toString());
        click(feedback, R.id.top_commit);
        assertEquals("请输入联系方式", toast());
        ((EditText) feedback.findViewById(R.id.contact_number)).setText("13800000000");
        click(feedback, R.id.top_commit);
        assertEquals("反馈成功", toast());
        assertTrue(feedback.isFinishing());
        Map<String, Object> row = Store.find("feedback", "content", "希望能按出版社筛选");
        // The feedback row stores the contact number next to the content.
        assertEquals("13800000000", row.get("contact"));
    }

    @Test
    public void job36_checkVersionAndStartDownload() {
        SettingActivity setting = start(SettingActivity.class);
        click(setting, R.id.setting_version_info);
        AboutUsActivity about = follow(setting, AboutUsActivity.class);
        assertEquals("版本信息", ((TextView) about.findViewById(R.id.top_title)).getText().toString());
        // the check runs on an AsyncTask over HttpURLConnection, which settle() does not watch
        for (int i = 0; i < 30 && about.findViewById(R.id.v_new_version).getVisibility() != View.VISIBLE; i++) {
            settle();
        }
        assertEquals(View.VISIBLE, about.findViewById(R.id.v_new_version).getVisibility());
        click(about, R.id.lay_update);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog shows the version the server offers.
        assertEquals("1.1.0", ((TextView) dialog.findViewById(R.id.tv_version)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.cb_cancel).getVisibility());
        click(dialog.findViewById(R.id.bt_update));
        assertEquals("开始下载", toast());
        // Robolectric records started services without running them; the intent carries the
        // download url.
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(UpdateService.class.getName(), download.getComponent().getClassName());
        assertEquals("https://api.app-updates.example/download/shutong-1.1.0.apk", download.getStringExtra("url"));

        // Android runs the service the dialog asked for, on a device whose storage is mounted
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // create and startCommand run the service as Android would on a start request.
        Robolectric.buildService(UpdateService.class, download).create().startCommand(0, 1);
        // Waits up to 100 settle rounds for the download to report completion.
        for (int i = 0; i < 100 && !"最新版本已经下载完成".equals(toast()); i++) {
            settle();
        }
        assertEquals("最新版本已经下载完成", toast());
        assertFalse(dialog.isShowing());
        // The finished download opens the installer, with an APK MIME type and a non-empty local
        // file.
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(new File(install.getData().getPath()).length() > 0);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void job36_downloadThatCannotConnectEndsInAnError() {
        // Points the offered version at a host that cannot be reached; finally puts the old url
        // back so other tests see it.
        Map<String, Object> version = (Map<String, Object>) Store.db().get("version");
        Object url = version.get("url");
        version.put("url", "https://downloads.unreachable.example/shutong-1.1.0.apk"); // a host this network can't reach
        try {
            AboutUsActivity about = start(AboutUsActivity.class);
            for (int i = 0; i < 30 && about.findViewById(R.id.v_new_version).getVisibility() != View.VISIBLE; i++) {
                settle();
            }
            click(about, R.id.lay_update);
            Dialog dialog = ShadowDialog.getLatestDialog();
            click(dialog.findViewById(R.id.bt_update));
            Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
            Robolectric.buildService(UpdateService.class, download).create().startCommand(0, 1);
            for (int i = 0; i < 100 && !"下载发生错误".equals(toast()); i++) {
                settle();
            }
            assertEquals("下载发生错误", toast());
            assertFalse("the progress dialog closes", dialog.isShowing());
        } finally {
            version.put("url", url);
        }
    }

    /**
     * Returns the text of a TextView found by id in the activity.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** M with the 我的 tab open for a signed-in user (signed in after M's one-time forced logout). */
    private MainActivity mineTab(String openid, String nickname) {
        // Signs in after start and clears started activities, so a caller's follow or started sees
        // only what it opens next.
        MainActivity main = start(MainActivity.class);
        signIn(openid, nickname);
        click(main, R.id.bottom_self);
        shadowOf(main).clearNextStartedActivities();
        return main;
    }

    /** What the WeChat app sends WXEntryActivity after the user grants the sign-in. */
    private static Intent weChatAnswers(String code) {
        // Builds a granted SendAuth answer carrying the code and the sign-in state, addressed to
        // the app id that WXEntryActivity uses.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = code;
        resp.state = "sharebook_wx_login";
        return weChatAnswer(resp, "YOUR_WX_APP_ID");
    }
}
