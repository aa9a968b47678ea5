/*
 * Shows the books of one category in three pages, nearby, hot and new, each a fragment given the
 * category id and a type string. Tapping the title drops down a four-column grid of categories.
 * That list is normally fetched once per day, as formatted by Crypto.formatDate, and otherwise
 * read from the offline file category.json that successful fetches write. Picking a category
 * rebuilds all three pages for the new id, keeps the current page index and updates the title.
 * onCreate must create categoryAdapter in initViews before initPopup attaches it to the grid.
 */
package com.share.book.activity;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;
import com.alibaba.fastjson.JSONException;
import com.share.book.R;
import com.share.book.adapter.CategoryAdapter;
import com.share.book.adapter.ReplaceablePagerAdapter;
import com.share.book.activity.base.BaseCompatActivity;
import com.share.book.api.ApiUrls;
import com.share.book.fragment.CategoryBookFragment;
import com.share.book.fragment.CategoryBookListFragment;
import com.share.book.utils.BookJsonParser;
import com.share.book.utils.Crypto;
import com.share.book.utils.FileUtils;
import com.share.book.utils.NetworkUtils;
import com.share.book.utils.SharedPrefs;
import com.share.book.utils.ToastUtils;

import java.util.ArrayList;
import java.util.Date;

import okhttp3.Call;

public class CategoryDetail extends BaseCompatActivity implements CategoryAdapter.ItemClickListener {
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private CategoryBookFragment distanceFragment;
    private CategoryBookListFragment hotFragment, newFragment;
    private ArrayList<Fragment> fragments;
    private PopupWindow popupWindow;
    private CategoryAdapter categoryAdapter;
    RecyclerView categoryGrid;
    private String categoryId;
    private View.OnClickListener titleClickListener;
    private int pageIndex;

