/*
 * Robolectric tests drive the book screens end to end against the shared in-memory Store: each
 * test opens an activity, taps views by id or by an owner's row, follows the intent that was
 * started to the next screen, and then checks toasts, dialog text, visible texts and Store rows.
 * The helpers here find the newest confirm dialog, put a copy into the cart from the detail page,
 * and leave a book page and come back so that later taps run on a resumed activity. The @Before
 * hook clears the static signed-in user, so signIn must run before any step that needs an account.
 */
package com.share.book;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.share.book.activity.BookCommentSendActivity;
import com.share.book.activity.BookDetail;
import com.share.book.activity.BookFavListActivity;
import com.share.book.activity.BorrowListActivity;
import com.share.book.activity.BorrowResultActivity;
import com.share.book.activity.MyOrderActivity;
import com.share.book.activity.PersonActivity;
import com.share.book.activity.PreviewPictureActivity;
import com.share.book.activity.RechargeActivity;
import com.share.book.activity.ShareActivity;
import com.share.book.activity.ShareApplication;
import com.share.book.activity.ShoppingMallActivity;
import com.share.book.activity.StorageBookActivity;
import com.share.book.easechat.ChatActivity;
import com.share.book.model.Token;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import apiserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Section B of JOBS.md, a book: details, comments, favourites, finding an owner, the cart and borrowing.
 * Seed books: 2 三体 (owners 1, 2), 5 小王子 (owner 1), 1 活着 (owners 1, 3), 4 解忧杂货店, 6 百年孤独,
 * 7 围城, 8 平凡的世界 (owner 2). Each test uses its own books or a new user, as the store is shared.
 */
public class BookJobsTest extends AppTest {

    /** Each test starts signed out, as a fresh install would; the static user outlives one test's app. */
    @Before
    public void signedOut() {
        // Without this, a user signed in by an earlier test would still be current, and the
        // sign-in dialogs that job07 and job08 expect would never appear.
        ShareApplication.currentUser = null;
    }

    private BookDetail detail(String bookId) {
        // The book id travels as a String extra named bookId, so callers pass ids such as "2", not
        // numbers.
        return start(BookDetail.class, new Intent().putExtra("bookId", bookId));
    }

