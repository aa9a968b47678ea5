/*
 * Runs the wallet and order flows end to end: a WeChat Pay top-up round trip, balance, trades and
 * frozen deposits, withdrawal, and orders through cancel, pick-up, return and delete. Tests set up
 * state with inherited helpers (shelve a book for an owner, signIn, topUp, borrow, confirmOrder)
 * that go through the app's screens and the API server, then check screen texts and Store rows.
 * Calling signIn again in the middle of a test switches the user, so one test can act as borrower
 * and as lender in turn. The expected balances come from the prices beside the ISBN constants:
 * borrowing freezes the price as deposit, and the return gives it back less the rent.
 */
package com.share.book;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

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
import com.share.book.model.DownloadTask;
import com.share.book.view.LoadingDialog;
import com.share.book.wxapi.WXPayEntryActivity;
import com.zhy.http.okhttp.OkHttpUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import apiserver.ApiServer;
import apiserver.Store;
import okhttp3.Dispatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 11-18 (wallet and orders), each through the app's own screens as its users take them. */
public class WalletOrderJobsTest extends AppTest {

    /**
     * borrow takes the book id from these notes, not the ISBN; the prices drive the balance
     * arithmetic in the tests.
     */
    private static final String HUOZHE = "9787506365437"; // 活着 (book 1), 20.00
    private static final String SANTI = "9787536692930"; // 三体 (book 2), 23.00
    private static final String BAIYE = "9787544258609"; // 白夜行 (book 3), 39.50
    private static final String JIEYOU = "9787544270878"; // 解忧杂货店 (book 4), 39.50
    private static final String XIAOWANGZI = "9787020042494"; // 小王子 (book 5), 22.00
    private static final String BAINIAN = "9787544253994"; // 百年孤独 (book 6), 39.50
    private static final String WEICHENG = "9787020024759"; // 围城 (book 7), 19.00

    @Test
    public void job11_topUpWithWeChatPay() {
        String me = signIn("g3-openid-11", "充值者");
        MyDepositActivity deposit = start(MyDepositActivity.class);
        assertTrue(texts(deposit).contains("0.00 元"));
        click(deposit, R.id.recharge);
        RechargeActivity recharge = follow(deposit, RechargeActivity.class);
        click(recharge, R.id.pay100);
        click(recharge, R.id.action_pay);
        // Without WeChat installed the pay tap only shows a toast and starts nothing.
        assertEquals(recharge.getString(R.string.no_install_wx), toast());

        installWeChat();
        click(recharge, R.id.action_pay);
        Intent payInWeChat = started(recharge);
        assertEquals("com.tencent.mm", payInWeChat.getComponent().getPackageName());
        assertTrue(payInWeChat.getStringExtra("_wxapi_payreq_prepayid").startsWith("wx"));
        Map<String, Object> trade = lastTrade(me);
        // Choosing pay100 records a trade of 100.0 before any payment is made.
        assertEquals(100.0, (Double) trade.get("fee"), 0);
        // WeChat's part: the user pays, the charge goes through, WeChat answers the app
        assertTrue(ApiServer.markTradePaid((String) trade.get("trade_id")));
        // WXPayEntryActivity receives a successful answer the way WeChat would send it; it then
        // opens PaySuccessActivity and the recharge screen finishes.
        start(WXPayEntryActivity.class, weChatAnswer(paid(), "YOUR_WECHAT_APP_ID"));
        PaySuccessActivity success = follow(recharge, PaySuccessActivity.class);
        assertTrue(recharge.isFinishing());
        click(success, R.id.action_done);
        assertTrue(success.isFinishing());
        // Back on the deposit screen the balance moves from 0.00 to 100.00.
        returnTo(deposit);
        assertTrue(texts(deposit).contains("100.00 元"));
    }

