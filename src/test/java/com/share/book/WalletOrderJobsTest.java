package com.share.book;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.share.book.activity.FreezeFeeListActivity;
import com.share.book.activity.MyDepositActivity;
import com.share.book.activity.MyOrderActivity;
import com.share.book.activity.OrderDetailActivity;
import com.share.book.activity.PaySuccessActivity;
import com.share.book.activity.PersonActivity;
import com.share.book.activity.RechargeActivity;
import com.share.book.activity.ShareApplication;
import com.share.book.activity.TradeDetailActivity;
import com.share.book.activity.WithDrawActivity;
import com.share.book.adapter.TabPagerAdapter;
import com.share.book.easechat.ChatActivity;
import com.share.book.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import apiserver.ApiServer;
import apiserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 11-18 (wallet and orders) and the order and deposit rules as the app shows them. */
public class WalletOrderJobsTest extends AppTest {

    private static final String HUOZHE = "9787506365437"; // 活着, 20.00
    private static final String SANTI = "9787536692930"; // 三体, 23.00

    @Test
    public void job11_topUpWithWeChatPay() {
        String me = signIn("g3-openid-11", "充值者");
        MyDepositActivity deposit = start(MyDepositActivity.class);
        assertTrue(texts(deposit).contains("0.00 元"));
        click(deposit, R.id.recharge);
        RechargeActivity recharge = follow(deposit, RechargeActivity.class);
        click(recharge, R.id.pay100);
        click(recharge, R.id.action_pay);
        assertEquals(recharge.getString(R.string.no_install_wx), toast());

        installWeChat();
        click(recharge, R.id.action_pay);
        Map<String, Object> trade = lastTrade(me);
        assertEquals(100.0, (Double) trade.get("fee"), 0);
        assertTrue(ApiServer.markTradePaid((String) trade.get("trade_id")));
        weChatPaid();
        PaySuccessActivity success = follow(recharge, PaySuccessActivity.class);
        assertTrue(recharge.isFinishing());
        click(success, R.id.action_done);
        assertTrue(success.isFinishing());
        deposit = start(MyDepositActivity.class);
        assertTrue(texts(deposit).contains("100.00 元"));
    }

    @Test
    public void job12_balanceTradesAndFrozenDeposits() {
        String me = signIn("g3-openid-12", "看账者");
        String orderId = order(me, newUser("g3-owner-12"), SANTI);
        MyDepositActivity deposit = start(MyDepositActivity.class);
        List<String> shown = texts(deposit);
        assertTrue(shown.toString(), shown.contains("77.00 元") && shown.contains("-23.00") && shown.contains("+100.00"));
        click(deposit, R.id.card_view);
        TradeDetailActivity detail = follow(deposit, TradeDetailActivity.class);
        assertTrue(texts(detail).containsAll(Arrays.asList("-23.00", "押金", "已冻结", "三体")));

        FreezeFeeListActivity freeze = start(FreezeFeeListActivity.class);
        assertTrue(texts(freeze).containsAll(Arrays.asList(orderId, "暂扣押金：23.00")));
        click(freeze, R.id.card_view);
        assertEquals(orderId, started(freeze).getStringExtra("order_id"));

        network(false);
        deposit = start(MyDepositActivity.class);
        assertEquals(deposit.getString(R.string.no_network), toast());
        assertTrue(deposit.isFinishing());
    }

    @Test
    public void job13_withdrawToBankCard() {
        String me = signIn("g3-openid-13", "提现者");
        pay(me, 150);
        MyDepositActivity deposit = start(MyDepositActivity.class);
        click(deposit, R.id.withdraw);
        WithDrawActivity withdraw = follow(deposit, WithDrawActivity.class);
        type(withdraw, R.id.withdraw_money, "50");
        click(withdraw, R.id.submit);
        assertEquals("提现金额最少100元哦！", toast());

        type(withdraw, R.id.withdraw_money, "120");
        type(withdraw, R.id.user_card_no, "6222020200112233445");
        click(withdraw, R.id.user_card_bank);
        PopupWindow banks = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        settle();
        click((View) withText(banks.getContentView(), "建设银行").getParent());
        assertFalse(banks.isShowing());
        type(withdraw, R.id.user_name, "提现者");
        type(withdraw, R.id.user_id, "310101199001011234");
        type(withdraw, R.id.user_phone, "13800000000");
        click(withdraw, R.id.submit);
        assertEquals("提交成功", toast());
        assertTrue(withdraw.isFinishing());
        Map<String, Object> row = Store.find("withdraws", "uid", me);
        assertEquals("建设银行", row.get("bank_name"));
        assertEquals(30.0, num(user(me).get("available")), 0.001);
    }

