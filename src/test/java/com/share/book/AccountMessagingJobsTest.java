/*
 * Drives the app's account and messaging screens end to end: the rules and FAQ web pages, the
 * share sheet, one-to-one chat, and the message tab with its conversations and notices. Each test
 * signs in through the real login screen, taps views and reads back what the screens show, using
 * the helpers inherited from AppTest. Chat traffic from another user is faked by logging the chat
 * SDK in as that user, sending, and logging back in as the current user, so the app receives the
 * message as it would in use. The private helpers walk view parents or the queue of started
 * intents to find the row, card or screen a step produced.
 */
package com.share.book;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMCmdMessageBody;
import com.hyphenate.chat.EMMessage;
import com.share.book.activity.BookDetail;
import com.share.book.activity.LoginActivity;
import com.share.book.activity.MainActivity;
import com.share.book.activity.OrderDetailActivity;
import com.share.book.activity.PersonActivity;
import com.share.book.activity.ShareActivity;
import com.share.book.activity.ShareApplication;
import com.share.book.activity.WebPageActivity;
import com.share.book.easechat.ChatActivity;
import com.share.book.easechat.EaseShowBigImageActivity;
import com.share.book.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 37-40: rules pages, sharing, chat, conversations and notices. */
public class AccountMessagingJobsTest extends AppTest {

    /** M as a user who opened the app signed out and then signed in (a signed-in start logs out once). */
    private MainActivity mainSignedIn(String openid, String nickname) {
        // Starting M before signing in matters: per the method's comment, a start that finds a
        // user already signed in logs that user out once.
        MainActivity main = start(MainActivity.class);
        signIn(openid, nickname);
        return main;
    }

    /** The other user sends a message through the chat service, then our user is logged in again. */
    private static void sendAs(String peerHxId, EMMessage message) {
        // Each login replaces the SDK's session, so the message is sent under the peer's id; the
        // callback fails the test if either login errors.
        EMClient.getInstance().login(peerHxId, peerHxId, new Callback());
        EMClient.getInstance().chatManager().sendMessage(message);
        // Logs back in as the current app user, passing its getGenre() value as the chat id and
        // getCategory() as the password, so later messages land in this user's conversations.
        EMClient.getInstance().login(ShareApplication.currentUser.getGenre(), ShareApplication.currentUser.getCategory(), new Callback());
        // Lets the looper deliver the received message to any open chat or conversation list
        // before the caller asserts.
        settle();
    }

    /**
     * Login callback for sendAs: success and progress are ignored, and an error turns into a test
     * failure carrying the SDK's message.
     */
    private static class Callback implements EMCallBack {
        public void onSuccess() {
        }

        public void onError(int code, String error) {
            throw new AssertionError(error);
        }

        public void onProgress(int progress, String status) {
        }
    }

