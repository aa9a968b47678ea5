/*
 * Robolectric tests cover the start, home, category and search screens, plus the book-friend lists
 * and user search. The network is switched through the shadow ConnectivityManager, and the
 * connected info is saved when it goes off so it can be put back later. The device position comes
 * from system properties that here() sets and the @After hook clears. home() starts MainActivity
 * and drops what it started on create, so started() afterwards sees only what the test's own taps
 * launched. Cached content is checked by going offline after a first load done online.
 */
package com.share.book;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.share.book.activity.BookDetail;
import com.share.book.activity.CategoryDetail;
import com.share.book.activity.MainActivity;
import com.share.book.activity.MyShelfActivity;
import com.share.book.activity.PersonActivity;
import com.share.book.activity.SearchBookActivity;
import com.share.book.activity.SearchUserActivity;
import com.share.book.activity.SplashActivity;
import com.share.book.utils.SharedPrefs;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.Arrays;
import java.util.List;

import apiserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1-4 (start, discover, search) and 25-26 (book friends, user search). */
public class DiscoverJobsTest extends AppTest {

    @Test
    public void job01_splashShowsAdThenEntersHome() {
        SplashActivity splash = start(SplashActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        View skip = splash.findViewById(R.id.bt_skip);
        // Up to 40 steps of 100 ms, four seconds of clock in all; the loop stops once skip is
        // visible, and the assert after it fails if it never becomes visible.
        for (int i = 0; i < 40 && skip.getVisibility() != View.VISIBLE; i++) {
            advance(100); // the ad picture arrives through Glide's own threads
        }
        assertEquals(View.VISIBLE, skip.getVisibility());
        click(splash, R.id.img_welcome);
        Intent ad = started(splash);
        // Tapping the ad picture opens the book the ad points to, book 2.
        assertEquals(BookDetail.class.getName(), ad.getComponent().getClassName());
        assertEquals("2", ad.getStringExtra("bookId"));

        network(false);
        // Offline, a second splash still knows the ad's book, so the ad was stored during the
        // first run.
        SplashActivity cached = start(SplashActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        click(cached, R.id.img_welcome);
        assertEquals("2", started(cached).getStringExtra("bookId"));
        click(cached, R.id.bt_skip);
        MainActivity main = follow(cached, MainActivity.class);
        boolean battery = false;
        // The main screen can start several activities; the loop drains all of them and checks
        // that one of them asked to ignore battery optimisation.
        for (Intent asked = started(main); asked != null; asked = shadowOf(main).getNextStartedActivity()) {
            battery |= Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.equals(asked.getAction());
        }
        assertTrue(battery);

        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出应用", toast());
        // The first Back only shows a toast and keeps the screen; the clock is not moved between
        // the two presses.
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }

    @Test
    public void job01_withoutExternalStorageTheAdIsKeptInAppFiles() {
        // no SD card or shared storage: the app has no external files dir
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
        // Even with no external files dir, the ad is fetched and stored, and the offline splash
        // below still reads its book id.
        SplashActivity splash = start(SplashActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        View skip = splash.findViewById(R.id.bt_skip);
        for (int i = 0; i < 40 && skip.getVisibility() != View.VISIBLE; i++) {
            advance(100);
        }
        network(false);
        SplashActivity cached = start(SplashActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        click(cached, R.id.img_welcome);
        assertEquals("2", started(cached).getStringExtra("bookId"));
    }

    @Test
    public void job02_homeShowsBooksNearbyWithOwners() {
        SharedPrefs.putBoolean("have_force_logout", true); // M's one-time forced logout already happened
        // The position is set before signing in and opening the home screen, so the home list has
        // a fix to measure distances from.
        here(31.2290, 121.4700);
        signIn("qq-openid-2002", "周周");
        BookDetail book = start(BookDetail.class, new Intent().putExtra("bookId", "4"));
        // One copy of book 4 goes into the cart, which makes the home cart badge read 1.
        click(rowOf(withText(book.findViewById(R.id.storage_list), "陈书")).findViewById(R.id.borrow));
        network(false);
        MainActivity offline = home();
        // Offline, the home screen shows the retry text in place of the list.
        assertTrue(texts(offline).contains("网络不可用，点击重试"));
        network(true);
        // The network is already back, so one tap on the retry icon loads the books.
        click(offline, R.id.no_network_icon);
        assertTrue(texts(offline).toString(), texts(offline).contains("三体"));

        MainActivity main = home();
        List<String> shown = texts(main);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("文学", "童话", "最新上架", "扫码上架", "林晓", "三体")));
        assertEquals("1", text(main, R.id.cart_num));
        assertOnScreen(main.findViewById(R.id.cart_num));

        // Passing card_view takes the first home-list row that holds one.
        View row = rowOf(main.findViewById(R.id.card_view));
        // Distance is whole metres, for example "250m": digits followed by m.
        assertTrue(texts(row).toString(), text(row, R.id.user_distance).matches("\\d+m"));
        click(row.findViewById(R.id.card_view));
        // The started book id must equal the Store id of the title shown in that row.
        assertEquals(String.valueOf(Store.find("books", "title", text(row, R.id.book_title)).get("id")), started(main).getStringExtra("bookId"));
        click(row.findViewById(R.id.user_avata));
        Intent person = started(main);
        assertEquals(PersonActivity.class.getName(), person.getComponent().getClassName());
        assertEquals(String.valueOf(Store.find("users", "username", text(row, R.id.user_name)).get("id")), person.getStringExtra("uid"));

        ViewPager banner = (ViewPager) main.findViewById(R.id.loopswitch);
        // Tapping the first banner page opens a book without turning the banner, which is still on
        // page 0 afterwards.
        click(banner.getChildAt(0));
        assertEquals(BookDetail.class.getName(), started(main).getComponent().getClassName());
        assertEquals(0, banner.getCurrentItem());
        // 4.5 s of clock is enough for the banner to move on once by itself.
        advance(4500);
        assertEquals("the banner turns by itself", 1, banner.getCurrentItem());

        RecyclerView list = (RecyclerView) main.findViewById(R.id.rv_list);
        List<?> books = ((com.chad.library.adapter.base.BaseQuickAdapter) list.getAdapter()).getData();
        // The first page holds 10 books; scrolling to the last item loads more.
        assertEquals(10, books.size());
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        settle();
        assertTrue(books.size() > 10);
        View backToTop = main.findViewById(R.id.back_to_top);
        // Back-to-top shows once the list has scrolled, and a tap returns to position 0 and hides
        // it again.
        assertEquals(View.VISIBLE, backToTop.getVisibility());
        click(backToTop);
        assertEquals(0, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
        assertEquals(View.GONE, backToTop.getVisibility());

        network(false);
        MainActivity cached = home();
        // Content from the earlier online loads still shows offline.
        assertTrue(texts(cached).contains("三体"));
    }

    @Test
    public void job03_categoryShowsNearbyHotAndNewBooks() {
        MainActivity main = home();
        click(main, R.id.front_search);
        SearchBookActivity search = follow(main, SearchBookActivity.class);
        ((EditText) search.findViewById(R.id.edit_search)).setText("孤独");
        click(search, R.id.tv_search);
        network(false);
        click(rowOf(withText(main, "最新上架")).findViewById(R.id.item_layout));
        CategoryDetail latest = follow(main, CategoryDetail.class);
        // The latest-on-shelf entry opens the category screen on page 2, the newest tab.
        assertEquals(2, ((ViewPager) latest.findViewById(R.id.viewpager)).getCurrentItem());
        click(latest, R.id.top_title);
        // Offline, tapping the title, which picks a category, gives the network toast instead.
        assertEquals("网络不可用，请检查网络设置", toast());

        network(true);
        click(rowOf(withText(main, "科幻")).findViewById(R.id.item_layout));
        CategoryDetail category = follow(main, CategoryDetail.class);
        List<String> shown = texts(category);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("科幻", "附近", "热门", "最新", "三体")));
        // The science-fiction category shows 三体 and leaves out 活着.
        assertFalse(shown.contains("活着"));

        click(category, R.id.top_title);
        // The category picker is a popup window, so the entry is looked up in its content view.
        View pick = withText(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "文学");
        click(rowOf(pick));
        shown = texts(category);
        assertTrue(shown.toString(), shown.contains("活着"));
        assertFalse(shown.contains("三体"));
        ((ViewPager) category.findViewById(R.id.viewpager)).setCurrentItem(2);
        settle();
        shown = texts(category.findViewById(R.id.viewpager));
        // Any one of the three literature books on the newest tab is enough, since which ones show
        // there depends on their shelving order.
        assertTrue(shown.toString(), shown.contains("活着") || shown.contains("围城") || shown.contains("平凡的世界"));
        assertFalse(shown.contains("三体"));

        click(category, R.id.top_title);
        click(rowOf(withText(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "小说")));
        ((ViewPager) category.findViewById(R.id.viewpager)).setCurrentItem(1);
        settle();
        CharSequence title = ((TextView) withText(category.findViewById(R.id.viewpager), "百年孤独")).getText();
        // After switching to 小说 and the hot tab, the title text must have no foreground colour
        // span.
        assertFalse("the last search's keyword is coloured", title instanceof Spanned
                && ((Spanned) title).getSpans(0, title.length(), ForegroundColorSpan.class).length > 0);
    }

    @Test
    public void job04_searchFindsBooksAndKeepsHistory() {
        MainActivity main = home();
        assertOnScreen(main.findViewById(R.id.front_search));
        click(main, R.id.front_search);
        SearchBookActivity search = follow(main, SearchBookActivity.class);
        click(search, R.id.tv_search);
        // An empty query is refused with a toast.
        assertEquals("请输入搜索内容！", toast());

        EditText box = (EditText) search.findViewById(R.id.edit_search);
        box.setText("三体");
        // The keyboard's search action runs the query just as the search button does.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
        View title = withText(search.findViewById(R.id.list_result), "三体");
        assertNotNull(texts(search).toString(), title);
        click(rowOf(title).findViewById(R.id.card_view));
        assertEquals("2", started(search).getStringExtra("bookId"));

        search.onBackPressed();
        // Back from the results shows the history, now holding the last keyword, and the hot list.
        assertTrue(texts(search.findViewById(R.id.layout_history)).contains("三体"));
        assertTrue(texts(search.findViewById(R.id.layout_hot)).contains("东野圭吾"));

        network(false);
        click(main, R.id.front_search);
        SearchBookActivity offline = follow(main, SearchBookActivity.class);
        // The first tap runs while still offline, so the retry text stays.
        click(offline, R.id.no_network_icon); // still offline
        network(true);
        click(offline, R.id.no_network_icon);
        List<String> hot = texts(offline.findViewById(R.id.layout_hot));
        // Once back online, the retry tap loads the hot list and the retry text is gone.
        assertTrue(hot.toString(), hot.contains("东野圭吾") && !hot.contains("网络不可用，点击重试"));
    }

    @Test
    public void job25_bookFriendsListUsersWithTheirBooks() {
        // The position sits near the seed users, so both appear on the nearby tab.
        here(31.2288, 121.4480);
        MainActivity main = home();
        click(main, R.id.bottom_friend);
        List<String> shown = texts(main);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("附近", "热门", "藏书", "最新", "林晓", "陈书")));
        // The order on the nearby tab is checked, so moving this position can change the
        // assertion.
        assertTrue(shown.toString(), shown.indexOf("陈书") < shown.indexOf("林晓"));
        View row = rowOf(withText(main, "林晓"));
        click(row.findViewById(R.id.user_avata));
        assertEquals(PersonActivity.class.getName(), started(main).getComponent().getClassName());
        // The avatar opens the person page, while a tap on the rest of the row opens that user's
        // shelf with uid 1.
        click(row);
        Intent shelf = started(main);
        assertEquals(MyShelfActivity.class.getName(), shelf.getComponent().getClassName());
        assertEquals("1", shelf.getStringExtra("uid"));
        ((ViewPager) main.findViewById(R.id.viewpager_friend)).setCurrentItem(2);
        settle();
        // Page 2 of the friend pager shows each user's book count after 藏书: .
        assertTrue(texts(main).toString().contains("藏书: "));

