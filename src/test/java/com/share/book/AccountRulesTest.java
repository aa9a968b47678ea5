/*
 * Checks account-wide rules kept outside any one screen: how the stored user changes on edit and
 * sign-out, the query string and parameter map attached to every request, and when the update
 * dialog shows. Each test starts signed out with the update-ignore prefs cleared, and the version
 * record the server serves is copied before the test and written back after it, so tests may
 * change it freely. startMain starts M and polls until its update check shows a dialog or the
 * polling runs out.
 */
package com.share.book;

import android.app.Dialog;
import android.os.Build;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.share.book.activity.AboutUsActivity;
import com.share.book.activity.MainActivity;
import com.share.book.activity.ShareApplication;
import com.share.book.api.ApiUrls;
import com.share.book.model.BookInfo;
import com.share.book.utils.SharedPrefs;
import com.share.book.view.UpdateDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

import apiserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules under section H: the signed-in user's prefs, the common query and params every request carries, and
 * when the update dialog shows.
 */
public class AccountRulesTest extends AppTest {

    /**
     * Copy of the served version record, taken before each test and written back after it.
     */
    private final Map<String, Object> servedVersion = new HashMap<String, Object>();

    @Before
    public void freshState() {
        // logout is called only when a user is signed in, so every test starts signed out.
        if (ShareApplication.currentUser != null) {
            ShareApplication.instance.logout();
        }
        // Clearing both ignore keys makes the update dialog offerable again in every test.
        SharedPrefs.remove("is_ignore");
        SharedPrefs.remove("ignore_version_code");
        servedVersion.putAll(version());
    }

    @After
    public void restore() {
        // Puts the copied values back, undoing changes such as the app_code set by the update
        // tests.
        version().putAll(servedVersion);
        // Location fields are static on the application, so one test's values would otherwise leak
        // into the common query of the next.
        ShareApplication.latitude = 0;
        ShareApplication.longitude = 0;
        ShareApplication.address = null;
    }

    /** An edit changes only the name, gender and avatar of the stored user; sign-out forgets the user and the cart. */
    @Test
    public void userPrefsUpdateAndLogout() {
        ShareApplication app = ShareApplication.instance;
        // The stored user is a BookInfo: bookId holds the user id, intro the access key, bookName
        // the nickname, authorName the avatar, genre the chat id and coverUrl the gender.
        BookInfo user = new BookInfo();
        user.setBookId("7");
        user.setIntro("ak7");
        user.setBookName("林晓");
        user.setAuthorName("https://img.bookshare.example/head/7.png");
        user.setGenre("sb7");
        user.setCoverUrl("0");
        app.saveUser(user);

        // The arguments map to bookName, coverUrl and authorName; genre must stay "sb7", showing
        // the other fields survive the edit.
        app.updateUser("晓晓", "1", "https://img.bookshare.example/u/new");
        BookInfo loaded = app.loadUserFromPrefs();
        assertEquals("晓晓", loaded.getBookName());
        assertEquals("1", loaded.getCoverUrl());
        assertEquals("https://img.bookshare.example/u/new", loaded.getAuthorName());
        assertEquals("sb7", loaded.getGenre());

        // A non-zero cart count is set so the test can see logout reset it to the default 0.
        SharedPrefs.putInt("shoppingmall_num", 3);
        app.logout();
        assertNull(ShareApplication.currentUser);
        assertNull(app.loadUserFromPrefs());
        assertEquals(0, SharedPrefs.getInt("shoppingmall_num", 0));
        // With no user signed in, updateUser must not create one.
        app.updateUser("无人", "0", "");
        assertNull(ShareApplication.currentUser);
    }