    @Test
    public void job14_trackBorrowAndLendOrders() {
        String me = signIn("g3-openid-14", "借书者");
        String owner = newUser("g3-owner-14");
        String orderId = order(me, owner, SANTI);
        MyOrderActivity borrowed = start(MyOrderActivity.class, orders(0, 0));
        assertTrue(texts(borrowed).contains("借入订单"));
        View page = page(borrowed, 0);
        assertTrue(texts(page).contains(orderId));
        click(page.findViewById(R.id.to_detail));
        Intent detail = started(borrowed);
        assertEquals(OrderDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(orderId, detail.getStringExtra("order_id"));

        signIn("g3-owner-14", "g3-owner-14");
        MyOrderActivity lent = start(MyOrderActivity.class, orders(1, 0));
        assertTrue(texts(lent).contains("借出订单"));
        assertTrue(texts(page(lent, 0)).contains(orderId));

        network(false);
        MyOrderActivity offline = start(MyOrderActivity.class, orders(1, 0));
        assertEquals(offline.getString(R.string.no_network), toast());
        assertTrue(offline.isFinishing());
    }

    @Test
    public void job15_cancelThenDeleteOrder() {
        String me = signIn("g3-openid-15", "取消者");
        String orderId = order(me, newUser("g3-owner-15"), HUOZHE);
        MyOrderActivity orders = start(MyOrderActivity.class, orders(0, 0));
        View page = page(orders, 0);
        assertTrue(texts(page).contains(orderId));

        network(false);
        click(page.findViewById(R.id.order_cancel));
        commit("真的要取消订单吗？");
        assertEquals(orders.getString(R.string.no_network), toast());
        assertEquals(1, Store.find("orders", "order_id", orderId).get("state"));
        network(true);

        click(page.findViewById(R.id.order_cancel));
        commit("真的要取消订单吗？");
        assertEquals(4, Store.find("orders", "order_id", orderId).get("state"));
        assertFalse(texts(page).contains(orderId));

        MyOrderActivity cancelled = start(MyOrderActivity.class, orders(0, 3));
        View cancelledPage = page(cancelled, 3);
        assertTrue(texts(cancelledPage).contains(orderId));
        click(cancelledPage.findViewById(R.id.order_delete));
        assertFalse(texts(cancelledPage).contains(orderId));
        assertTrue(((List<?>) Store.find("orders", "order_id", orderId).get("hidden")).contains(user(me).get("id")));

        String owner = newUser("g3-owner-15b");
        String returned = order(me, owner, SANTI);
        as(me, "Order", "confirmGetBook", "order_id", returned);
        as(owner, "Order", "confirmReturnBook", "order_id", returned);
        MyOrderActivity done = start(MyOrderActivity.class, orders(0, 2));
        View donePage = page(done, 2);
        assertTrue(texts(donePage).contains(returned));
        click(donePage.findViewById(R.id.order_delete));
        assertFalse(texts(donePage).contains(returned));
    }

    @Test
    public void job16_borrowerConfirmsPickUp() {
        String me = signIn("g3-openid-16", "取书者");
        String orderId = order(me, newUser("g3-owner-16"), HUOZHE);
        MyOrderActivity orders = start(MyOrderActivity.class, orders(0, 0));
        assertTrue(texts(page(orders, 0)).contains(orderId));
        click(page(orders, 0).findViewById(R.id.order_confirm));
        commit("真的取到书了吗？");
        assertEquals(2, Store.find("orders", "order_id", orderId).get("state"));
        assertFalse(texts(page(orders, 0)).contains(orderId));

        MyOrderActivity toReturn = start(MyOrderActivity.class, orders(0, 1));
        View page = page(toReturn, 1);
        assertTrue(texts(page).contains(orderId));
        assertEquals(View.GONE, page.findViewById(R.id.order_confirm).getVisibility());
    }

    @Test
    public void job17_lenderConfirmsReturn() {
        String borrower = newUser("g3-borrower-17");
        String owner = signIn("g3-openid-17", "出借者");
        String orderId = order(borrower, owner, HUOZHE);
        as(borrower, "Order", "confirmGetBook", "order_id", orderId);
        MyOrderActivity orders = start(MyOrderActivity.class, orders(1, 1));
        View page = page(orders, 1);
        assertTrue(texts(page).contains(orderId));
        click(page.findViewById(R.id.order_confirm));
        commit("真的已经取到还书了吗？");
        assertEquals(3, Store.find("orders", "order_id", orderId).get("state"));
        assertFalse(texts(page).contains(orderId));
        assertEquals(0.5, num(user(owner).get("available")), 0.001);

        MyOrderActivity done = start(MyOrderActivity.class, orders(1, 2));
        assertTrue(texts(page(done, 2)).contains(orderId));
    }

    @Test
    public void job18_orderDetailAndContact() {
        String me = signIn("g3-openid-18", "看单者");
        String owner = newUser("g3-owner-18");
        String orderId = order(me, owner, SANTI);
        OrderDetailActivity detail = start(OrderDetailActivity.class, new Intent().putExtra("order_id", orderId));
        List<String> shown = texts(detail);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList(orderId, "g3-owner-18", "三体", "共计1本",
                "押金（=总定价）:23.00元", "租金：0.50", "租期：0天")));
        click(detail, R.id.to_contact);
        Intent chat = started(detail);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(user(owner).get("hx_id"), chat.getStringExtra("userId"));
        assertEquals("g3-owner-18", chat.getStringExtra("userName"));
        click(detail, R.id.user_avata);
        Intent person = started(detail);
        assertEquals(PersonActivity.class.getName(), person.getComponent().getClassName());
        assertEquals(owner, person.getStringExtra("uid"));