    @Test
    public void job12_balanceTradesAndFrozenDeposits() {
        shelve("g3-owner-12", BAIYE);
        String me = signIn("g3-openid-12", "看账者");
        topUp(me, R.id.pay100);
        String orderId = borrow("3", "g3-owner-12");
        MyDepositActivity deposit = start(MyDepositActivity.class);
        List<String> shown = texts(deposit);
        // 100.00 topped up minus the 39.50 deposit for 白夜行 leaves 60.50; both trades appear,
        // signed.
        assertTrue(shown.toString(), shown.contains("60.50 元") && shown.contains("-39.50") && shown.contains("+100.00"));
        click(deposit, R.id.card_view);
        TradeDetailActivity detail = follow(deposit, TradeDetailActivity.class);
        assertTrue(texts(detail).containsAll(Arrays.asList("-39.50", "押金", "已冻结", "白夜行")));
        detail.onBackPressed();
        returnTo(deposit);
        assertTrue(texts(deposit).contains("60.50 元"));

        FreezeFeeListActivity freeze = start(FreezeFeeListActivity.class);
        assertTrue(texts(freeze).containsAll(Arrays.asList(orderId, "暂扣押金：39.50")));
        click(freeze, R.id.card_view);
        // A frozen deposit row opens its order, passing the order id on.
        assertEquals(orderId, started(freeze).getStringExtra("order_id"));

        // The network stays off for the rest of this test, so the fresh deposit screen toasts and
        // finishes.
        network(false);
        deposit = start(MyDepositActivity.class);
        assertEquals(deposit.getString(R.string.no_network), toast());
        assertTrue(deposit.isFinishing());
    }

    @Test
    public void job13_withdrawToBankCard() {
        String me = signIn("g3-openid-13", "提现者");
        topUp(me, R.id.pay200);
        MyDepositActivity deposit = start(MyDepositActivity.class);
        click(deposit, R.id.withdraw);
        WithDrawActivity withdraw = follow(deposit, WithDrawActivity.class);
        type(withdraw, R.id.withdraw_money, "50");
        click(withdraw, R.id.submit);
        // Amounts under 100 are refused first, and "." counts as no amount at all; the bank is
        // checked only after the amount passes.
        assertEquals("提现金额最少100元哦！", toast());
        type(withdraw, R.id.withdraw_money, ".");
        click(withdraw, R.id.submit);
        assertEquals("请输入提现金额", toast());

        type(withdraw, R.id.withdraw_money, "120");
        type(withdraw, R.id.user_card_no, "6222020200112233445");
        click(withdraw, R.id.submit);
        assertEquals("请选择开户行", toast());
        click(withdraw, R.id.user_card_bank);
        // The bank list is a PopupWindow found through the application shadow; settle lets it lay
        // out before one of its rows is clicked.
        PopupWindow banks = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        settle();
        click((View) withText(banks.getContentView(), "建设银行").getParent());
        assertFalse(banks.isShowing());
        type(withdraw, R.id.user_name, "提现者");
        type(withdraw, R.id.user_id, "310101199001011234");
        type(withdraw, R.id.user_phone, "13800000000");
        // Clicking without settling leaves the request unanswered, so the loading dialog can be
        // seen covering the form before settle runs the answer.
        withdraw.findViewById(R.id.submit).performClick();
        assertTrue("a spinner covers the form until the answer", ShadowDialog.getLatestDialog() instanceof LoadingDialog
                && ShadowDialog.getLatestDialog().isShowing());
        settle();
        assertEquals("提交成功", toast());
        assertTrue(withdraw.isFinishing());
        assertEquals("建设银行", Store.find("withdraws", "uid", me).get("bank_name"));
        returnTo(deposit);
        // 200.00 topped up minus the 120 withdrawn leaves 80.00.
        assertTrue(texts(deposit).contains("80.00 元"));
    }