    /** The next screen the activity started of the given class (null: the next one with no class), skipping others. */
    private static Intent startedScreen(Activity activity, Class<?> type) {
        Intent intent;
        // getNextStartedActivity removes each intent it returns, so intents skipped on the way to
        // a match are gone for later lookups.
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            String name = intent.getComponent() == null ? null : intent.getComponent().getClassName();
            // With no class given, it matches an implicit intent (no component) whose action does
            // not contain PERMISSION, which skips the permission requests the app fires before the
            // gallery pick; with a class, it compares full class names.
            if (type == null ? name == null && !intent.getAction().contains("PERMISSION") : type.getName().equals(name)) {
                return intent;
            }
        }
        // Reached once the queue is empty with no match, naming the activity and the class or
        // "intent" it looked for.
        throw new AssertionError(activity.getClass().getSimpleName() + " started no " + (type == null ? "intent" : type.getSimpleName()));
    }

    /** The view of the given id that holds this one. */
    private static View enclosing(View view, int id) {
        // Climbs the parent chain until a view with the id is reached; the caller must pass a view
        // that sits under such a view.
        while (view.getId() != id) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** The list row that holds this view. */
    private static View row(View view) {
        // Stops at the direct child of a ListView, which is the row view the adapter returned.
        while (!(view.getParent() instanceof ListView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static void offline() {
        ConnectivityManager manager = (ConnectivityManager) ShareApplication.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app's connectivity check report no network.
        shadowOf(manager).setActiveNetworkInfo(null);
    }

    @Test
    public void job37_rulesAndFaqPages() {
        // Signs in as seed user 1 by way of the signed-out start, then opens the self tab where
        // the service entries sit.
        MainActivity main = mainSignedIn("qq-openid-1001", "林晓");
        click(main, R.id.bottom_self);

        click(main, R.id.service_payback);
        WebPageActivity page = follow(main, WebPageActivity.class);
        WebView webView = (WebView) page.findViewById(R.id.webView);
        assertEquals("http://www.bookshare.example/host_rule.html", shadowOf(webView).getLastLoadedUrl());
        // The shadow WebView does not fetch pages, so the title callback is fired by hand to check
        // the page title is copied into the screen.
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "主人须知");
        assertTrue(texts(page).contains("主人须知"));
        // With history to go back to, Back must step the WebView back once and leave the page open
        // rather than finish it.
        shadowOf(webView).setCanGoBack(true);
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(page.isFinishing());

        click(main, R.id.question_service);
        WebPageActivity faq = follow(main, WebPageActivity.class);
        assertEquals("file:///android_asset/problem.html", shadowOf((WebView) faq.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void job38_shareAppAndBook() {
        MainActivity main = mainSignedIn("qq-openid-1001", "林晓");
        click(main, R.id.bottom_self);
        click(main, R.id.setting_share);
        ShareActivity sheet = follow(main, ShareActivity.class);
        click(sheet, R.id.share_to_qq_friend);
        // Sharing to QQ fails in this environment; the sheet shows the failure toast and closes
        // itself.
        assertEquals("分享失败，\n", toast());
        assertTrue(sheet.isFinishing());

        click(main, R.id.setting_share);
        ShareActivity closed = follow(main, ShareActivity.class);
        // Tapping the area above the sheet dismisses it without sharing.
        click(closed, R.id.layout_top);
        assertTrue(closed.isFinishing());

        // The book detail screen opens the same share sheet from its top share button, here for
        // book id 1.
        BookDetail detail = start(BookDetail.class, new Intent().putExtra("bookId", "1"));
        click(detail, R.id.top_share);
        ShareActivity bookSheet = follow(detail, ShareActivity.class);
        click(bookSheet, R.id.share_to_weibo);
        assertEquals("分享失败，\n", toast());
        assertTrue(bookSheet.isFinishing());

        // Without an installed WeChat package that the opensdk accepts, the WeChat share would not
        // reach com.tencent.mm.
        installWeChat();
        click(main, R.id.setting_share);
        ShareActivity toWeChat = follow(main, ShareActivity.class);
        click(toWeChat, R.id.share_to_weixin);
        assertEquals("com.tencent.mm", started(toWeChat).getComponent().getPackageName());
        SendMessageToWX.Resp shared = new SendMessageToWX.Resp();
        shared.errCode = 0;
        // WeChat's answer with errCode 0 is delivered to the WeChat entry screen, which shows the
        // success toast.
        start(WXEntryActivity.class, weChatAnswer(shared, "YOUR_WECHAT_APP_ID"));
        assertEquals("分享成功，\n", toast());

        // Offline, the share button must show the no-network toast instead of opening the sheet.
        offline();
        click(main, R.id.setting_share);
        assertEquals(main.getString(R.string.no_network), toast());
        // Drains every intent M started since the last lookup and checks none of them is the share
        // sheet.
        for (Intent intent; (intent = shadowOf(main).getNextStartedActivity()) != null; ) {
            assertNotEquals(ShareActivity.class.getName(), intent.getComponent() == null ? null : intent.getComponent().getClassName());
        }
    }

    @Test
    public void job39_chatWithLender() throws Exception {
        // Signs in directly as user 1 and opens user 2's profile, whose chat button starts the
        // chat screen with that user's name in it.
        signIn("qq-openid-1001", "林晓");
        PersonActivity person = start(PersonActivity.class, new Intent().putExtra("uid", "2"));
        click(person, R.id.chat);
        ChatActivity chat = follow(person, ChatActivity.class);
        assertTrue(texts(chat).contains("陈书"));

        ((EditText) chat.findViewById(R.id.chat_content)).setText("你好，《三体》还在吗？");
        click(chat, R.id.chat_send);
        assertNotNull(withText(chat, "你好，《三体》还在吗？"));
        // The peer sb2 replies to sb1; the reply must show in the open chat without any tap.
        sendAs("sb2", EMMessage.createTxtSendMessage("在的，明天可以取", "sb1"));
        assertNotNull(withText(chat, "在的，明天可以取"));

        // A message with an orderId attribute is shown as an order card with book cover and text
        // rather than as a plain bubble.
        EMMessage card = EMMessage.createTxtSendMessage("你好~ 我已支付押金，成功下单借阅", "sb1");
        card.setAttribute("orderId", "7");
        card.setAttribute("bookCover", "https://img.bookshare.example/cover/9787536692930.png");
        card.setAttribute("bookMsg", "你好~ 我已支付押金，成功下单借阅");
        sendAs("sb2", card);
        // Tapping the card must open the order screen with the card's orderId, "7", passed as
        // order_id.
        click(enclosing(withText(chat, "你好~ 我已支付押金，成功下单借阅"), R.id.card_view));
        Intent order = startedScreen(chat, OrderDetailActivity.class);
        assertEquals("7", order.getStringExtra("order_id"));
        // The peer's avatar in the card's row opens the peer's profile, uid "2".
        click(row(withText(chat, "你好~ 我已支付押金，成功下单借阅")).findViewById(R.id.iv_userhead));
        assertEquals("2", startedScreen(chat, PersonActivity.class).getStringExtra("uid"));

        // Granting storage and camera up front keeps the picker from stopping at a permission
        // request.
        shadowOf(ShareApplication.instance).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        click(chat, R.id.chat_add);
        // The extra panel appears after a delayed post, so the clock is advanced before
        // take_gallery is tapped.
        advance(500);
        click(chat, R.id.take_gallery);
        // The gallery pick is an implicit ACTION_PICK intent, hence the lookup with no class.
        Intent pick = startedScreen(chat, null);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A picked file that does not exist must end in the cannot-find-pictures toast rather than
        // an image message.
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("/no/such/photo.jpg"))));
        settle();
        assertEquals(chat.getString(R.string.cant_find_pictures), toast());

        // A real 40x40 PNG is written to the cache so the second pick has a readable image to
        // send.
        File photo = new File(chat.getCacheDir(), "photo.png");
        FileOutputStream out = new FileOutputStream(photo);
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        click(chat, R.id.take_gallery);
        shadowOf(chat).receiveResult(startedScreen(chat, null), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        settle();
        ListView list = (ListView) chat.findViewById(R.id.list);
        // The image message is the newest, so it sits in the last child of the list.
        View imageRow = list.getChildAt(list.getChildCount() - 1);
        click(imageRow.findViewById(R.id.bubble));
        Intent big = startedScreen(chat, EaseShowBigImageActivity.class);
        // The big-image screen must get the picked file's uri under the extra "uri".
        assertEquals(Uri.fromFile(photo), big.getParcelableExtra("uri"));
    }

    @Test
    public void job40_conversationsAndNotices() {
        // Signed out, the message tab shows a login prompt whose commit button starts the login
        // screen; that intent is kept for the result delivered later.
        MainActivity main = start(MainActivity.class);
        click(main, R.id.bottom_message);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("您还没有登录哦~请先登录"));
        click(dialog.findViewById(R.id.bt_commit));
        Intent login = startedScreen(main, LoginActivity.class);
        String me = signIn("qq-openid-g6-40", "读者四十");

        // another user follows me from my profile page, unfollows and follows again: the backend's notices
        String fan = signIn("qq-openid-g6-40-fan", "书迷四十");
        PersonActivity myPage = start(PersonActivity.class, new Intent().putExtra("uid", me));
        // Follow, unfollow and follow again on the first user's profile; the last tap leaves the
        // follow in place and shows the success toast.
        click(myPage, R.id.follow);
        click(myPage, R.id.follow);
        click(myPage, R.id.follow);
        assertEquals("关注成功", toast());

        signIn("qq-openid-g6-40", "读者四十");
        // Returning RESULT_OK for the kept login intent tells M the sign-in finished, so it
        // reloads for the signed-in user.
        shadowOf(main).receiveResult(login, Activity.RESULT_OK, new Intent());
        settle();
        click(main, R.id.bottom_message);
        // The current user's getGenre() value is its chat id, the recipient of the peer's
        // messages.
        String hxId = ShareApplication.currentUser.getGenre();
        sendAs("sb3", EMMessage.createTxtSendMessage("书到了吗？", hxId));
        // A type "7" notice from sb3 is a command message, which the badge below does not count.
        sendAs("sb3", notice(hxId, "7", "99", "书同", "新功能上线"));
        View messageTab = main.findViewById(R.id.bottom_message);
        TextView badge = (TextView) ((View) messageTab.getParent()).findViewById(R.id.unread_msg_number);
        // Only the one text message counts as unread, so the badge reads "1" and must be fully
        // inside the window.
        assertEquals("1", badge.getText().toString());
        assertOnScreen(badge);
        int[] tab = new int[2];
        int[] dot = new int[2];
        messageTab.getLocationInWindow(tab);
        badge.getLocationInWindow(dot);
        // Compares the badge's horizontal centre with the message tab's left and right edges in
        // window coordinates.
        assertTrue("the badge sits on the 消息 cell", dot[0] + badge.getWidth() / 2 > tab[0] && dot[0] + badge.getWidth() / 2 < tab[0] + messageTab.getWidth());
        View row = row(withText(main, "书到了吗？"));
        // The conversation row must show the peer's name and its unread count "1".
        assertTrue(texts(row).toString(), texts(row).containsAll(Arrays.asList("王悦", "1")));

        // Two command messages are stored: one follow notice, the second follow having replaced
        // the first, and the type "7" notice.
        assertEquals("a second notice of the same follower replaces the first", 2, ShareApplication.cmdMsgDao.count());
        ((ViewPager) main.findViewById(R.id.viewpager_message)).setCurrentItem(1);
        settle();
        // Page 1 of the message pager lists notices; the follow notice must name the follower and
        // show a date in yyyy-MM-dd form.
        View notice = enclosing(withText(main, "关注了你"), R.id.item_layout);
        assertTrue(texts(notice).toString(), texts(notice).contains("书迷四十") && texts(notice).toString().matches(".*\\d{4}-\\d{2}-\\d{2} .*"));
        // Tapping the type "7" notice shows the update prompt toast instead of opening a screen.
        click(enclosing(withText(main, "新功能上线"), R.id.item_layout));
        assertEquals("请更新到最新版本", toast());
        click(notice);
        // Tapping the follow notice opens the follower's profile, with the new user's id as uid.
        assertEquals(fan, startedScreen(main, PersonActivity.class).getStringExtra("uid"));

        ((ViewPager) main.findViewById(R.id.viewpager_message)).setCurrentItem(0);
        settle();
        row = row(withText(main, "书到了吗？"));
        ListView conversations = (ListView) row.getParent();
        // Conversation rows open through the list's item click, so it is called with the row and
        // its adapter position.
        conversations.performItemClick(row, conversations.getPositionForView(row), 0);
        Intent chat = startedScreen(main, ChatActivity.class);
        // The chat screen is started with the peer's chat id as userId and the peer's display name
        // as userName.
        assertEquals("sb3", chat.getStringExtra("userId"));
        assertEquals("王悦", chat.getStringExtra("userName"));
    }

    /** A notice as the service sends it: a command message with cmd_type, id, name, info and image. */
    private static EMMessage notice(String to, String type, String id, String name, String info) {
        // A CMD message carries no text body; the app reads the notice from the attributes set
        // below.
        EMMessage message = EMMessage.createSendMessage(EMMessage.Type.CMD);
        message.addBody(new EMCmdMessageBody("notice"));
        message.setTo(to);
        message.setAttribute("cmd_type", type);
        message.setAttribute("id", id);
        message.setAttribute("name", name);
        message.setAttribute("info", info);
        // The image path is built from the id, so each sender id gets its own avatar path ending
        // in id plus ".png".
        message.setAttribute("image", "https://img.bookshare.example/head/" + id + ".png");
        return message;
    }
}
