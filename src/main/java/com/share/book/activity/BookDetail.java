/*
 * Shows one book's details: the header, its borrowable copies, and three tabs (borrowed,
 * favourited, comments), plus share, favourite, cover preview and a shopping-cart counter.
 * onCreate builds the views and tabs from the "bookId" extra, binds clicks and fetches the cart
 * count. The book itself arrives through onBookLoaded, which parses it, fills the header and lists
 * the copies. Click handlers and the favourite toggle read the static currentBook, which onResume
 * points back at this screen's book. The cart count is kept both in cartCount and in the
 * "shoppingmall_num" preference, and onResume shows the stored value.
 */
package com.share.book.activity;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.share.book.R;
import com.share.book.activity.base.BaseCompatActivity;
import com.share.book.adapter.BorrowStorageAdapter;
import com.share.book.api.ApiUrls;
import com.share.book.fragment.BookCommentFragment;
import com.share.book.fragment.WillReadFragment;
import com.share.book.fragment.WillReadFragment2;
import com.share.book.model.Chapter;
import com.share.book.model.ReadState;
import com.share.book.model.Token;
import com.share.book.utils.BookJsonParser;
import com.share.book.utils.DeviceUtils;
import com.share.book.utils.ImageLoader;
import com.share.book.utils.NetworkUtils;
import com.share.book.utils.ShareHelper;
import com.share.book.utils.SharedPrefs;
import com.share.book.utils.ToastUtils;
import com.share.book.view.ControllableAppBarLayout;
import com.share.book.view.FlyBubbleView;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.List;

import jaydenxiao.com.expandabletextview.ExpandableTextView;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.internal.http2.StreamResetException;

public class BookDetail extends BaseCompatActivity implements BorrowStorageAdapter.AddToCartListener, AppBarLayout.OnOffsetChangedListener {

    /**
     * The book of the screen in front: each BookDetail puts its own book back in onResume, so
     * the screens it opens act on it.
     */
    public static Chapter currentBook;

    /** The book this screen loaded, null until onBookLoaded runs. */
    private Chapter book;

    /**
     * Set from the server in loadCartCount and raised by one in onAddedToCart. The label shows it,
     * but onResume shows the stored preference instead.
     */
    public int cartCount = 0;

    private RecyclerView storageList;

    public TextView cartNumView;

    private BorrowStorageAdapter storageAdapter;

    public TextView favView;

    private ExpandableTextView introView;

    private ImageView coverView;

    private TabLayout tabLayout;

    private ControllableAppBarLayout appBarLayout;

    private ViewPager viewPager;

    private WillReadFragment2 readingFragment;

    private WillReadFragment favFragment;

    private BookCommentFragment commentFragment;

    /**
     * A null or empty list still reaches setNewData after the delisted toast, so the copies list
     * is cleared rather than left with old rows.
     */
    private void showStorage(List<ReadState> storageList) {
        if (storageList == null || storageList.size() == 0) {
            ToastUtils.showToast("该书已下架");
        }
        storageAdapter.setNewData(storageList);
    }

