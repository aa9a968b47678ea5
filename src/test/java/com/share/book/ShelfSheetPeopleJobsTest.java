/*
 * Drives the app's shelf, book list and profile screens under Robolectric the way a user would,
 * then checks both what each screen shows and what reached the Store tables behind the API. Each
 * test signs in through the inherited signIn or stays signed out, starts a screen with start,
 * moves on with click and follow, and reads results through texts, toast and started. Some tests
 * seed Store first with Store.call, using the caller parameters that as() builds, so a screen
 * opens on known data. Timed steps such as the scanner reading its next code are pushed forward
 * with advance, and network loss is simulated through the shadow ConnectivityManager.
 */
package com.share.book;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.share.book.activity.BookDetail;
import com.share.book.activity.BookSheetActivity;
import com.share.book.activity.BookSheetCreateActivity;
import com.share.book.activity.BookSheetDetailActivity;
import com.share.book.activity.FollowFansActivity;
import com.share.book.activity.MyShelfActivity;
import com.share.book.activity.MyShelfDetailActivity;
import com.share.book.activity.PersonActivity;
import com.share.book.activity.SearchBookActivity;
import com.share.book.activity.ShareApplication;
import com.share.book.activity.SheetFavActivity;
import com.share.book.activity.ScanResultActivity;
import com.share.book.activity.ShareActivity;
import com.share.book.activity.SimpleZBarScanActivity;
import com.share.book.model.BookSummary;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import apiserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 19-24 and 27-29 of JOBS.md: my shelf, book lists, people. */
public class ShelfSheetPeopleJobsTest extends AppTest {

    /** Each test starts signed out: the app's own sign-out clears a user kept from an earlier test. */
    @Before
    public void signedOut() {
        // Runs before every test, so a test that needs a user must call signIn itself, and a test
        // that never does sees the signed-out behaviour, such as the login dialog in job27 and
        // job28.
        ShareApplication.instance.logout();
    }

    /**
     * Shelf screens read their owner from the "uid" extra: the signed-in user's own id gives 我的书房
     * (job19), any other id gives ta的书房 (job20).
     */
    private static Intent shelf(String uid) {
        return new Intent().putExtra("uid", uid);
    }

    @Test
    public void job19_scannedBooksGoOntoMyShelf() {
        String me = signIn("qq-openid-1919", "扫码人");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Three codes with one repeat: the first two advances add 活着 and 解忧杂货店, so the count reads
        // 已扫描2本, and the third repeats 活着, which is refused with a toast instead of being counted
        // again.
        System.setProperty("scanner.codes", "9787506365437,9787544270878,9787506365437");
        MyShelfActivity empty = start(MyShelfActivity.class, shelf(me));
        click(withText(empty, "书房还是空的，点击扫码上架"));
        SimpleZBarScanActivity scan = follow(empty, SimpleZBarScanActivity.class);
        // No code has been read yet, so put_into_shelf only asks for a rescan and the result
        // screen is not opened.
        click(scan, R.id.put_into_shelf);
        assertEquals("请重新扫描", toast());
        advance(1000);
        advance(1000);
        assertTrue(texts(scan).containsAll(Arrays.asList("已扫描2本", "活着", "解忧杂货店")));
        advance(1000);
        assertEquals("已添加过活着", toast());

        click(scan, R.id.put_into_shelf);
        ScanResultActivity result = follow(scan, ScanResultActivity.class);
        assertTrue(texts(result).containsAll(Arrays.asList("已入库2本", "活着", "解忧杂货店")));
        // The result screen opens the share screen by itself once a second has passed, without a
        // tap; the share text is compared with the app's exact wording.
        advance(1000);
        Intent share = started(result);
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals("我刚在书同借书APP上架了<< 活着 >>等5本好书，", ((BookSummary) share.getSerializableExtra("share")).getText());
        click(result, R.id.into_shelf);
        MyShelfActivity mine = follow(result, MyShelfActivity.class);
        List<String> shelfTexts = texts(mine);
        assertTrue(shelfTexts.toString(), shelfTexts.containsAll(Arrays.asList("我的书房", "文学", "小说")));
        // Three codes were read but only two copies are stored for the user, because the repeated
        // code was refused while scanning.
        assertEquals(2, rows("copies", "uid", me));
    }

