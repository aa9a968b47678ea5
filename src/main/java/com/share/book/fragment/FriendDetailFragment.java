/*
 * Shows one tab of user and book bundles whose category comes from the "page_type" argument, with
 * pull-to-refresh and paged load-more. initialize reads the arguments, builds the views and loads
 * the first page. onRefresh and the empty view restart paging from lastId "0", while
 * onLoadMoreRequested continues from the stored cursor. Online, each first page is both displayed
 * and written to a file named after the page type. Offline, that cached first page is displayed
 * and paging is disabled. The activity captured in onAttach is used for the network check and the
 * layout manager.
 */
package com.share.book.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.share.book.R;
import com.share.book.activity.base.BaseFragment;
import com.share.book.adapter.FriendDetailAdapter;
import com.share.book.api.ApiUrls;
import com.share.book.utils.BookJsonParser;
import com.share.book.utils.FileUtils;
import com.share.book.utils.NetworkUtils;
import com.share.book.utils.ToastUtils;

import okhttp3.Call;

public class FriendDetailFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, com.chad.library.adapter.base.BaseQuickAdapter.RequestLoadMoreListener {
    /**
     * Set in onAttach, which the framework runs before onCreateView, so it is available when
     * initialize runs.
     */
    private Activity activity;
    private View rootView;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private FriendDetailAdapter adapter;
    /**
     * Overwritten from the arguments in initialize. It is sent as the request type and also names
     * the offline cache file, e.g. "distance" uses "distance.json".
     */
    private String pageType = "hot";
    /**
     * Paging cursor: "0" requests the first page, and each successful response replaces it with
     * the server's last_id.
     */
    private String lastId = "0";
    private boolean hasNext = false;
    private View emptyView;

    private void initialize() {
        pageType = getArguments().getString("page_type");

        initViews();
        // Shown before the first load; the offline branch and both network callbacks dismiss it.
        showLoading();
        loadFriendList();
    }

    private void initViews() {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.friend_list);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeLayout);

        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeColors(Color.rgb(47, 223, 189));

        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        // Passes this page's tab index, set by the hosting tab fragment, to the adapter.
        adapter = new FriendDetailAdapter(getArguments().getInt("page_position"));
        adapter.setOnLoadMoreListener(this, recyclerView);
        adapter.openLoadAnimation(1);
        recyclerView.setAdapter(adapter);

        emptyView = getActivity().getLayoutInflater().inflate(R.layout.empty_view, ((ViewGroup) recyclerView.getParent()),false);

        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the empty view has the same effect as a pull-to-refresh.
                onRefresh();
            }
        });
    }

    @Override
    public void onRefresh() {
        // The spinner is stopped at once, and the cursor is reset so the fresh results replace the
        // current list.
        refreshLayout.setRefreshing(false);
        lastId = "0";
        loadFriendList();
    }

    @Override
    public void onLoadMoreRequested() {
        // Fetches another page only while the last response reported have_next; otherwise the
        // adapter shows its end footer.
        if(hasNext){
            loadFriendList();
        }else{
            adapter.loadMoreEnd();
        }
    }


    private void loadFriendList() {
        // The offline path reads the raw first-page response cached for this page type and parses
        // it like a network response.
        if(!NetworkUtils.isNetworkAvailable(activity)){
            // No network: show the cached first page
            dismissLoading();
            String jsonString = FileUtils.readOfflineData(pageType+".json");
            // An empty or missing cache shows the empty view. A cached response with a non-zero
            // errorCode leaves the list as it was.
            if(!TextUtils.isEmpty(jsonString)) {
                JSONObject result = JSON.parseObject(jsonString);
                if (result.getInteger("errorCode") == 0) {
                    JSONObject data = result.getJSONObject("data");
                    hasNext = data.getBoolean("have_next");
                    refreshLayout.setRefreshing(false);
                    adapter.setNewData(BookJsonParser.parseUserBookBundles(data.getJSONArray("list")));
                }
            }else{
                adapter.setEmptyView(emptyView);
            }
            // Load-more is always turned off offline, even if the cached have_next is true,
            // because only a first page is ever cached.
            adapter.setEnableLoadMore(false);
            adapter.loadMoreEnd(true);
            return;
        }

        // tk is computed by ApiUrls.bookFriendsUrl from the same type and last_id values sent as
        // params.
        com.zhy.http.okhttp.OkHttpUtils.post().url("https://api.bookshare.example/index.php?&c=Book&a=bookFriends").params(ApiUrls.commonParams())
                .addParams("type",pageType)
                .addParams("last_id",lastId)
                .addParams("tk",ApiUrls.bookFriendsUrl("&type="+pageType+"&last_id="+lastId))
                .build().execute(new com.zhy.http.okhttp.callback.StringCallback() {
            @Override
            public void onResponse(final String response, int id) {
                try {
                    dismissLoading();
                    JSONObject result = JSON.parseObject(response);
                    if (result.getInteger("errorCode") == 0) {
                        JSONObject data = result.getJSONObject("data");
                        hasNext = data.getBoolean("have_next");

                        if(hasNext){
                            adapter.setEnableLoadMore(true);
                        }else{
                            adapter.setEnableLoadMore(false);
                            adapter.loadMoreEnd(true);
                        }
                        adapter.loadMoreComplete();

                        // First page: stop the spinner and either show the empty view or replace
                        // the list. The raw response is then cached, so the cache always holds a
                        // first page.
                        if (lastId.equals("0")){
                            refreshLayout.setRefreshing(false);
                            if (BookJsonParser.parseUserBookBundles(data.getJSONArray("list"))==null || BookJsonParser.parseUserBookBundles(data.getJSONArray("list")).size()==0){
                                adapter.setEmptyView(emptyView);
                            }else {
                                adapter.setNewData(BookJsonParser.parseUserBookBundles(data.getJSONArray("list")));
                            }
                            // Cache the first page for offline use
                            new Thread(new Runnable() {
                                public void run() {
                                    FileUtils.saveOfflineData(pageType+".json",response);
                                }
                            }).start();
                        }else {
                            // Next page: append to the existing items
                            adapter.addData(BookJsonParser.parseUserBookBundles(data.getJSONArray("list")));
                        }
                        // The cursor advances only after a successful response, so a failed call
                        // retries the same page.
                        lastId = data.getString("last_id");
                    }else{
                        // A non-zero errorCode closes the host activity and shows the server's
                        // errorMsg.
                        FriendDetailFragment.this.getActivity().finish();
                        ToastUtils.showToast(result.getString("errorMsg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Also runs when parsing throws, so the loading indicator is hidden in that case
                // too.
                dismissLoading();
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                dismissLoading();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated and data loaded only once. Later calls detach the cached rootView
        // from its old parent before returning it.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_friend_detail, container, false);

            initialize();
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }


}