    /**
     * One listener serves the share, favourite, see-all, cart and cover views, telling them apart
     * by view id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            // Taps that need the book are ignored until it has been loaded.
            if (currentBook == null && v.getId() != R.id.layout_shopping) {
                return;
            }
            switch (v.getId()) {
                case R.id.top_share:
                    // The book's content field is the title quoted in the share text, and its
                    // cover is the share image.
                    ShareHelper.shareWithContent(activity,"1","我在书同APP看<<"+ currentBook.getContent() +">>","快来跟我一起吧~",currentBook.getCover(),"http://share.app.example");
                    break;
                case R.id.book_cover:
                    previewCover();
                    break;
                case R.id.book_fav:
                    if (currentBook != null) {
                        // isVisible holds the favourite state: a favourited book sends flag 2 to
                        // remove it, and any other book sends flag 1 to add it.
                        if (currentBook.isVisible()) {
                            toggleFavorite(2);
                        } else {
                            toggleFavorite(1);
                        }
                    }
                    break;
                case R.id.storage_all:
                    // The copies screen gets the id, title and cover of the loaded book, not the
                    // intent extra.
                    intent.setClass(activity, StorageBookActivity.class);
                    intent.putExtra("bookId", currentBook.getBookId());
                    intent.putExtra("bookTitle", currentBook.getContent());
                    intent.putExtra("bookCover", currentBook.getCover());
                    startActivity(intent);
                    break;
                case R.id.layout_shopping:
                    // Needs no book, which is why the guard above lets this id through. Without a
                    // logged-in user it shows the login dialog instead.
                    if(ShareApplication.currentUser==null){
                        showLoginDialog();
                    }else {
                        intent.setClass(activity, ShoppingMallActivity.class);
                        startActivity(intent);
                    }
                    break;
            }
        }
    };

    /**
     * Posts flag 1 to add or flag 2 to remove the favourite for the intent's book id, and only for
     * a logged-in user. The tk value is computed from "&bookId=…&flag=…" with the same values sent
     * as parameters. The book's state and the label change only once the server answers with
     * errorCode 0.
     */
    private void toggleFavorite(int flag) {
        if(ShareApplication.currentUser == null){
            showLoginDialog();
        }else {
            com.zhy.http.okhttp.OkHttpUtils.post().url("https://api.app.example/index.php?&c=Book&a=willRead")
                    .params(ApiUrls.commonParams()).addParams("bookId", getIntent().getStringExtra("bookId")).addParams("flag","" + flag)
                    .addParams("tk", ApiUrls.willReadUrl("&bookId=" + getIntent().getStringExtra("bookId") + "&flag=" + flag))
                    .tag("first").build().execute(new com.zhy.http.okhttp.callback.Callback() {
                @Override
                public void onResponse(Object response, int id) {
                    JSONObject resultJson = (JSONObject) response;
                    if (resultJson.getInteger("errorCode") == 0) {
                        if (flag == 1) {
                            //收藏
                            currentBook.setVisible(true);
                            favView.setText("已收藏");
                            ToastUtils.showToast("收藏成功");
                        } else{
                            //取消收藏
                            currentBook.setVisible(false);
                            favView.setText("收藏");
                            ToastUtils.showToast("取消收藏成功");
                        }
                    }else{
                        ToastUtils.showToast(resultJson.getString("errorMsg"));
                    }
                }
                // Failures are dropped: no message is shown, and the favourite state and label
                // stay as they were.
                @Override
                public void onError(Call call, Exception e, int id) {
                }

                @Override
                public Object parseNetworkResponse(Response response, int id) throws IOException, InterruptedIOException,
                        ProtocolException, StreamResetException {
                    // Turns the raw body into the JSONObject that onResponse casts back.
                    return JSON.parseObject(response.body().string());
                }
            });
        }
    }

    private void initViews() {
        initTopBar(true);
        setTitleText("图书详情");
        cartNumView = (TextView) findViewById(R.id.cart_num);
        appBarLayout = (ControllableAppBarLayout) findViewById(R.id.app_bar_layout);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // The pager gets its adapter here, before tabLayout.setupWithViewPager below, so the tabs
        // take their titles from it at once.
        setupTabs();
        favView = (TextView) findViewById(R.id.book_fav);
        coverView = (ImageView) findViewById(R.id.book_cover);
        introView = (ExpandableTextView) findViewById(R.id.book_intro);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        storageList = (RecyclerView) findViewById(R.id.storage_list);
        storageList.setLayoutManager(new LinearLayoutManager(activity));
        // this is passed in, and the activity implements BorrowStorageAdapter.AddToCartListener.
        storageAdapter = new BorrowStorageAdapter(this);
        storageAdapter.openLoadAnimation(1);
        storageList.setAdapter(storageAdapter);
    }

    private void bindListeners() {
        appBarLayout.addOnOffsetChangedListener(this);
        findViewById(R.id.top_share).setOnClickListener(clickListener);
        findViewById(R.id.book_fav).setOnClickListener(clickListener);
        findViewById(R.id.storage_all).setOnClickListener(clickListener);
        findViewById(R.id.layout_shopping).setOnClickListener(clickListener);
        coverView.setOnClickListener(clickListener);
    }