    /** Camera once refused: the empty shelf explains, asks again, and the scanner opens once it is allowed. */
    @Test
    public void job19_cameraAllowedAfterTheExplanationOpensTheScanner() {
        String me = signIn("qq-openid-1920", "再扫码");
        // Makes the app behave as if the camera had been refused before, so the tap on the empty
        // shelf shows the explanation dialog before it asks for the permission.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        MyShelfActivity empty = start(MyShelfActivity.class, shelf(me));
        // Drops intents started while the shelf was loading, so started(empty) at the end can only
        // return what the permission callback opened.
        shadowOf(empty).clearNextStartedActivities();
        click(withText(empty, "书房还是空的，点击扫码上架"));
        click(((AlertDialog) dialog("是否允许打开相机权限")).getButton(DialogInterface.BUTTON_POSITIVE));
        ShadowActivity.PermissionsRequest asked = shadowOf(empty).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        // Robolectric shows no system permission prompt, so the test grants the camera itself and
        // then delivers the result with the request code and permissions the activity asked for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        empty.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(SimpleZBarScanActivity.class.getName(), started(empty).getComponent().getClassName());
    }

    @Test
    public void job19_aCodeWithNoBookIsScannedAgainAndNotShelved() {
        signIn("qq-openid-1920", "扫错人");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        System.setProperty("scanner.codes", "9780000000002,9780000000002");
        SimpleZBarScanActivity scan = start(SimpleZBarScanActivity.class);
        // The count is taken first and the check below is relative, so rows already in scanfails
        // do not matter.
        int fails = Store.table("scanfails").size();
        advance(1000);
        assertEquals("扫码出错,请重新扫描----9780000000002", toast());
        advance(1000);
        // Each of the two reads of the same unknown code is looked up, so scanfails grows by two;
        // nothing was shelved, so put_into_shelf still only asks for a rescan.
        assertEquals("the rescan is looked up again", fails + 2, Store.table("scanfails").size());
        click(scan, R.id.put_into_shelf);
        assertEquals("请重新扫描", toast());
    }