        ((ShareApplication) RuntimeEnvironment.getApplication()).logout2();
        click(detail, R.id.to_contact);
        assertNull(shadowOf(detail).getNextStartedActivity());
        commit("您还没有登录哦~请先登录...");
        assertEquals("com.share.book.activity.LoginActivity", started(detail).getComponent().getClassName());
    }

    /** Paying freezes the deposit, cancelling refunds it, picking up and returning settle the rent. */
    @Test
    public void orderStatesMoveDeposits() {
        String me = signIn("g3-openid-rules", "押金者");
        String owner = newUser("g3-owner-rules");
        String first = order(me, owner, SANTI);
        assertEquals("77.00 元", balance());
        assertTrue(texts(start(FreezeFeeListActivity.class)).contains("暂扣押金：23.00"));

        as(me, "Order", "cancelOrder", "order_id", first);
        assertEquals("100.00 元", balance());
        assertFalse(texts(start(FreezeFeeListActivity.class)).contains(first));

        String second = order(me, owner, HUOZHE);
        assertEquals("180.00 元", balance());
        as(me, "Order", "confirmGetBook", "order_id", second);
        assertTrue(texts(start(FreezeFeeListActivity.class)).contains("暂扣押金：20.00"));
        as(owner, "Order", "confirmReturnBook", "order_id", second);
        assertEquals("199.50 元", balance());
        assertFalse(texts(start(FreezeFeeListActivity.class)).contains(second));
        assertEquals(0.5, num(user(owner).get("available")), 0.001);
    }

    // ---------------------------------------------------------------- helpers

    private String balance() {
        MyDepositActivity deposit = start(MyDepositActivity.class);
        return ((TextView) deposit.findViewById(R.id.my_deposit)).getText().toString();
    }

    private static Intent orders(int borrowType, int tab) {
        return new Intent().putExtra("borrow_type", borrowType).putExtra("current_tab", tab);
    }

    /** The view of one tab of MyOrderActivity. */
    private static View page(MyOrderActivity activity, int tab) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        pager.setCurrentItem(tab);
        settle();
        return ((TabPagerAdapter) pager.getAdapter()).getItem(tab).getView();
    }

    /** Taps the commit button of the ConfirmDialog showing this text. */
    private static void commit(String mainText) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals(mainText, ((TextView) dialog.findViewById(R.id.txt_tip)).getText().toString());
        click(dialog.findViewById(R.id.bt_commit));
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private NetworkInfo connected;

    private void network(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!on) {
            connected = cm.getActiveNetworkInfo();
        }
        shadowOf(cm).setActiveNetworkInfo(on ? connected : null);
    }

    /** The WeChat app on the device, as the opensdk recognises it (Tencent's signing certificate). */
    private static void installWeChat() {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.signatures = new Signature[]{new Signature(WECHAT_CERT)};
        wechat.applicationInfo = new ApplicationInfo();
        wechat.applicationInfo.packageName = "com.tencent.mm";
        wechat.applicationInfo.metaData = new Bundle();
        wechat.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", Build.PAY_SUPPORTED_SDK_INT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
    }

    /** WeChat's answer to a completed payment: it opens the app's WXPayEntryActivity with a PayResp. */
    private void weChatPaid() {
        PayResp resp = new PayResp();
        resp.errCode = 0;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        String content = "weixin://sendresp?appid=YOUR_WECHAT_APP_ID";
        Intent intent = new Intent().putExtras(bundle)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_sdkVersion", Build.SDK_INT)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, Build.SDK_INT, "com.tencent.mm"));
        start(WXPayEntryActivity.class, intent);
    }

    private static Map<String, Object> user(String id) {
        return Store.find("users", "id", id);
    }

    private static double num(Object value) {
        return ((Number) value).doubleValue();
    }

    private static Map<String, Object> lastTrade(String uid) {
        Map<String, Object> last = null;
        for (Map<String, Object> t : Store.table("trades")) {
            if (uid.equals(String.valueOf(t.get("uid")))) {
                last = t;
            }
        }
        return last;
    }

    /** A request to the API stand-in as this user's own phone would send it (the other party, or an earlier job). */
    private static JSONObject as(String uid, String c, String a, String... params) {
        Map<String, String> p = new HashMap<>();
        p.put("Luid", uid);
        p.put("accesskey", String.valueOf(user(uid).get("accesskey")));
        for (int i = 0; i < params.length; i += 2) {
            p.put(params[i], params[i + 1]);
        }
        JSONObject answer = Store.call(c, a, p);
        assertEquals(answer.toJSONString(), 0, (int) answer.getInteger("errorCode"));
        return answer;
    }

    /** Another person, signed in with QQ on their own phone. */
    private static String newUser(String openid) {
        Map<String, String> p = new HashMap<>();
        p.put("pf_type", "1");
        p.put("pf_id", openid);
        p.put("pf_username", openid);
        return Store.call("User", "pfLogin", p).getJSONObject("data").getJSONObject("user").getString("id");
    }

    /** A paid WeChat top-up (job 11 through the stand-in). */
    private static void pay(String uid, int fee) {
        String trade = as(uid, "WxPay", "charge", "fee", String.valueOf(fee)).getJSONObject("data").getString("own_trade_id");
        assertTrue(ApiServer.markTradePaid(trade));
    }

    /** Jobs 8-11 through the stand-in: the owner shelves the book, the borrower tops up 100, carts and orders it. */
    private static String order(String borrower, String owner, String isbn) {
        as(owner, "Book", "addToStorage", "isbns", isbn);
        pay(borrower, 100);
        as(borrower, "Cart", "addToCart", "uid", owner, "isbn", isbn);
        String item = null;
        for (Map<String, Object> i : Store.table("cart")) {
            if (borrower.equals(String.valueOf(i.get("uid")))) {
                item = String.valueOf(i.get("id"));
            }
        }
        JSONObject placed = as(borrower, "Order", "payAddOrder", "items", item + ",");
        return placed.getJSONObject("data").getJSONArray("list").getJSONObject(0).getJSONObject("order").getString("order_id");
    }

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
