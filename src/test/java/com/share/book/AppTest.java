/*
 * Base for every screen test: it runs under Robolectric at a fixed screen size and starts the
 * local API server before each test. Screens are started through controllers kept per activity,
 * then driven with click, follow and returnTo, each of which settles the main looper and the
 * OkHttp calls the screen made. View helpers search the view tree for visible texts or rows, and
 * the flow helpers (signIn, shelve, topUp, borrow, confirmOrder) replay whole user journeys
 * through the real screens, so a test can reach a state the way a user would. The WeChat helpers
 * fake an installed WeChat app and its answers so the opensdk accepts them.
 */
package com.share.book;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.share.book.activity.BookDetail;
import com.share.book.activity.BorrowListActivity;
import com.share.book.activity.BorrowResultActivity;
import com.share.book.activity.LoginActivity;
import com.share.book.activity.MyOrderActivity;
import com.share.book.activity.RechargeActivity;
import com.share.book.activity.ScanResultActivity;
import com.share.book.activity.ShareApplication;
import com.share.book.activity.ShoppingMallActivity;
import com.share.book.activity.SimpleZBarScanActivity;
import com.share.book.adapter.TabPagerAdapter;
import com.share.book.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.zhy.http.okhttp.OkHttpUtils;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import apiserver.ApiServer;
import apiserver.Store;
import okhttp3.Dispatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app's screens under Robolectric against the API stand-in: start a screen with the intent its caller
 * builds, tap its views, let the looper and the stand-in answer, read what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTest {

    @Before
    public void startServer() {
        ApiServer.start();
    }

    /**
     * Keeps each started activity's controller so returnTo can drive its lifecycle later;
     * activities not started through start() have no entry.
     */
    private final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    /** Starts a screen with the intent its caller builds and lets its first requests answer. */
    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() runs create, start, resume and makes the window visible before the first
        // requests are settled.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.put(controller.get(), controller);
        settle();
        return controller.get();
    }

    /** Back (with Back, or as the screen above finishes) to a screen left open: it pauses, stops and resumes. */
    protected void returnTo(Activity activity) {
        // Only an activity opened with start() can be passed here; it is paused, stopped and
        // resumed as if the screen above had closed.
        controllers.get(activity).pause().stop().resume();
        settle();
    }

    /** Fails unless the view shows inside the window, with a size. */
    protected static void assertOnScreen(View view) {
        // Passes only when the view is shown, has a non-zero size, and its window rectangle lies
        // wholly inside the root view, e.g. a 20x20 view at 350,10 in a 360-wide root fails
        // because 370 exceeds 360.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        View window = view.getRootView();
        assertTrue(view + " at " + at[0] + "," + at[1] + " " + view.getWidth() + "x" + view.getHeight(),
                view.isShown() && view.getWidth() > 0 && view.getHeight() > 0 && at[0] >= 0 && at[1] >= 0
                        && at[0] + view.getWidth() <= window.getWidth() && at[1] + view.getHeight() <= window.getHeight());
    }

    protected <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent());
    }

    /** Runs the main looper until no request of the app is in flight and nothing is left to run. */
    protected static void settle() {
        // Waits at most 15 seconds and stops after three quiet rounds in a row, each about 20 ms
        // apart, so one idle moment between chained requests does not end it early.
        long end = System.currentTimeMillis() + 15000;
        int quiet = 0;
        while (System.currentTimeMillis() < end && quiet < 3) {
            shadowOf(Looper.getMainLooper()).idle();
            Dispatcher dispatcher = OkHttpUtils.getInstance().getOkHttpClient().dispatcher();
            // Only calls on the OkHttpUtils client count; work on other threads or HTTP clients is
            // not waited for.
            quiet = dispatcher.runningCallsCount() + dispatcher.queuedCallsCount() == 0 ? quiet + 1 : 0;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the screen's clock run on (delayed posts), then settles. */
    protected static void advance(long ms) {
        // idleFor moves the looper clock forward, running posts delayed by up to ms milliseconds,
        // which idle() alone would leave waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        settle();
    }

    protected static void click(Activity activity, int id) {
        click(activity.findViewById(id));
    }

    protected static void click(View view) {
        // A missing view fails here with a message instead of a NullPointerException.
        assertNotNull("no such view", view);
        view.performClick();
        settle();
    }

    /** The screen the activity started last, as the intent it built; fails when it started none. */
    protected static Intent started(Activity activity) {
        // Each call takes the next intent off the activity's queue, so calling it twice returns
        // different intents.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(activity.getClass().getSimpleName() + " started no screen", intent);
        return intent;
    }

    /** Opens the screen that the activity started, as Android would, and checks its class. */
    protected <T extends Activity> T follow(Activity from, Class<T> type) {
        // The intent must name a component; its class is compared before the screen is started
        // with that same intent.
        Intent intent = started(from);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(type, intent);
    }

    /** The texts of the visible views under the root, in order. */
    protected static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    protected static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    private static void collect(View view, List<String> out) {
        // An invisible or gone view is skipped along with all its children, so hidden texts never
        // appear in the list.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out, so the list holds only what a user could read.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The first visible view under the root whose text is the given one. */
    protected static View withText(View root, String text) {
        // Depth-first in child order, returning the first match; a match must be the whole text,
        // not part of it.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static View withText(Activity activity, String text) {
        return withText(activity.getWindow().getDecorView(), text);
    }

    /** The button of the view's list row that shows the given text (an owner, a title). */
    protected static View rowButton(View list, String text, int id) {
        // Climbs from the matching text up the parents until an ancestor contains the id, then
        // returns the first view with that id inside it.
        View row = withText(list, text);
        assertNotNull("no row of " + text, row);
        while (row.findViewById(id) == null) {
            row = (View) row.getParent();
        }
        return row.findViewById(id);
    }

    /** The WeChat app on the device, as the opensdk recognises it: Tencent's certificate, its SDK level, its pay entry. */
    protected static void installWeChat() {
        // The package's signature is built from WECHAT_CERT, and its metadata holds the SDK level
        // and pay entry class the opensdk reads.
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.signatures = new Signature[]{new Signature(WECHAT_CERT)};
        wechat.applicationInfo = new ApplicationInfo();
        wechat.applicationInfo.packageName = "com.tencent.mm";
        wechat.applicationInfo.metaData = new Bundle();
        wechat.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", Build.PAY_SUPPORTED_SDK_INT);
        wechat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.PayEntry");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
    }

    /** What WeChat sends the app's entry screen: its answer to a request of the app id. */
    protected static Intent weChatAnswer(BaseResp resp, String appId) {
        Bundle extras = new Bundle();
        // The response writes its own fields into the bundle, which become the intent's extras.
        resp.toBundle(extras);
        String content = "weixin://sendresp?appid=" + appId;
        // The content, SDK level and package here are the same values passed to the checksum call,
        // so they must be changed together.
        return new Intent().putExtras(extras)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_sdkVersion", Build.SDK_INT)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, Build.SDK_INT, "com.tencent.mm"));
    }

    /** The owner signs in and puts the book on their shelf by scanning its ISBN (job 19); returns the owner's id. */
    protected String shelve(String owner, String isbn) {
        // The owner string is both openid and nickname; the camera permission and the
        // scanner.codes property let the scan screen read the ISBN.
        String id = signIn(owner, owner);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        System.setProperty("scanner.codes", isbn);
        SimpleZBarScanActivity scan = start(SimpleZBarScanActivity.class);
        // The scan result and the ScanResult screen's follow-up both come from delayed posts,
        // hence the advance calls.
        advance(1000);
        click(scan, R.id.put_into_shelf);
        ScanResultActivity result = follow(scan, ScanResultActivity.class);
        advance(1000);
        shadowOf(result).clearNextStartedActivities(); // the share sheet it offers
        return id;
    }

    /** A paid top-up through 充值 and WeChat Pay (job 11): the charge goes through, WeChat answers the app. */
    protected void topUp(String me, int chip) {
        // chip is the view id of the amount to top up; the trade that the pay tap created is
        // marked paid on the server before WeChat's errCode 0 answer arrives.
        installWeChat();
        RechargeActivity recharge = start(RechargeActivity.class);
        click(recharge, chip);
        click(recharge, R.id.action_pay);
        assertTrue(ApiServer.markTradePaid((String) lastTrade(me).get("trade_id")));
        start(WXPayEntryActivity.class, weChatAnswer(paid(), "YOUR_WECHAT_APP_ID"));
    }

    protected static PayResp paid() {
        PayResp resp = new PayResp();
        resp.errCode = 0;
        return resp;
    }

    /** Borrows the owner's copy of the book as jobs 8-10 do (借阅, 借阅车, 马上借阅, pay); returns the order's id. */
    protected String borrow(String bookId, String owner) {
        BookDetail detail = start(BookDetail.class, new Intent().putExtra("bookId", bookId));
        // Taps the borrow button in the owner's row of the storage list, then goes through cart,
        // confirmation and pay.
        click(rowButton(detail.findViewById(R.id.storage_list), owner, R.id.borrow));
        click(detail, R.id.layout_shopping);
        ShoppingMallActivity cart = follow(detail, ShoppingMallActivity.class);
        click(cart, R.id.action_borrow);
        BorrowListActivity confirm = follow(cart, BorrowListActivity.class);
        click(confirm, R.id.action_pay);
        BorrowResultActivity result = follow(confirm, BorrowResultActivity.class);
        advance(1000);
        shadowOf(result).clearNextStartedActivities(); // the share sheet it offers
        List<Map<String, Object>> all = Store.table("orders");
        // The order is taken to be the last row of the orders table, so nothing else may add
        // orders during the flow.
        return String.valueOf(all.get(all.size() - 1).get("order_id"));
    }

    /** Confirms the only order of the tab with its order_confirm button. */
    protected void confirmOrder(int borrowType, int tab, String dialog) {
        // The tab must hold exactly one order, since the first order_confirm button found in the
        // page is tapped.
        MyOrderActivity orders = start(MyOrderActivity.class, orders(borrowType, tab));
        click(page(orders, tab).findViewById(R.id.order_confirm));
        commit(dialog);
    }

    protected static Intent orders(int borrowType, int tab) {
        return new Intent().putExtra("borrow_type", borrowType).putExtra("current_tab", tab);
    }

    /** The view of one tab of MyOrderActivity. */
    protected static View page(MyOrderActivity activity, int tab) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        // Selecting the tab and settling lets its fragment build its view before getView() is
        // read.
        pager.setCurrentItem(tab);
        settle();
        return ((TabPagerAdapter) pager.getAdapter()).getItem(tab).getView();
    }

    /** Taps the commit button of the ConfirmDialog showing this text. */
    protected static void commit(String mainText) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // Fails if the newest dialog shows a different tip text, so a wrong dialog is never
        // committed.
        assertEquals(mainText, ((TextView) dialog.findViewById(R.id.txt_tip)).getText().toString());
        click(dialog.findViewById(R.id.bt_commit));
    }

    protected static Map<String, Object> lastTrade(String uid) {
        // Keeps the last matching trade in table order, or null when the user has none; uids are
        // compared as strings.
        Map<String, Object> last = null;
        for (Map<String, Object> t : Store.table("trades")) {
            if (uid.equals(String.valueOf(t.get("uid")))) {
                last = t;
            }
        }
        return last;
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Signs in through the app's own login screen with the QQ identity the stand-in reports; seed users sign in
     * as qq-openid-1001 (林晓, id 1) and qq-openid-1002 (陈书, id 2), another openid makes a new user.
     */
    protected String signIn(String openid, String nickname) {
        // The QQ login on the login screen reads the identity from these system properties; the
        // user's id is returned from getBookId().
        System.setProperty("qq.openid", openid);
        System.setProperty("qq.nickname", nickname);
        LoginActivity login = start(LoginActivity.class);
        click(login, R.id.action_login_qq);
        assertNotNull("not signed in", ShareApplication.currentUser);
        return ShareApplication.currentUser.getBookId();
    }

    /**
     * Hex-encoded certificate bytes passed to Signature in installWeChat; the opensdk checks
     * WeChat's signature against it.
     */
    private static final String WECHAT_CERT = "308202eb30820254a00302010202044d36f7a4300d06092a864886f70d01010505003081b9310b"
            + "300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e3135"
            + "3033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d6974"
            + "6564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f70"
            + "6d656e742043656e7465723110300e0603550403130754656e63656e74301e170d3131303131393134333933325a170d343130"
            + "3131313134333933325a3081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f06"
            + "0355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a6865"
            + "6e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f752052657365"
            + "6172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e7430819f300d06"
            + "092a864886f70d010101050003818d0030818902818100c05f34b231b083fb1323670bfbe7bdab40c0c0a6efc87ef2072a1ff0"
            + "d60cc67c8edb0d0847f210bea6cbfaa241be70c86daf56be08b723c859e52428a064555d80db448cdcacc1aea2501eba06f8ba"
            + "d12a4fa49d85cacd7abeb68945a5cb5e061629b52e3254c373550ee4e40cb7c8ae6f7a8151ccd8df582d446f39ae0c5e930203"
            + "010001300d06092a864886f70d0101050500038181009c8d9d7f2f908c42081b4c764c377109a8b2c70582422125ce545842d5"
            + "f520aea69550b6bd8bfd94e987b75a3077eb04ad341f481aac266e89d3864456e69fba13df018acdc168b9a19dfd7ad9d9cc6f"
            + "6ace57c746515f71234df3a053e33ba93ece5cd0fc15f3e389a3f365588a9fcb439e069d3629cd7732a13fff7b891499";
}
