/*
 * Pages through the books of one category for PagedListFragment, in a layout that wraps the list
 * in a SwipeRefreshLayout. A pull, like a tap on the empty view, restarts from the first page.
 * Unlike the base class, having no network keeps the screen open and leaves the adapter's
 * load-more finished instead of closing the activity.
 */
package com.share.book.fragment;

import android.graphics.Color;
import android.support.v4.widget.SwipeRefreshLayout;

import com.alibaba.fastjson.JSONObject;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.share.book.R;
import com.share.book.adapter.BookInfoAdapter;
import com.share.book.api.ApiUrls;
import com.share.book.utils.BookJsonParser;
import com.share.book.utils.ToastUtils;
import com.zhy.http.okhttp.builder.PostFormBuilder;

import java.util.List;

/**
 * CategoryDetail's tab "附近": books of the category nearby, each with its owner, as on the home page
 * (Book/bookByCategory with the arguments "category_id" and "type").
 */
public class CategoryBookFragment extends PagedListFragment implements SwipeRefreshLayout.OnRefreshListener {
    private SwipeRefreshLayout swipeLayout;
    private String categoryId;
    /**
     * Passed through unchanged as "type" in both the posted params and the token.
     */
    private String type;

    @Override
    protected void readArguments() {
        categoryId = getArguments().getString("category_id");
        type = getArguments().getString("type");
    }

    @Override
    protected int layoutId() {
        // This layout must contain both R.id.swipeLayout and the list id that the base class looks
        // up, R.id.recyclerview_list.
        return R.layout.common_recyclerview_layout;
    }

    @Override
    protected BaseQuickAdapter createAdapter() {
        return new BookInfoAdapter();
    }

    @Override
    protected void onListReady() {
        // Runs from initialize() after the list is built and before the first request, so
        // swipeLayout is set before reload() or onFirstPage() can touch it.
        swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeLayout);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeColors(Color.rgb(47, 223, 189));
    }

    @Override
    public void onRefresh() {
        reload();
    }

    /** The empty view's tap and a pull both stop the spinner and ask for the first page. */
    @Override
    protected void reload() {
        // Hiding the spinner before the request makes the pull's indicator vanish at once.
        // onFirstPage clears it again when the answer comes.
        swipeLayout.setRefreshing(false);
        super.reload();
    }

    /** Offline, an empty list shows the empty view, whose tap retries. */
    @Override
    protected void onNoNetwork() {
        ToastUtils.showToastRes(R.string.no_network);
        adapter.setEmptyView(emptyView);
        // Ends the adapter's pending load-more, so its footer does not keep spinning while
        // offline.
        adapter.loadMoreComplete();
    }

    @Override
    protected void onFirstPage() {
        swipeLayout.setRefreshing(false);
    }

    @Override
    protected String pageUrl() {
        return "https://api.bookshare.example/index.php?&c=Book&a=bookByCategory";
    }

    @Override
    protected void addPageParams(PostFormBuilder builder) {
        builder.addParams("category_id", categoryId)
                .addParams("type", type);
    }

    @Override
    protected String pageToken() {
        return ApiUrls.bookByCategoryUrl("&category_id=" + categoryId + "&type=" + type + "&last_id=" + lastId);
    }

    @Override
    protected List<?> parsePage(JSONObject data) {
        return BookJsonParser.parseBookBorrowInfos(data.getJSONArray("list"));
    }
}
