package com.share.book.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.share.book.R;
import com.share.book.activity.base.BaseFragment;
import com.share.book.adapter.SearchResultAdapter;
import com.share.book.api.ApiUrls;
import com.share.book.utils.BookJsonParser;
import com.share.book.utils.NetworkUtils;
import com.share.book.utils.ToastUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.Collection;

import okhttp3.Call;

/**
 * CategoryDetail's tabs "热门" and "最新": the category's books as a plain book list
 * (Book/bookByCategory with the arguments "category_id" and "type" hot or new).
 */
public class CategoryBookListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, BaseQuickAdapter.RequestLoadMoreListener {
    private View rootView;
    private SwipeRefreshLayout swipeLayout;
    private RecyclerView recyclerView;
    private View emptyView;
    private SearchResultAdapter adapter;
    private String categoryId;
    private String type;
    private String lastId = "0";
    private boolean hasNext = false;

    private void initialize() {
        categoryId = getArguments().getString("category_id");
        type = getArguments().getString("type");
        initViews();
        loadBooks();
    }

    private void initViews() {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview_list);
        swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeLayout);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeColors(Color.rgb(47, 223, 189));

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new SearchResultAdapter();
        adapter.setOnLoadMoreListener(this, recyclerView);
        adapter.openLoadAnimation(1);
        recyclerView.setAdapter(adapter);

        emptyView = getActivity().getLayoutInflater().inflate(R.layout.empty_view, ((ViewGroup) recyclerView.getParent()), false);
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRefresh();
            }
        });
    }

    @Override
    public void onRefresh() {
        swipeLayout.setRefreshing(false);
        lastId = "0";
        loadBooks();
    }

    @Override
    public void onLoadMoreRequested() {
        if (hasNext) {
            loadBooks();
        } else {
            adapter.loadMoreEnd();
        }
    }

    private void loadBooks() {
        // Offline, an empty list shows the empty view, whose tap retries.
        if (!NetworkUtils.isNetworkAvailable(context)) {
            ToastUtils.showToastRes(R.string.no_network);
            adapter.setEmptyView(emptyView);
            adapter.loadMoreComplete();
            return;
        }

        showLoading();
        OkHttpUtils.post()
                .url("https://api.bookshare.example/index.php?&c=Book&a=bookByCategory")
                .params(ApiUrls.commonParams())
                .addParams("category_id", categoryId)
                .addParams("type", type)
                .addParams("last_id", lastId)
                .addParams("tk", ApiUrls.bookByCategoryUrl("&category_id=" + categoryId + "&type=" + type + "&last_id=" + lastId))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onResponse(String response, int id) {
                        try {
                            dismissLoading();
                            JSONObject result = JSON.parseObject(response);
                            if (result.getInteger("errorCode") == 0) {
                                JSONObject data = result.getJSONObject("data");
                                hasNext = data.getBoolean("have_next");
                                if (hasNext) {
                                    adapter.setEnableLoadMore(true);
                                } else {
                                    adapter.setEnableLoadMore(false);
                                    adapter.loadMoreEnd(true);
                                }
                                adapter.loadMoreComplete();

                                if (lastId.equals("0")) {
                                    swipeLayout.setRefreshing(false);
                                    if (BookJsonParser.parseBooks(data).size() == 0) {
                                        adapter.setEmptyView(emptyView);
                                    } else {
                                        adapter.setNewData(BookJsonParser.parseBooks(data));
                                    }
                                } else {
                                    adapter.addData((Collection) BookJsonParser.parseBooks(data));
                                }
                                lastId = data.getString("last_id");
                            } else {
                                ToastUtils.showToast(result.getString("errorMsg"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        dismissLoading();
                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.common_recyclerview_layout, container, false);
            initialize();
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        return rootView;
    }
}