        network(false);
        MainActivity cached = home();
        click(cached, R.id.bottom_friend);
        // The friend list loaded before still shows offline.
        assertTrue(texts(cached).toString(), texts(cached).contains("林晓"));
    }

    @Test
    public void job26_searchUsersByName() {
        MainActivity main = home();
        click(main, R.id.bottom_friend);
        click(main, R.id.front_search);
        SearchUserActivity search = follow(main, SearchUserActivity.class);
        click(search, R.id.tv_search);
        assertEquals("请输入搜索内容！", toast());
        ((EditText) search.findViewById(R.id.edit_search)).setText("陈");
        // The partial name 陈 is enough to find the user.
        click(search, R.id.tv_search);
        View name = withText(search, "陈书");
        assertNotNull(texts(search).toString(), name);
        click(rowOf(name).findViewById(R.id.layout_item));
        Intent person = started(search);
        assertEquals(PersonActivity.class.getName(), person.getComponent().getClassName());
        // Tapping the result opens the person page for uid 2.
        assertEquals("2", person.getStringExtra("uid"));
    }

    /** The fix the location device reports from now on. */
    private static void here(double lat, double lng) {
        // The position is passed through system properties, and settle lets pending location work
        // run with the new fix.
        System.setProperty("location.lat", String.valueOf(lat));
        System.setProperty("location.lng", String.valueOf(lng));
        System.setProperty("location.province", "上海市");
        System.setProperty("location.city", "上海市");
        System.setProperty("location.district", "黄浦区");
        settle();
    }

    @After
    public void noFix() {
        // The properties are cleared after each test, so a test that never calls here() starts
        // with no fix.
        for (String key : new String[]{"location.lat", "location.lng", "location.province", "location.city", "location.district"}) {
            System.clearProperty(key);
        }
    }

    /** M as the splash opens it, past its request to ignore battery optimisation. */
    private MainActivity home() {
        MainActivity main = start(MainActivity.class);
        // Clearing drops the battery-optimisation request and anything else started on create.
        shadowOf(main).clearNextStartedActivities();
        return main;
    }

    /**
     * The network info saved when the network was last turned off; it stays null until
     * network(false) has run once, so network(true) before that reports no connection.
     */
    private static NetworkInfo connected;

    private static void network(boolean on) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!on) {
            // Only turning the network off saves the current info, which network(true) then
            // restores.
            connected = manager.getActiveNetworkInfo();
        }
        shadowOf(manager).setActiveNetworkInfo(on ? connected : null);
    }

    private static String text(View root, int id) {
        // A missing id makes the cast or getText throw, which fails the test.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(android.app.Activity activity, int id) {
        // The activity form searches the whole decor view.
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The list row (direct child of a RecyclerView) that holds the view. */
    private static View rowOf(View view) {
        // A failed lookup gets a clear message here instead of a NullPointerException in the loop.
        assertNotNull("no such view", view);
        // The climb stops at the direct child of a RecyclerView; a view in no list climbs past the
        // root, and the cast fails there.
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }
}