    /**
     * Each of the three fragments gets its own Bundle holding the same "bookId". The order they
     * are added fixes the tab positions 0, 1 and 2.
     */
    private void setupTabs() {
        BookDetail.TabPagerAdapter adapter = new BookDetail.TabPagerAdapter(getSupportFragmentManager());
        readingFragment = new WillReadFragment2();
        Bundle readingArgs = new Bundle();
        readingArgs.putString("bookId", getIntent().getStringExtra("bookId"));
        readingFragment.setArguments(readingArgs);
        adapter.addFragment(readingFragment, "已借");
        favFragment = new WillReadFragment();
        Bundle favArgs = new Bundle();
        favArgs.putString("bookId", getIntent().getStringExtra("bookId"));
        favFragment.setArguments(favArgs);
        adapter.addFragment(favFragment,"收藏");
        commentFragment = new BookCommentFragment();
        Bundle commentArgs = new Bundle();
        commentArgs.putString("bookId", getIntent().getStringExtra("bookId"));
        commentFragment.setArguments(commentArgs);
        adapter.addFragment(commentFragment, "评论");
        try {
            // Any exception here is only printed, which leaves the pager without an adapter.
            viewPager.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The cover card is a quarter of the screen wide and 7/5 as tall, using integer division: 1080
     * px gives 270 × 378. The Chapter getters fill the header as they stand: content is the title,
     * publisher the intro, title the author, chapter the publisher, status the price and
     * updateTime the rent.
     */
    private void bindBookInfo() {
        CardView imageCard = (CardView) findViewById(R.id.card_cover);
        RelativeLayout.LayoutParams imgParams = (RelativeLayout.LayoutParams) imageCard.getLayoutParams();
        imgParams.width = DeviceUtils.getScreenWidth(activity) / 4;
        imgParams.height = imgParams.width * 7 / 5;
        imageCard.setLayoutParams(imgParams);
        ImageLoader.loadImage(activity, currentBook.getCover(), coverView);
        ((TextView) findViewById(R.id.book_title)).setText(currentBook.getContent());
        introView.setText(currentBook.getPublisher());
        ((TextView) findViewById(R.id.book_author)).setText("作者: " + currentBook.getTitle());
        ((TextView) findViewById(R.id.book_publisher)).setText("出版社: " + currentBook.getChapter());
        ((TextView) findViewById(R.id.book_price_fee)).setText("定价: " + currentBook.getStatus());
        ((TextView) findViewById(R.id.book_comment_num)).setText("租金: " + currentBook.getUpdateTime());
        // The favourite label mirrors isVisible, the same flag that toggleFavorite updates.
        if (currentBook.isVisible()) {
            ((TextView) findViewById(R.id.book_fav)).setText("已收藏");
        } else {
            ((TextView) findViewById(R.id.book_fav)).setText("收藏");
        }
    }

    private void loadCartCount() {
        // With no network this closes the whole screen right after onCreate, not just the count.
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            dismissLoading();
            ToastUtils.showToastRes(R.string.no_network);
            finish();
        } else {
            // Uses the same "first" tag as the favourite request.
            com.zhy.http.okhttp.OkHttpUtils.post().url("https://api.app.example/index.php?&c=Cart&a=getCartBookNum")
                    .params(ApiUrls.commonParams()).addParams("tk", ApiUrls.cartBookNumUrl(""))
                    .tag("first").build().execute(new com.zhy.http.okhttp.callback.Callback() {
                @Override
                public void onResponse(Object response, int id) {
                    JSONObject resultJson = (JSONObject) response;
                    if (resultJson.getInteger("errorCode") == 0) {
                        JSONObject dataJson = resultJson.getJSONObject("data");
                        cartCount = dataJson.getInteger("num");
                        cartNumView.setText("" + cartCount);
                        // Stored so onResume can show it again. onAddedToCart adds to this stored
                        // value.
                        SharedPrefs.putInt("shoppingmall_num", cartCount );
                    } else{
                        ToastUtils.showToast(resultJson.getString("errorMsg"));
                    }
                }

                @Override
                public void onError(Call call, Exception e, int id) {
                }

                @Override
                public Object parseNetworkResponse(Response response, int id) throws IOException, InterruptedIOException,
                        ProtocolException, StreamResetException {
                    return JSON.parseObject(response.body().string());
                }
            });
        }
    }

    private void previewCover() {
        // Hands the cover's on-screen position and size to PreviewPictureActivity as "anim_data",
        // with a one-item list holding the cover URL at position 0. overridePendingTransition(0,
        // 0) turns off the default window animation.
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            ToastUtils.showToastRes(R.string.no_network);
        } else {
            int[] location = new int[2];
            coverView.getLocationOnScreen(location);
            Bundle bundle = new Bundle();
            bundle.putInt("INTENT_IMAGE_X_TAG", location[0]);
            bundle.putInt("INTENT_IMAGE_Y_TAG", location[1]);
            bundle.putInt("INTENT_IMAGE_W_TAG", coverView.getWidth());
            bundle.putInt("INTENT_IMAGE_H_TAG", coverView.getHeight());
            Token cover = new Token();
            cover.setToken(currentBook.getCover());
            ArrayList<Token> covers = new ArrayList<>();
            covers.add(cover);
            Intent intent = new Intent();
            intent.setClass(activity, PreviewPictureActivity.class);
            intent.putExtra("images", covers);
            intent.putExtra("position", 0);
            intent.putExtra("anim_data", bundle);
            startActivity(intent);
            overridePendingTransition(0, 0);
        }
    }