    {
        // This is only a default; initViews overwrites it from the launching Intent.
        categoryId = "0";
        fragments = new ArrayList<>();
        pageIndex = 0;

        titleClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.top_title:
                        // The popup is shown before its data is loaded, so the grid fills in once
                        // the cache read or the request returns.
                        popupWindow.showAsDropDown(v, 0, 0);
                        loadCategories();
                        break;
                }
            }
        };
    }

    /**
     * Builds a new pager adapter on each call, so choosing a category discards the old pages
     * instead of updating their arguments. Titles and fragments are added in the same order, which
     * makes page 0 nearby, 1 hot and 2 new; selectIndex refers to this order.
     */
    private void setupPages(int selectIndex, String categoryId) {
        ReplaceablePagerAdapter adapter = new ReplaceablePagerAdapter(getSupportFragmentManager(), fragments);
        // The adapter was constructed with the previous list. The field now gets a fresh list,
        // which setFragments hands over below.
        fragments = null;
        fragments = new ArrayList<Fragment>();

        Bundle arguments = new Bundle();
        arguments.putString("category_id", categoryId);
        distanceFragment = new CategoryBookFragment();
        adapter.addTitle("附近");
        arguments.putString("type", "distance");
        distanceFragment.setArguments(arguments);
        fragments.add(distanceFragment);

        // Each page needs its own Bundle, because reusing one would let the later putString calls
        // overwrite type for every page holding that Bundle.
        arguments = new Bundle();
        arguments.putString("category_id", categoryId);
        hotFragment = new CategoryBookListFragment();
        adapter.addTitle("热门");
        arguments.putString("type", "hot");
        hotFragment.setArguments(arguments);
        fragments.add(hotFragment);

        arguments = new Bundle();
        arguments.putString("category_id", categoryId);
        newFragment = new CategoryBookListFragment();
        adapter.addTitle("最新");
        arguments.putString("type", "new");
        newFragment.setArguments(arguments);
        fragments.add(newFragment);

        adapter.setFragments(fragments);
        // Any exception from setting the adapter or the page is printed and swallowed.
        try {
            viewPager.setAdapter(adapter);
            viewPager.setCurrentItem(selectIndex);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViews() {
        initTopBarWithoutShare();
        categoryId = getIntent().getStringExtra("category_id");
        setTitleText(getIntent().getStringExtra("category_name"));

        titleView = (TextView) findViewById(R.id.top_title);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        categoryAdapter = new CategoryAdapter(this);
        // The starting page comes from category_page_index and defaults to 0, the nearby page.
        setupPages(getIntent().getIntExtra("category_page_index", 0), categoryId);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        // Linked after setupPages so the pager already has its adapter.
        tabLayout.setupWithViewPager(viewPager);
    }

    private void bindListeners() {
        findViewById(R.id.top_title).setOnClickListener(titleClickListener);
    }

    private void loadCategories() {
        if (NetworkUtils.isNetworkAvailable(activity)) {
            // The stored day is written before the fetch starts, so later opens on the same day
            // read the cache even if that fetch failed. An empty cache then clears the key so
            // another fetch can happen.
            String day = SharedPrefs.getString("sp_current_day_load_category", "");
            String today = Crypto.formatDate(new Date());
            if (!today.equals(day)) {
                SharedPrefs.putString("sp_current_day_load_category", today);
                fetchCategories();
            } else {
                loadCategoriesFromCache();
            }
        } else {
            loadCategoriesFromCache();
        }
    }

    /**
     * The cached text is a whole saved response, so it is checked for errorCode 0 and its data
     * array is parsed the same way as a live one.
     */
    private void loadCategoriesFromCache() {
        String cachedJson = FileUtils.readOfflineData("category.json");
        if (!TextUtils.isEmpty(cachedJson)) {
            com.alibaba.fastjson.JSONObject result = com.alibaba.fastjson.JSON.parseObject(cachedJson);
            if (result.getInteger("errorCode") == 0) {
                categoryAdapter.setNewData(BookJsonParser.parseCategoryItems(result.getJSONArray("data")));
            }
        } else {
            // Clearing the day key makes the next loadCategories call fetch from the network
            // instead of coming back here. With network, that fetch follows at once; without it,
            // no call is made, so this path ends after one round.
            SharedPrefs.remove("sp_current_day_load_category");
            // 无网络时不再重试，避免反复调用
            if (NetworkUtils.isNetworkAvailable(activity)) {
                loadCategories();
            }
            ToastUtils.showToastRes(R.string.no_network);
        }
    }

    private void fetchCategories() {
        OkHttpUtils.post().url("https://api.bookshare.example/index.php?&c=Book&a=getAllBookCategory")
                .params(ApiUrls.commonParams())
                .addParams("tk", ApiUrls.getAllbookCategoryUrl(""))
                .build().execute(new StringCallback() {
            @Override
            public void onResponse(final String response, int id) {
                try {
                    dismissLoading();
                    com.alibaba.fastjson.JSONObject result = com.alibaba.fastjson.JSON.parseObject(response);
                    if (result.getInteger("errorCode") == 0) {
                        // The adapter is updated first. The raw response is then written to
                        // category.json on a background thread, and only for errorCode 0, so the
                        // cache holds only successful responses.
                        categoryAdapter.setNewData(BookJsonParser.parseCategoryItems(result.getJSONArray("data")));

                        //开启线程，保存到本地缓存
                        new Thread(new Runnable() {
                            public void run() {
                                FileUtils.saveOfflineData("category.json", response);
                            }
                        }).start();
                    } else {
                        ToastUtils.showToast(result.getString("errorMsg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                dismissLoading();
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                dismissLoading();
            }
        });
    }

    private void initPopup() {
        View popupView = LayoutInflater.from(activity).inflate(R.layout.common_list, null);
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Being focusable, together with a non-null background and outside touch, lets a tap
        // outside the popup dismiss it; the transparent ColorDrawable(0) serves as that
        // background.
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setOutsideTouchable(true);

        categoryGrid = (RecyclerView) popupView.findViewById(R.id.common_list);
        // Lays out four categories per row.
        categoryGrid.setLayoutManager(new GridLayoutManager(activity, 4));
        categoryGrid.setAdapter(categoryAdapter);
        popupWindow.update();
    }

    @Override
    public void onItemClick(String titleString, String id) {
        // The popup closes first, then the pages are rebuilt for the chosen id on the page index
        // currently shown.
        popupWindow.dismiss();
        setupPages(viewPager.getCurrentItem(), id);
        setTitleText(titleString);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_detail);
        initViews();
        initPopup();
        bindListeners();
    }

}