    @Test
    public void commonQueryAndParams() {
        // The fixed tail comes from the build: platform 1, the device SDK level, app version 1.0
        // and code 1, channel local.
        String tail = "&platform=1&system_version=" + Build.VERSION.SDK_INT + "&app_version=1.0&app_version_code=1&app_channel=local";
        assertEquals(tail, ApiUrls.commonQuery());
        Map<String, String> params = ApiUrls.commonParams();
        // Signed out with no location, only the five fixed keys are present.
        assertEquals(5, params.size());
        assertEquals("1", params.get("platform"));
        assertEquals("local", params.get("app_channel"));

        BookInfo user = new BookInfo();
        user.setBookId("7");
        user.setIntro("ak7");
        // Signed in with a location, the user and location pairs come before the fixed tail:
        // longtitude, latitude, address, then Luid and accesskey.
        ShareApplication.currentUser = user;
        ShareApplication.latitude = 31.23;
        ShareApplication.longitude = 121.47;
        ShareApplication.address = "上海 黄浦区";
        // latitude travels as "longtitude" and longitude as "latitude", as the server reads them
        assertEquals("&longtitude=31.23&latitude=121.47&address=上海 黄浦区&Luid=7&accesskey=ak7" + tail,
                ApiUrls.commonQuery());
        params = ApiUrls.commonParams();
        assertEquals("31.23", params.get("longtitude"));
        assertEquals("121.47", params.get("latitude"));
        assertEquals("上海 黄浦区", params.get("address"));
        assertEquals("7", params.get("Luid"));
        assertEquals("ak7", params.get("accesskey"));

        // Double.MIN_VALUE in both fields makes the location travel as the text "null", in the
        // query and in the map alike.
        ShareApplication.latitude = Double.MIN_VALUE;
        ShareApplication.longitude = Double.MIN_VALUE;
        assertTrue(ApiUrls.commonQuery().startsWith("&longtitude=null&latitude=null&"));
        assertEquals("null", ApiUrls.commonParams().get("longtitude"));
        // currentUser is static, so it is cleared before the next test.
        ShareApplication.currentUser = null;
    }

    @Test
    public void updateDialogOnStartWhenNewerAndOfferedUnlessIgnored() {
        // the served app_code 2 is newer than the installed 1, but nothing asks for the dialog
        assertFalse(startMain() instanceof UpdateDialog);

        // With need_update set, the dialog shows and offers the ignore checkbox; ticking it and
        // closing stores the served app_code, 2, as ignored.
        version().put("need_update", true);
        Dialog dialog = startMain();
        assertTrue(dialog instanceof UpdateDialog);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.cb_cancel).getVisibility());
        ((CheckBox) dialog.findViewById(R.id.cb_cancel)).setChecked(true);
        click(dialog.findViewById(R.id.bt_close));
        assertEquals(2, SharedPrefs.getInt("ignore_version_code"));
        assertFalse("an ignored version is not offered again", startMain() instanceof UpdateDialog);

        // An app_code of 3 is above the ignored 2, so the dialog returns.
        version().put("app_code", 3);
        assertTrue("a newer one is", startMain() instanceof UpdateDialog);

        // Served app_code 1 equals the installed code, so neither the start dialog nor the About
        // screen's new-version mark appears.
        version().put("app_code", 1);
        assertFalse("the installed version is not offered", startMain() instanceof UpdateDialog);
        AboutUsActivity about = start(AboutUsActivity.class);
        // Polls up to 30 settles until the About screen hides its new-version mark, since its
        // version check is not tracked by settle().
        for (int i = 0; i < 30 && about.findViewById(R.id.v_new_version).getVisibility() != View.GONE; i++) {
            settle();
        }
        click(about, R.id.lay_update);
        assertEquals("当前已经是最新版本", toast());
    }

    @Test
    public void forcedUpdateClosingQuitsTheApp() {
        // A forced update hides the ignore box and turns the close button into 退出, which finishes
        // M.
        version().put("force_update", true);
        Dialog dialog = startMain();
        assertEquals(View.GONE, dialog.findViewById(R.id.cb_cancel).getVisibility());
        TextView close = (TextView) dialog.findViewById(R.id.bt_close);
        assertEquals("退出", close.getText().toString());
        click(close);
        assertTrue(MainActivity.instance.isFinishing());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> version() {
        // The map is the live record the server answers from, so puts here change what the next
        // update check receives.
        return (Map<String, Object>) Store.db().get("version");
    }

    /** Starts M as the launcher path does and returns the dialog its update check shows, if any. */
    private Dialog startMain() {
        // The newest dialog before the start is kept so that an older dialog is not mistaken for
        // this start's result.
        Dialog before = ShadowDialog.getLatestDialog();
        start(MainActivity.class);
        // the check runs on an AsyncTask over HttpURLConnection, which settle() does not watch
        for (int i = 0; i < 30 && ShadowDialog.getLatestDialog() == before; i++) {
            settle();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when no new dialog appeared within the 30 settles or the new one is no
        // longer showing.
        return dialog == before || !dialog.isShowing() ? null : dialog;
    }
}