    @Test
    public void job20_browseAnotherUsersShelf() {
        offline(true);
        // With no active network the shelf toasts and finishes itself without showing anything.
        MyShelfActivity closed = start(MyShelfActivity.class, shelf("2"));
        assertEquals("网络不可用，请检查网络设置", toast());
        assertTrue(closed.isFinishing());
        offline(false);

        MyShelfActivity shelf = start(MyShelfActivity.class, shelf("2"));
        assertTrue(texts(shelf).containsAll(Arrays.asList("ta的书房", "文学", "小说", "科幻")));
        // up climbs from the 小说 label to its row; the tile and the first cover must share a top
        // edge, and the tile's right edge must not pass the cover's left edge, so the two sit side
        // by side and are not stacked.
        View row = up(withText(shelf, "小说"), R.id.item_layout);
        View tile = row.findViewById(R.id.layout_catetory);
        int[] tileAt = new int[2];
        int[] coverAt = new int[2];
        tile.getLocationInWindow(tileAt);
        row.findViewById(R.id.book1).getLocationInWindow(coverAt);
        assertTrue("the category tile sits beside its covers", tileAt[1] == coverAt[1] && tileAt[0] + tile.getWidth() <= coverAt[0]);
        assertOnScreen(row.findViewById(R.id.book2));
        click(row);
        MyShelfDetailActivity detail = follow(shelf, MyShelfDetailActivity.class);
        assertTrue(texts(detail).containsAll(Arrays.asList("小说", "解忧杂货店", "百年孤独")));
        // Another user's shelf keeps the edit button invisible, so their books cannot be taken off
        // from here.
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.top_edit).getVisibility());
        click(cover(detail, "百年孤独"));
        Intent book = started(detail);
        assertEquals(BookDetail.class.getName(), book.getComponent().getClassName());
        // The id handed to BookDetail comes from the tapped cover's data; 6 is the id Store gives
        // 百年孤独.
        assertEquals("6", book.getStringExtra("bookId"));
    }

    @Test
    public void job21_takeBooksOffMyShelf() {
        String me = signIn("qq-openid-2121", "下架人");
        // Stores two novels through the same Store call the scanner path uses, so the detail
        // screen for category "2" (小说) opens with both books.
        Store.call("Book", "addToStorage", as(me, "isbns", "9787544270878,9787544253994"));
        MyShelfDetailActivity detail = start(MyShelfDetailActivity.class,
                new Intent().putExtra("title", "小说").putExtra("id", "2").putExtra("uid", me));
        click(detail, R.id.top_edit);
        // Deleting with nothing ticked only toasts; no confirmation dialog is shown.
        click(detail, R.id.action_delete);
        assertEquals("请至少选择一本书哦", toast());
        click(cover(detail, "解忧杂货店"));
        assertTrue(texts(detail).contains("已选 ( 1 ) 本"));
        click(detail, R.id.action_delete);
        // Confirming removes the ticked copy, leaves edit mode so the button reads 编辑 again, and
        // resets the selected count to zero.
        click(dialog("您确定删除吗..."), R.id.bt_commit);
        List<String> shown = texts(detail);
        assertTrue(shown.toString(), shown.contains("百年孤独") && !shown.contains("解忧杂货店"));
        assertEquals("编辑", ((TextView) detail.findViewById(R.id.top_edit)).getText().toString());
        assertEquals("已选 ( 0 ) 本", ((TextView) detail.findViewById(R.id.action_sum)).getText().toString());
        assertEquals(1, rows("copies", "uid", me));
        // editing again: the cell that showed the ticked, deleted book shows 百年孤独 unticked
        click(detail, R.id.top_edit);
        assertFalse(ticked(((View) withText(detail, "百年孤独").getParent()).findViewById(R.id.item_select)));
    }

    /** Two copies of one book: both ticked, one unticked, the other one is taken off. */
    @Test
    public void job21_twoCopiesOfOneBookTickedThenOneUnticked() {
        String me = signIn("qq-openid-2122", "两本书");
        Store.call("Book", "addToStorage", as(me, "isbns", "9787544270878"));
        // Copying the stored row under a new id puts the same book on the shelf twice, so the grid
        // shows two cells that differ only by copy id.
        Map<String, Object> second = new HashMap<>(Store.find("copies", "uid", me));
        second.put("id", "second-of-" + me);
        Store.table("copies").add(second);
        MyShelfDetailActivity detail = start(MyShelfDetailActivity.class,
                new Intent().putExtra("title", "小说").putExtra("id", "2").putExtra("uid", me));
        click(detail, R.id.top_edit);
        ViewGroup grid = (ViewGroup) detail.findViewById(R.id.recyclerview_list);
        // Tick the first cell, tick the second, untick the first: the count must come back to 1,
        // showing each cell keeps its own tick.
        click(grid.getChildAt(0).findViewById(R.id.item_cover));
        click(grid.getChildAt(1).findViewById(R.id.item_cover));
        click(grid.getChildAt(0).findViewById(R.id.item_cover));
        assertEquals("已选 ( 1 ) 本", ((TextView) detail.findViewById(R.id.action_sum)).getText().toString());
        click(detail, R.id.action_delete);
        click(dialog("您确定删除吗..."), R.id.bt_commit);
        assertEquals("已选 ( 0 ) 本", ((TextView) detail.findViewById(R.id.action_sum)).getText().toString());
        assertEquals(0, rows("copies", "uid", me));
    }

    @Test
    public void job22_browseBookListsAndOpenOne() {
        offline(true);
        start(BookSheetActivity.class);
        assertEquals("网络不可用，请检查网络设置", toast());
        offline(false);

        BookSheetActivity sheets = start(BookSheetActivity.class);
        assertTrue(texts(sheets).containsAll(Arrays.asList("精选书单", "东野圭吾入门", "推理之外的温情。")));
        // up climbs from the title text to the row view that carries the click listener.
        click(up(withText(sheets, "东野圭吾入门"), R.id.item_layout));
        BookSheetDetailActivity detail = follow(sheets, BookSheetDetailActivity.class);
        assertTrue(texts(detail).containsAll(Arrays.asList("东野圭吾入门", "推理之外的温情。", "白夜行", "解忧杂货店")));
        click(detail, R.id.top_share);
        assertEquals(ShareActivity.class.getName(), started(detail).getComponent().getClassName());

        // A uid other than the viewer's titles the page ta的书单, as with the shelf.
        SheetFavActivity hers = start(SheetFavActivity.class, new Intent().putExtra("uid", "1"));
        assertTrue(texts(hers).containsAll(Arrays.asList("ta的书单", "东野圭吾入门")));
    }

    @Test
    public void job23_createBookList() {
        String me = signIn("qq-openid-2323", "书单人");
        SheetFavActivity mine = start(SheetFavActivity.class, new Intent().putExtra("uid", me));
        assertTrue(texts(mine).contains("我的书单"));
        click(mine, R.id.top_create);
        BookSheetCreateActivity create = follow(mine, BookSheetCreateActivity.class);
        // The recommend button opens the search screen as a picker; its picks come back to the
        // create screen as an activity result.
        click(create, R.id.action_recommend);
        SearchBookActivity picker = follow(create, SearchBookActivity.class);
        ((EditText) picker.findViewById(R.id.edit_search)).setText("东野圭吾");
        click(picker, R.id.tv_search);
        click(up(withText(picker, "白夜行"), R.id.card_view).findViewById(R.id.select_recomend));
        click(up(withText(picker, "解忧杂货店"), R.id.card_view).findViewById(R.id.select_recomend));
        click(picker, R.id.add_to_sheet);
        // back hands the picker's result to the create screen, which is how the two picked books
        // appear there.
        back(create, picker);
        assertTrue(texts(create).containsAll(Arrays.asList("白夜行", "解忧杂货店")));

        click(create, R.id.top_save);
        // Saving with an empty title is refused with a toast, and no list is stored.
        assertEquals("请为书单命名", toast());
        ((EditText) create.findViewById(R.id.sheet_title)).setText("我的推理");
        ((EditText) create.findViewById(R.id.sheet_intro)).setText("两本东野");
        click(create, R.id.top_save);
        assertEquals("书单创建成功", toast());
        // Once the create screen's result is handed back, the list screen shows the new list with
        // its intro.
        back(mine, create);
        assertTrue(texts(mine).containsAll(Arrays.asList("我的推理", "两本东野")));
        Map<String, Object> sheet = Store.find("sheets", "title", "我的推理");
        // The stored list belongs to the signed-in user and holds both picked books.
        assertEquals(me, String.valueOf(sheet.get("uid")));
        assertEquals(2, ((List<?>) sheet.get("books")).size());
    }

    @Test
    public void job24_addBooksToMyList() {
        String me = signIn("qq-openid-2424", "加书人");
        // Creates the list straight through Store with one ISBN, so the detail screen opens on a
        // list that already holds 三体.
        Store.call("Book", "createBookSheet", as(me, "title", "慢慢读", "intro", "一本一本", "pic", "", "isbns", "9787536692930,"));
        String sheetId = String.valueOf(Store.find("sheets", "title", "慢慢读").get("id"));
        BookSheetDetailActivity detail = start(BookSheetDetailActivity.class, new Intent().putExtra("sheet_id", sheetId));
        assertTrue(texts(detail).containsAll(Arrays.asList("慢慢读", "三体")));
        click(detail, R.id.top_create);
        SearchBookActivity picker = follow(detail, SearchBookActivity.class);
        ((EditText) picker.findViewById(R.id.edit_search)).setText("活着");
        click(picker, R.id.tv_search);
        click(picker, R.id.add_to_sheet);
        // Adding with nothing ticked only toasts, and the picker stays open.
        assertEquals("请至少选择一本书", toast());
        // rows ticked in one search show the next search's book as it is: unticked
        ((EditText) picker.findViewById(R.id.edit_search)).setText("东野圭吾");
        click(picker, R.id.tv_search);
        // withText searches only inside list_result, so the title shown elsewhere on the screen
        // cannot be matched by mistake.
        click(up(withText(picker.findViewById(R.id.list_result), "白夜行"), R.id.card_view).findViewById(R.id.select_recomend));
        click(up(withText(picker.findViewById(R.id.list_result), "解忧杂货店"), R.id.card_view).findViewById(R.id.select_recomend));
        ((EditText) picker.findViewById(R.id.edit_search)).setText("活着");
        click(picker, R.id.tv_search);
        assertFalse(ticked(up(withText(picker.findViewById(R.id.list_result), "活着"), R.id.card_view).findViewById(R.id.select_recomend)));
        click(up(withText(picker.findViewById(R.id.list_result), "活着"), R.id.card_view).findViewById(R.id.select_recomend));
        click(picker, R.id.add_to_sheet);
        back(detail, picker);
        assertTrue(texts(detail).containsAll(Arrays.asList("三体", "活着")));
    }

    @Test
    public void job27_viewUsersProfilePage() {
        PersonActivity person = start(PersonActivity.class, new Intent().putExtra("uid", "1"));
        // The profile shows the user's shelf count and sample books; it can be viewed while signed
        // out.
        assertTrue(texts(person).containsAll(Arrays.asList("林晓的主页", "林晓", "书同号: 1", "上海 黄浦区", "共 4 本 >", "三体")));
        click(person, R.id.chat);
        // Chat needs a signed-in user, so the signed-out viewer gets the login dialog instead of a
        // chat screen.
        assertTrue(dialog("您还没有登录哦~请先登录...").isShowing());
        click(person, R.id.layout_catetory);
        assertEquals("1", follow(person, MyShelfActivity.class).getIntent().getStringExtra("uid"));
        click(person, R.id.layout_fans);
        Intent fans = started(person);
        assertEquals(FollowFansActivity.class.getName(), fans.getComponent().getClassName());
        // layout_fans opens the follow list on tab 1; the default of 0 makes a missing extra fail
        // this check.
        assertEquals(1, fans.getIntExtra("current_tab", 0));
        click(person, R.id.layout_sheet);
        assertEquals(SheetFavActivity.class.getName(), started(person).getComponent().getClassName());
    }

    @Test
    public void job28_followAndUnfollowUser() {
        PersonActivity signedOut = start(PersonActivity.class, new Intent().putExtra("uid", "3"));
        // Following while signed out only brings up the login dialog.
        click(signedOut, R.id.follow);
        assertTrue(dialog("您还没有登录哦~请先登录...").isShowing());

        String me = signIn("qq-openid-2828", "关注人");
        PersonActivity person = start(PersonActivity.class, new Intent().putExtra("uid", "3"));
        TextView follow = (TextView) person.findViewById(R.id.follow);
        assertEquals("关注", follow.getText().toString());
        click(follow);
        assertEquals("关注成功", toast());
        assertEquals("已关注", follow.getText().toString());
        // rows counts the follow rows whose "from" is the signed-in id: 1 after following and 0
        // after unfollowing, so the button text and Store agree.
        assertEquals(1, rows("follows", "from", me));
        click(follow);
        assertEquals("取消关注成功", toast());
        assertEquals("关注", follow.getText().toString());
        assertEquals(0, rows("follows", "from", me));
    }

    @Test
    public void job29_seeFollowsFansAndBorrowedBooks() {
        offline(true);
        FollowFansActivity closed = start(FollowFansActivity.class, new Intent().putExtra("uid", "1"));
        assertEquals("网络不可用，请检查网络设置", toast());
        assertTrue(closed.isFinishing());
        offline(false);

        FollowFansActivity fans = start(FollowFansActivity.class,
                new Intent().putExtra("uid", "1").putExtra("current_tab", 1));
        List<String> shown = texts(fans);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("ta的", "关注", "粉丝", "借阅", "陈书")));
        click(up(withText(fans, "陈书"), R.id.layout_item));
        assertEquals("2", follow(fans, PersonActivity.class).getIntent().getStringExtra("uid"));

        // a book picked up counts as borrowed on the profile, as the 借阅 tab lists it
        shelve("g4-owner-29", "9787544258609");
        String me = signIn("g4-openid-29", "借阅者");
        // topUp, borrow and confirmOrder are inherited helpers; together they make a borrow order
        // for book 3 (白夜行) and confirm its pick-up the way job16 does on the first borrow tab.
        topUp(me, R.id.pay100);
        borrow("3", "g4-owner-29");
        confirmOrder(0, 0, "真的取到书了吗？");
        PersonActivity mine = start(PersonActivity.class, new Intent().putExtra("uid", me));
        // The picked-up order counts as one borrowed book on the user's own profile.
        assertEquals("1", ((TextView) mine.findViewById(R.id.my_borrow)).getText().toString());
        click(mine, R.id.layout_borrow);
        FollowFansActivity borrowed = follow(mine, FollowFansActivity.class);
        assertTrue(texts(borrowed).toString(), texts(borrowed).contains("白夜行"));
    }

    /** The params the stand-in reads as a call of the signed-in user, plus the given ones. */
    private static Map<String, String> as(String uid, String... keyValues) {
        // Luid and accesskey identify the caller, and the key is read from the user's row in the
        // users table, so the user must already exist (signIn first).
        Map<String, String> params = new HashMap<>();
        params.put("Luid", uid);
        params.put("accesskey", String.valueOf(Store.find("users", "id", uid).get("accesskey")));
        // keyValues are taken as key, value pairs; an odd count reads one past the end of the
        // array and throws.
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        return params;
    }

    private static void offline(boolean off) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what makes the screens above toast 网络不可用; turning it back on
        // installs a fresh connected Wi-Fi NetworkInfo rather than restoring the earlier one.
        shadowOf(manager).setActiveNetworkInfo(off ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The nearest view with the id that holds the given view (a row around its text). */
    private static View up(View view, int id) {
        // Fails the test when withText found no view; the loop then climbs parents until one has
        // the id, so the caller must name an id some ancestor has.
        assertNotNull("no such text", view);
        while (view.getId() != id) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** The cover next to a book title in a grid cell. */
    private static View cover(Activity activity, String title) {
        // Relies on the title text and the cover being children of the same cell.
        return ((View) withText(activity, title).getParent()).findViewById(R.id.item_cover);
    }

    /** Whether a book's select icon shows it ticked. */
    private static boolean ticked(View icon) {
        // Compares the resource the drawable was created from, so only the checked mipmap counts
        // as ticked and any other image reads as unticked.
        return shadowOf(((ImageView) icon).getDrawable()).getCreatedFromResId() == R.mipmap.book_package_checked_enabled;
    }

    /** The dialog on top, checked by its message. */
    private static Dialog dialog(String message) {
        // Only the latest dialog is looked at; if its texts lack the message, the failure lists
        // its class and texts to show what was on top instead.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        assertNotNull(dialog.getClass() + " " + texts(dialog.getWindow().getDecorView()), withText(dialog.getWindow().getDecorView(), message));
        return dialog;
    }

    private static void click(Dialog dialog, int id) {
        click(dialog.findViewById(id));
    }

    /** Hands the result the finished screen set back to the screen that started it for a result. */
    private static void back(Activity to, Activity from) {
        // The started screen must already be finishing, which it is once it has set its result;
        // receiveResult delivers that result to the caller, and settle runs the work it posts.
        assertTrue(from.isFinishing());
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        settle();
    }

    /** How many rows of the stand-in's table have the key at the value. */
    private static int rows(String table, String key, Object value) {
        int n = 0;
        for (Map<String, Object> row : Store.table(table)) {
            // Both sides are compared as strings, so a stored number 3 matches a given "3", and a
            // row without the key compares as "null".
            n += String.valueOf(value).equals(String.valueOf(row.get(key))) ? 1 : 0;
        }
        return n;
    }
}