    @Test
    public void job14_trackBorrowAndLendOrders() {
        shelve("g3-owner-14", XIAOWANGZI);
        String me = signIn("g3-openid-14", "借书者");
        topUp(me, R.id.pay100);
        String orderId = borrow("5", "g3-owner-14");
        MyOrderActivity borrowed = start(MyOrderActivity.class, orders(0, 0));
        assertTrue(texts(borrowed).contains("借入订单"));
        View page = page(borrowed, 0);
        assertTrue(texts(page).contains(orderId));
        click(page.findViewById(R.id.to_detail));
        Intent detail = started(borrowed);
        assertEquals(OrderDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(orderId, detail.getStringExtra("order_id"));

        // Signing in as the owner, with its openid reused as the name, shows the same order on the
        // lent side.
        signIn("g3-owner-14", "g3-owner-14");
        MyOrderActivity lent = start(MyOrderActivity.class, orders(1, 0));
        assertTrue(texts(lent).contains("借出订单"));
        assertTrue(texts(page(lent, 0)).contains(orderId));

        network(false);
        MyOrderActivity offline = start(MyOrderActivity.class, orders(1, 0));
        assertEquals(offline.getString(R.string.no_network), toast());
        assertTrue(offline.isFinishing());
    }

    /** Cancelling refunds the whole deposit; a cancelled or finished order can be deleted from its tab. */
    @Test
    public void job15_cancelThenDeleteOrder() {
        shelve("g3-owner-15", WEICHENG);
        shelve("g3-owner-15b", BAINIAN);
        String me = signIn("g3-openid-15", "取消者");
        topUp(me, R.id.pay100);
        String orderId = borrow("7", "g3-owner-15");
        assertEquals("81.00 元", balance());
        MyOrderActivity orders = start(MyOrderActivity.class, orders(0, 0));
        View page = page(orders, 0);
        assertTrue(texts(page).contains(orderId));

        network(false);
        // With the network off the cancel is refused by toast, and the order stays in state 1 in
        // Store.
        click(page.findViewById(R.id.order_cancel));
        commit("真的要取消订单吗？");
        assertEquals(orders.getString(R.string.no_network), toast());
        assertEquals(1, Store.find("orders", "order_id", orderId).get("state"));
        network(true);

        click(page.findViewById(R.id.order_cancel));
        commit("真的要取消订单吗？");
        assertFalse(texts(page).contains(orderId));
        // Cancelling returns the whole 19.00 deposit: 81.00 plus 19.00 is 100.00, and the order
        // leaves the frozen list.
        assertEquals("100.00 元", balance());
        assertFalse(texts(start(FreezeFeeListActivity.class)).contains(orderId));

        MyOrderActivity cancelled = start(MyOrderActivity.class, orders(0, 3));
        View cancelledPage = page(cancelled, 3);
        assertTrue(texts(cancelledPage).contains(orderId));
        click(cancelledPage.findViewById(R.id.order_delete));
        assertFalse(texts(cancelledPage).contains(orderId));
        // Deleting only hides the order from this user: the row stays in Store with the user's id
        // added to its hidden list.
        assertTrue(((List<?>) Store.find("orders", "order_id", orderId).get("hidden")).contains(Store.find("users", "id", me).get("id")));

        String returned = borrow("6", "g3-owner-15b");
        // This order is picked up by the borrower and its return is confirmed by the lender, so it
        // ends on tab 2 of the borrower's side, where it can be deleted.
        confirmOrder(0, 0, "真的取到书了吗？");
        signIn("g3-owner-15b", "g3-owner-15b");
        confirmOrder(1, 1, "真的已经取到还书了吗？");
        signIn("g3-openid-15", "取消者");
        MyOrderActivity done = start(MyOrderActivity.class, orders(0, 2));
        View donePage = page(done, 2);
        assertTrue(texts(donePage).contains(returned));
        click(donePage.findViewById(R.id.order_delete));
        assertFalse(texts(donePage).contains(returned));
    }

    /** A pull on 已取消 while its second page is still loading leaves the first page alone, once. */
    @Test
    public void job15_refreshWhileMoreCancelledOrdersLoad() throws InterruptedException {
        String owner = shelve("g3-owner-15c", HUOZHE);
        String me = signIn("g3-openid-15c", "多单者");
        topUp(me, R.id.pay100);
        Map<String, String> as = new HashMap<>();
        as.put("Luid", me);
        as.put("accesskey", String.valueOf(Store.find("users", "id", me).get("accesskey")));
        as.put("uid", owner);
        as.put("isbn", HUOZHE);
        // Each round adds to the cart, pays and cancels one order; 21 orders give pages of 10, 10
        // and 1, and the list first shows 10.
        for (int i = 0; i < 21; i++) { // three pages of cancelled orders, as the cart and 取消订单 make them
            Store.call("Cart", "addToCart", as);
            List<Map<String, Object>> cart = Store.table("cart");
            as.put("items", String.valueOf(cart.get(cart.size() - 1).get("id")));
            Store.call("Order", "payAddOrder", as);
            List<Map<String, Object>> all = Store.table("orders");
            as.put("order_id", String.valueOf(all.get(all.size() - 1).get("order_id")));
            Store.call("Order", "cancelOrder", as);
        }
        MyOrderActivity orders = start(MyOrderActivity.class, orders(0, 3));
        View page = page(orders, 3);
        RecyclerView list = (RecyclerView) page.findViewById(R.id.recyclerview_list);
        List<?> shown = ((com.chad.library.adapter.base.BaseQuickAdapter) list.getAdapter()).getData();
        assertEquals(10, shown.size());
        // the second page is asked for and answered; before its answer is handled, the user is back on top and pulls
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        // Runs main looper tasks one at a time until the loading dialog shows, so the page-2
        // request is sent but its answer is not yet handled.
        for (int i = 0; i < 1000 && !ShadowDialog.getLatestDialog().isShowing(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask(); // stops at the ask, before any answer is handled
        }
        assertTrue("page 2 is asked for", ShadowDialog.getLatestDialog().isShowing());
        Dispatcher http = OkHttpUtils.getInstance().getOkHttpClient().dispatcher();
        // Waits in real time for OkHttp to finish the call on its own threads; its answer can then
        // be handled only when the main looper next runs.
        for (int i = 0; i < 500 && http.runningCallsCount() + http.queuedCallsCount() > 0; i++) {
            Thread.sleep(10); // real time: the answer comes from another thread
        }
        list.scrollToPosition(0);
        ((SwipeRefreshLayout.OnRefreshListener) ((TabPagerAdapter) ((ViewPager) orders.findViewById(R.id.viewpager)).getAdapter()).getItem(3)).onRefresh();
        settle();
        shown = ((com.chad.library.adapter.base.BaseQuickAdapter) list.getAdapter()).getData();
        // The late page-2 answer must not be appended: the list still holds ten items, and the
        // first is the newest order in Store.
        assertEquals(10, shown.size());
        assertEquals(Store.table("orders").get(Store.table("orders").size() - 1).get("order_id"), ((DownloadTask) shown.get(0)).getName());
    }

    /** After the pick-up the deposit stays frozen until the book is back. */
    @Test
    public void job16_borrowerConfirmsPickUp() {
        shelve("g3-owner-16", HUOZHE);
        String me = signIn("g3-openid-16", "取书者");
        topUp(me, R.id.pay100);
        String orderId = borrow("1", "g3-owner-16");
        MyOrderActivity orders = start(MyOrderActivity.class, orders(0, 0));
        assertTrue(texts(page(orders, 0)).contains(orderId));
        click(page(orders, 0).findViewById(R.id.order_confirm));
        commit("真的取到书了吗？");
        assertFalse(texts(page(orders, 0)).contains(orderId));

        MyOrderActivity toReturn = start(MyOrderActivity.class, orders(0, 1));
        View page = page(toReturn, 1);
        assertTrue(texts(page).contains(orderId));
        // Once the book is picked up the borrower has nothing left to confirm, so the button is
        // gone on the to-return tab.
        assertEquals(View.GONE, page.findViewById(R.id.order_confirm).getVisibility());
        assertTrue(texts(start(FreezeFeeListActivity.class)).containsAll(Arrays.asList(orderId, "暂扣押金：20.00")));
        // The 20.00 deposit stays frozen: 100.00 minus 20.00 leaves 80.00 until the return.
        assertEquals("80.00 元", balance());
    }

    /** The return settles the order: the lender earns the rent, the borrower gets the rest of the deposit back. */
    @Test
    public void job17_lenderConfirmsReturn() {
        // The openid named g3-openid-17 here is the lender and owns 解忧杂货店.
        shelve("g3-openid-17", JIEYOU);
        String borrower = signIn("g3-borrower-17", "还书者");
        topUp(borrower, R.id.pay100);
        String orderId = borrow("4", "g3-openid-17");
        confirmOrder(0, 0, "真的取到书了吗？");

        signIn("g3-openid-17", "出借者");
        MyOrderActivity orders = start(MyOrderActivity.class, orders(1, 1));
        View page = page(orders, 1);
        assertTrue(texts(page).contains(orderId));
        click(page.findViewById(R.id.order_confirm));
        commit("真的已经取到还书了吗？");
        assertFalse(texts(page).contains(orderId));
        // The lender earns 1.00 in rent from the 39.50 deposit.
        assertEquals("1.00 元", balance());
        MyOrderActivity done = start(MyOrderActivity.class, orders(1, 2));
        assertTrue(texts(page(done, 2)).contains(orderId));

        signIn("g3-borrower-17", "还书者");
        // The borrower gets 38.50 back: 100.00 minus 39.50 plus 38.50 is 99.00, and nothing stays
        // frozen.
        assertEquals("99.00 元", balance());
        assertFalse(texts(start(FreezeFeeListActivity.class)).contains(orderId));
    }

    @Test
    public void job18_orderDetailAndContact() {
        String owner = shelve("g3-owner-18", SANTI);
        String me = signIn("g3-openid-18", "看单者");
        topUp(me, R.id.pay100);
        String orderId = borrow("2", "g3-owner-18");
        OrderDetailActivity detail = start(OrderDetailActivity.class, new Intent().putExtra("order_id", orderId));
        List<String> shown = texts(detail);
        // One copy of 三体 makes the deposit equal to its 23.00 price, shown beside the rent and the
        // rental period.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList(orderId, "g3-owner-18", "三体", "共计1本",
                "押金（=总定价）:23.00元", "租金：0.50", "租期：0天")));
        click(detail, R.id.to_contact);
        Intent chat = started(detail);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // Chat opens with the owner's hx_id from Store and the owner's name.
        assertEquals(Store.find("users", "id", owner).get("hx_id"), chat.getStringExtra("userId"));
        assertEquals("g3-owner-18", chat.getStringExtra("userName"));
        click(detail, R.id.user_avata);
        Intent person = started(detail);
        assertEquals(PersonActivity.class.getName(), person.getComponent().getClassName());
        assertEquals(owner, person.getStringExtra("uid"));

        ((ShareApplication) RuntimeEnvironment.getApplication()).logout();
        // Once signed out, the contact tap starts nothing and shows the login dialog; confirming
        // it opens LoginActivity.
        click(detail, R.id.to_contact);
        assertNull(shadowOf(detail).getNextStartedActivity());
        commit("您还没有登录哦~请先登录...");
        assertEquals("com.share.book.activity.LoginActivity", started(detail).getComponent().getClassName());
    }

    // ---------------------------------------------------------------- helpers

    private String balance() {
        // Opens a fresh deposit screen on each call, so the text shows the balance as it is now in
        // Store.
        MyDepositActivity deposit = start(MyDepositActivity.class);
        return ((TextView) deposit.findViewById(R.id.my_deposit)).getText().toString();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * The network that was active when network(false) ran, kept so that network(true) can put it
     * back; calling network(true) without a network(false) before it leaves the active network
     * null.
     */
    private NetworkInfo connected;

    private void network(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!on) {
            connected = cm.getActiveNetworkInfo();
        }
        shadowOf(cm).setActiveNetworkInfo(on ? connected : null);
    }

}
