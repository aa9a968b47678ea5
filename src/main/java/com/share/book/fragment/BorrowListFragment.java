/*
 * Shows a paged grid of one user's borrowed books and fetches each page with a POST whose last_id
 * cursor advances after every successful response. onCreateView inflates the layout once and
 * reuses rootView on later calls, so initViews, and with it the first request, runs only on first
 * creation. loadBorrowList shares lastId and hasNext with onLoadMoreRequested and the empty view's
 * click handler. A lastId of "0" marks a first page, which replaces the adapter's data, while any
 * other value appends.
 */
package com.share.book.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;
import com.share.book.R;
import com.share.book.activity.base.BaseFragment;
import com.share.book.adapter.ShelfBookAdapter;
import com.share.book.api.ApiUrls;
import com.share.book.utils.BookJsonParser;
import com.share.book.utils.NetworkUtils;
import com.share.book.utils.ToastUtils;

import okhttp3.Call;

/**
 * Paged three-column grid of borrowed books for the uid string read through getArguments(), loaded with a
 * last_id cursor.
 */
public class BorrowListFragment extends BaseFragment implements com.chad.library.adapter.base.BaseQuickAdapter.RequestLoadMoreListener {

    private View rootView;
    private RecyclerView recyclerView;
    private ShelfBookAdapter adapter;
    /**
     * Inflated once in initRecyclerView and handed to the adapter only when a first page comes
     * back empty; tapping it resets the cursor and requests again.
     */
    private View emptyView;

    /**
     * Cursor sent as last_id; it starts at "0" and after each successful response takes the
     * server's last_id. The value "0" also decides in onResponse whether the parsed list replaces
     * or extends the adapter's data.
     */
    private String lastId = "0";
    /**
     * Copied from have_next on each successful response; it starts false, so a load-more request
     * before any response ends loading instead of fetching.
     */
    private boolean hasNext = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is built and the first request sent only once; later calls detach the cached
        // view from its previous parent, because a View that still has a parent cannot be added to
        // another.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_follow_fans_borrow, container, false);
            initViews();
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }

        return rootView;
    }

    private void initViews() {
        initRecyclerView();
        loadBorrowList();
    }

    private void initRecyclerView() {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview_list);
        recyclerView.setLayoutManager(new GridLayoutManager(context, 3));
        adapter = new ShelfBookAdapter();
        // Registers this fragment as the adapter's load-more listener, so reaching the end of the
        // grid calls onLoadMoreRequested.
        adapter.setOnLoadMoreListener(this, recyclerView);
        adapter.openLoadAnimation(1);
        recyclerView.setAdapter(adapter);

        // Inflated with the RecyclerView's parent only for layout params and not attached (false);
        // the adapter attaches it through setEmptyView.
        emptyView = getActivity().getLayoutInflater().inflate(R.layout.empty_view, (ViewGroup) recyclerView.getParent(), false);
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resetting the cursor makes the next response count as a first page, so its list
                // replaces the adapter's data.
                lastId = "0";
                loadBorrowList();
            }
        });
    }

    private void loadBorrowList() {
        // Offline, no request is made. The toast is shown and getActivity().finish() is called.
        if (!NetworkUtils.isNetworkAvailable(context)) {
            ToastUtils.showToastRes(R.string.no_network);
            getActivity().finish();
        } else {
            showLoading();
            OkHttpUtils
                    .post()
                    .url("https://api.bookshare.example/index.php?&c=Book&a=borrowBookList")
                    .params(ApiUrls.commonParams())
                    .addParams("uid", getArguments().getString("uid"))
                    .addParams("last_id", lastId)
                    .addParams("tk", ApiUrls.borrowBookListUrl("&last_id=" + lastId + "&uid=" + getArguments().getString("uid")))
                    .build()
                    .execute(new StringCallback() {
                        @Override
                        public void onResponse(String response, int id) {
                            try {
                                JSONObject jsonObject = JSONObject.parseObject(response);
                                if (jsonObject.getInteger("errorCode")==0) {
                                    JSONObject data = jsonObject.getJSONObject("data");
                                    hasNext = data.getBoolean("have_next");
                                    if (hasNext) {
                                        adapter.setEnableLoadMore(true);
                                    } else {
                                        adapter.setEnableLoadMore(false);
                                        adapter.loadMoreEnd(true);
                                    }
                                    adapter.loadMoreComplete();

                                    // First page: show the empty view when there is nothing to list
                                    if (lastId.equals("0")) {
                                        if (BookJsonParser.parseBookList(data) == null || BookJsonParser.parseBookList(data).size() == 0) {
                                            adapter.setEmptyView(emptyView);
                                        } else {
                                            adapter.setNewData(BookJsonParser.parseBookList(data));
                                        }
                                    } else {
                                        adapter.addData(BookJsonParser.parseBookList(data));
                                    }

                                    // The cursor moves only after the list is applied, so the
                                    // lastId.equals("0") test above still sees the value this
                                    // request used. Example: a first request sent with "0" that
                                    // returns last_id "25" makes the next load send "25" and
                                    // append its books.
                                    lastId = data.getString("last_id");
                                } else {
                                    ToastUtils.showToast(jsonObject.getString("errorMsg"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                adapter.loadMoreFail();
                            }
                            dismissLoading();
                        }

                        @Override
                        public void onError(Call call, Exception e, int id) {
                            // A network failure leaves lastId and hasNext unchanged, so the next
                            // load-more asks for the same page again.
                            dismissLoading();
                            adapter.loadMoreFail();
                        }
                    });
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onLoadMoreRequested() {
        // Another page is requested with the current cursor only while the last response reported
        // have_next. Otherwise control passes to adapter.loadMoreEnd().
        if (hasNext)
            loadBorrowList();
        else
            adapter.loadMoreEnd();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