    @Override
    public void onAddedToCart(View animView, String animText) {
        // A FlyBubbleView added to the window's decor view flies from the tapped view to the cart
        // label, with both points taken in window coordinates.
        FlyBubbleView bubbleView = new FlyBubbleView(this);
        int[] animStart = new int[2];
        animView.getLocationInWindow(animStart);
        bubbleView.setStartPosition(new Point(animStart[0], animStart[1]));
        ((ViewGroup) getWindow().getDecorView()).addView(bubbleView);
        int[] animEnd = new int[2];
        cartNumView.getLocationInWindow(animEnd);
        bubbleView.setEndPosition(new Point(animEnd[0], animEnd[1]));
        bubbleView.startFlyAnimation();
        // The field rises at once.
        cartCount += 1;
        // The label picks up the new count only after 400 ms.
        cartNumView.postDelayed(new Runnable() {
            @Override
            public void run() {
                cartNumView.setText("" + cartCount);
            }
        }, 400L);
        // The preference rises from its own stored value, not from cartCount, so the two can
        // differ. With cartCount 2 and a stored 5 they become 3 and 6, and onResume then shows 6.
        SharedPrefs.putInt("shoppingmall_num", SharedPrefs.getInt("shoppingmall_num",0) + 1);
    }

    /**
     * Registered in bindListeners, but scroll offsets have no effect.
     */
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {

    }

    /**
     * Sets both the instance book and the shared currentBook, then fills the header and the copies
     * list from inventoryJson. Taps that need the book do nothing before this runs.
     */
    public void onBookLoaded(JSONObject dataJson, JSONArray inventoryJson) {
        currentBook = book = BookJsonParser.parseBookDetails(dataJson);
        bindBookInfo();
        showStorage(BookJsonParser.parseBorrowStatuses(inventoryJson));
    }

    /**
     * Keeps two parallel lists, so fragment i has title i. addFragment is the only method that
     * adds to them, which keeps them the same length.
     */
    class TabPagerAdapter extends FragmentPagerAdapter {
        private List<android.support.v4.app.Fragment> fragments = new ArrayList<>();
        private List<String> titles = new ArrayList<>();

        public TabPagerAdapter(android.support.v4.app.FragmentManager supportFragmentManager) {
            super(supportFragmentManager);
        }

        @Override
        public android.support.v4.app.Fragment getItem(int position) {
            return fragments.get(position);
        }

        public void addFragment(android.support.v4.app.Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_detail);
        // Order matters: the views must exist before bindListeners, and loadCartCount may finish
        // the activity when offline.
        initViews();
        bindListeners();
        loadCartCount();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Before this screen's book has loaded, this sets currentBook to null, so the taps that
        // need it are ignored.
        currentBook = book;
        // Shows the stored count, picking up any change made to the preference while this screen
        // was away.
        cartNumView.setText(""+SharedPrefs.getInt("shoppingmall_num",0));
    }
}