    /** The confirm dialog on screen (R.layout.dialog_public). */
    private static Dialog confirmDialog() {
        // The search runs from the newest shown dialog back to the oldest, so a later dialog wins
        // over an older one still on screen.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            // A dialog counts only if it is showing and has a txt_tip view, which skips any other
            // kind of dialog.
            if (shown.get(i).isShowing() && shown.get(i).findViewById(R.id.txt_tip) != null) {
                return shown.get(i);
            }
        }
        // Throwing AssertionError makes a missing dialog fail the test at this point rather than
        // as a NullPointerException later.
        throw new AssertionError("no confirm dialog");
    }

    private static String dialogText() {
        return ((TextView) confirmDialog().findViewById(R.id.txt_tip)).getText().toString();
    }

    private static void commitDialog() {
        // Taps the dialog's confirm button; confirmDialog fails first if no such dialog is up.
        click(confirmDialog().findViewById(R.id.bt_commit));
    }

    /** Puts the owner's copy of the book into the signed-in user's cart, with 借阅 on BookDetail. */
    private BookDetail addToCart(String bookId, String owner) {
        BookDetail detail = detail(bookId);
        // The borrow button is taken from the copy-list row that belongs to the given owner.
        click(rowButton(detail.findViewById(R.id.storage_list), owner, R.id.borrow));
        return detail;
    }

    /** From book A to another book B (the owner's page, a cover there), then Back to A, which is in front again. */
    private void visitAnotherBookAndReturn(BookDetail detail, String owner, String otherTitle) {
        // The owner's avatar in the copy list opens their person page, and follow starts that
        // intent as a real activity.
        click(rowButton(detail.findViewById(R.id.storage_list), owner, R.id.user_avata));
        PersonActivity person = follow(detail, PersonActivity.class);
        // The cover sits in the same item as the title text, so the lookup climbs from the title
        // to its parent and then finds item_cover.
        click(((View) withText(person, otherTitle).getParent()).findViewById(R.id.item_cover));
        BookDetail other = follow(person, BookDetail.class);
        assertTrue(texts(other).contains(otherTitle));
        // Both pages are finished before returnTo, so the detail page goes through pause and
        // resume before the test's next tap.
        other.finish();
        person.finish();
        returnTo(detail);
    }

    private static void offline() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the manager report no connection; nothing here restores it,
        // so tests call it only as their last step.
        shadowOf(manager).setActiveNetworkInfo(null);
    }

    @Test
    public void job05_bookDetailShowsBookCopiesTabsAndComments() {
        BookDetail detail = detail("2");
        assertOnScreen(detail.findViewById(R.id.top_title));
        assertOnScreen(detail.findViewById(R.id.cart_num));
        List<String> texts = texts(detail);
        // The copy list shows both owners of book 2 and one copy marked as already borrowed.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("三体", "作者: 刘慈欣", "出版社: 重庆出版社",
                "定价: 23.00", "租金: 0.50", "收藏", "林晓", "陈书", "已借", "评论")));
        ((ViewPager) detail.findViewById(R.id.viewpager)).setCurrentItem(2);
        settle();
        assertNotNull(withText(detail, "第一部就停不下来。"));

        click(detail, R.id.book_cover);
        Intent preview = started(detail);
        // The cover tap sends the cover as a serialized list of Token images, and the first token
        // holds the cover address.
        List<Token> images = (List<Token>) preview.getSerializableExtra("images");
        assertEquals("https://img.bookshare.example/cover/9787536692930.png", images.get(0).getToken());
        PreviewPictureActivity picture = start(PreviewPictureActivity.class, preview);
        picture.onBackPressed();
        // Back is pressed twice, and only the state after the second press is checked.
        picture.onBackPressed();
        assertTrue(picture.isFinishing());

        offline();
        // Offline, a newly opened detail page finishes itself at once and shows the network toast.
        assertTrue(detail("2").isFinishing());
        assertEquals("网络不可用，请检查网络设置", toast());
    }

    /** A book the server no longer has: its data never arrives, and taps that need it do nothing. */
    @Test
    public void job05_tapsBeforeTheBookLoadsDoNothing() {
        BookDetail detail = detail("404");
        // Book id 404 is not in the store, so the load fails and the book data never reaches the
        // page.
        assertEquals("该书不存在", toast());
        click(detail, R.id.top_share);
        click(detail, R.id.storage_all);
        click(detail, R.id.book_cover);
        // Share, all owners and cover each need the loaded book, so none of the three taps starts
        // an activity.
        assertNull(shadowOf(detail).getNextStartedActivity());
    }

    @Test
    public void job06_commentOnBook() {
        // A new account, so the comment written here is the only one this user has.
        signIn("qq-g2-job06", "评论者");
        BookDetail detail = detail("6");
        ((ViewPager) detail.findViewById(R.id.viewpager)).setCurrentItem(2);
        settle();
        click(withText(detail, "写评论"));
        // The write-comment tap uses startActivityForResult; its intent is kept so the result can
        // be delivered back to the same request.
        Intent send = shadowOf(detail).getNextStartedActivityForResult().intent;
        BookCommentSendActivity comment = start(BookCommentSendActivity.class, send);
        click(comment, R.id.top_commit);
        // An empty comment is refused with a toast, and the send screen stays open.
        assertEquals("既然来了，就写几句再离开吧...", toast());

        ((EditText) comment.findViewById(R.id.comment_content)).setText("魔幻又真实");
        // The counter shows length over 200; the text has 5 characters, which gives 5/200.
        assertNotNull(withText(comment, "5/200"));
        click(comment, R.id.top_commit);
        assertEquals("评论成功", toast());
        assertTrue(comment.isFinishing());
        assertEquals(1000, shadowOf(comment).getResultCode());
        // Delivering result code 1000 back to the detail page makes it reload the comments, and
        // the new one then shows.
        shadowOf(detail).receiveResult(send, 1000, null);
        settle();
        assertNotNull(withText(detail, "魔幻又真实"));
    }

    @Test
    public void job07_favouriteBookAndListFavourites() {
        BookDetail detail = detail("5");
        click(detail, R.id.book_fav);
        // Still signed out, so the favourite tap opens the sign-in dialog instead of saving
        // anything.
        assertEquals("您还没有登录哦~请先登录...", dialogText());

        String me = signIn("qq-g2-job07", "收藏者");
        // A new detail page is opened because the first one was created while signed out.
        detail = detail("5");
        click(detail, R.id.book_fav);
        assertEquals("收藏成功", toast());
        assertEquals("已收藏", ((TextView) detail.findViewById(R.id.book_fav)).getText().toString());

        // The favourites list is opened for this user through the uid extra.
        BookFavListActivity list = start(BookFavListActivity.class, new Intent().putExtra("uid", me));
        assertTrue(texts(list).toString(), texts(list).containsAll(Arrays.asList("我的收藏", "小王子")));

        // The page is left and resumed first, so the next tap must still know the book is a
        // favourite and remove it rather than add it again.
        visitAnotherBookAndReturn(detail, "林晓", "三体");
        click(detail, R.id.book_fav);
        assertEquals("取消收藏成功", toast());
        assertEquals("收藏", ((TextView) detail.findViewById(R.id.book_fav)).getText().toString());
        // Removing the favourite deletes this user's row in favs, so Store.find returns null.
        assertNull(Store.find("favs", "uid", me));
    }

    @Test
    public void job08_ownerCopyGoesToCart() {
        BookDetail detail = detail("1");
        click(detail, R.id.storage_all);
        StorageBookActivity storage = follow(detail, StorageBookActivity.class);
        assertTrue(texts(storage).toString(), texts(storage).containsAll(Arrays.asList("他们有这本书", "林晓", "王悦")));
        // Signed out, borrowing from the all-owners screen asks to sign in, just as on the detail
        // page.
        click(rowButton(storage.findViewById(R.id.storage_list), "王悦", R.id.borrow));
        assertEquals("您还没有登录哦~请先登录...", dialogText());

        String me = signIn("qq-g2-job08", "借书人");
        detail = detail("1");
        visitAnotherBookAndReturn(detail, "林晓", "三体");
        click(detail, R.id.storage_all);
        storage = follow(detail, StorageBookActivity.class);
        // The all-owners screen gets the same book id as the bookId extra.
        assertEquals("1", storage.getIntent().getStringExtra("bookId"));
        assertOnScreen(storage.findViewById(R.id.top_title));
        click(rowButton(storage.findViewById(R.id.storage_list), "王悦", R.id.borrow));
        // The clock is moved forward 400 ms so the delayed part of adding to the cart runs before
        // cart_num is read.
        advance(400);
        assertEquals("1", ((TextView) storage.findViewById(R.id.cart_num)).getText().toString());
        assertOnScreen(storage.findViewById(R.id.cart_num));
        Map<String, Object> item = Store.find("cart", "uid", me);
        // The cart row stores a copy id; that copy's book_id leads back to book 1.
        assertEquals("1", String.valueOf(Store.find("copies", "id", item.get("copy_id")).get("book_id")));

        click(rowButton(storage.findViewById(R.id.storage_list), "王悦", R.id.send_msg));
        Intent chat = started(storage);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The message button opens chat with the owner, passing the owner's id and display name as
        // extras.
        assertEquals("sb3", chat.getStringExtra("userId"));
        assertEquals("王悦", chat.getStringExtra("userName"));

        click(storage, R.id.layout_shopping);
        assertEquals(ShoppingMallActivity.class.getName(), started(storage).getComponent().getClassName());
    }

    @Test
    public void job09_cartTicksBorrowsAndDeletes() {
        String me = signIn("qq-g2-job09", "购书人");
        addToCart("4", "陈书");
        BookDetail detail = addToCart("6", "陈书");
        click(detail, R.id.layout_shopping);
        ShoppingMallActivity cart = follow(detail, ShoppingMallActivity.class);
        // Copies that were just added start ticked, which is why two books show as 已选（2）本.
        assertTrue(texts(cart).toString(), texts(cart).containsAll(Arrays.asList("借阅车", "陈书", "解忧杂货店", "百年孤独", "已选（2）本")));
        View list = cart.findViewById(R.id.shelf_list);
        click(rowButton(list, "解忧杂货店", R.id.item_select));
        click(rowButton(list, "百年孤独", R.id.item_select));
        assertNotNull(withText(cart, "已选（0）本"));
        click(cart, R.id.action_borrow);
        // With nothing ticked, borrowing is refused with a toast and no screen starts.
        assertEquals("请选择你喜欢的书 ~", toast());

        click(rowButton(list, "百年孤独", R.id.item_select));
        click(cart, R.id.action_borrow);
        Intent borrow = started(cart);
        assertEquals(BorrowListActivity.class.getName(), borrow.getComponent().getClassName());
        // booksName lists each ticked title followed by a comma, so one book gives "百年孤独,".
        assertEquals("百年孤独,", borrow.getStringExtra("booksName"));

        click(cart, R.id.top_edit);
        // In edit mode the same button deletes, and it keeps its own selection, which is empty
        // here even though one book was ticked for borrowing.
        click(cart, R.id.action_borrow);
        assertEquals("请选择要删除的书 ~", toast());
        click(rowButton(list, "解忧杂货店", R.id.item_select));
        click(cart, R.id.action_borrow);
        assertEquals("您确定删除吗...", dialogText());
        commitDialog();
        // Confirming the dialog removes the row from the list at once.
        assertNull(withText(cart, "解忧杂货店"));
        click(rowButton(list, "百年孤独", R.id.item_select));
        assertNotNull(withText(cart, "已选（1）本"));
        // Counting this user's rows in the whole cart table shows that the delete reached the
        // store and not just the list.
        int items = 0;
        for (Map<String, Object> item : Store.table("cart")) {
            items += me.equals(String.valueOf(item.get("uid"))) ? 1 : 0;
        }
        assertEquals(1, items);
    }

    @Test
    public void job10_borrowTickedBooksPaysDeposit() {
        // A new account with no balance, so any deposit is more than it has.
        signIn("qq-g2-job10", "没钱的人");
        addToCart("8", "陈书");
        ShoppingMallActivity cart = start(ShoppingMallActivity.class);
        click(cart, R.id.action_borrow);
        BorrowListActivity confirm = follow(cart, BorrowListActivity.class);
        click(confirm, R.id.action_pay);
        assertEquals("余额不足，请充值...", dialogText());
        commitDialog();
        Intent recharge = started(confirm);
        assertEquals(RechargeActivity.class.getName(), recharge.getComponent().getClassName());
        assertTrue(recharge.getBooleanExtra("need_pay", false));
        // The recharge screen is told the amount still needed: the whole 108.00 deposit for book
        // 8.
        assertEquals(108.0f, recharge.getFloatExtra("need_pay_fee", 0), 0.001f);

        // A seed user who has enough balance borrows book 7 from owner 2; the deposit shown equals
        // the 19.00 total price.
        signIn("qq-openid-1001", "林晓");
        addToCart("7", "陈书");
        cart = start(ShoppingMallActivity.class);
        click(cart, R.id.action_borrow);
        confirm = follow(cart, BorrowListActivity.class);
        assertTrue(texts(confirm).toString(), texts(confirm).containsAll(Arrays.asList("订单确认", "陈书",
                "总定价：19.00 元", "支付押金：19.00 元")));
        click(confirm, R.id.action_pay);
        BorrowResultActivity result = follow(confirm, BorrowResultActivity.class);
        assertTrue(texts(result).toString(), texts(result).containsAll(Arrays.asList("借阅成功", "陈书")));
        // The new order is the last row of the orders table.
        Map<String, Object> order = Store.table("orders").get(Store.table("orders").size() - 1);
        assertEquals("1", String.valueOf(order.get("borrower")));
        assertEquals("2", String.valueOf(order.get("owner")));

        // After one second the result screen starts ShareActivity by itself.
        advance(1000);
        assertEquals(ShareActivity.class.getName(), started(result).getComponent().getClassName());
        EMMessage sent = EMClient.getInstance().chatManager()
                .getConversation("sb2", EMConversation.EMConversationType.Chat, true).getLastMessage();
        // A chat message carrying the order id in its orderId attribute goes to the conversation
        // with sb2.
        assertEquals(order.get("order_id"), sent.getStringAttribute("orderId", null));

        click(result, R.id.action_order);
        Intent orders = started(result);
        assertEquals(MyOrderActivity.class.getName(), orders.getComponent().getClassName());
        assertEquals(0, orders.getIntExtra("borrow_type", -1));
        // Opening the orders list finishes the result, confirm and cart screens together.
        assertTrue(result.isFinishing() && confirm.isFinishing() && cart.isFinishing());
    }

    /** A balance of exactly the deposit (30 + 100 for 小王子 22.00 and 平凡的世界 108.00) pays it. */
    @Test
    public void job10_balanceEqualToDepositPays() {
        // The owner shelves both books by ISBN, so this test has copies that no other test takes.
        shelve("qq-g2-job10-owner", "9787020042494");
        shelve("qq-g2-job10-owner", "9787530216781");
        String me = signIn("qq-g2-job10-exact", "刚好够");
        topUp(me, R.id.pay30);
        topUp(me, R.id.pay100);
        addToCart("5", "qq-g2-job10-owner");
        borrow("8", "qq-g2-job10-owner");
        // The deposit uses the whole balance, so available ends at exactly 0, not below it.
        assertEquals(0.0, ((Number) Store.find("users", "id", me).get("available")).doubleValue(), 0.001);
    }
}
