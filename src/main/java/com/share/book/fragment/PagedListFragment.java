/*
 * Base for server-paged lists. onCreateView inflates the layout once and runs initialize(), which
 * reads the subclass's arguments, builds the RecyclerView and adapter, calls onListReady and asks
 * for the first page. loadPage posts one request per page. lastId is both the cursor sent and,
 * while it is "0", the marker of a first page; the server's "last_id" replaces it after each
 * successful page. hasNext, taken from the answer's "have_next", decides whether a load-more
 * request fetches another page or ends the list.
 */
package com.share.book.fragment;

import android.os.Bundle;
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
import com.share.book.api.ApiUrls;
import com.share.book.utils.NetworkUtils;
import com.share.book.utils.ToastUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.PostFormBuilder;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.List;

import okhttp3.Call;

/**
 * A RecyclerView list paged by the server's last_id/have_next, as in FollowFragment: each page is
 * posted with ApiUrls.commonParams(), the subclass's params, "last_id" and "tk"; the first page
 * ("0") replaces the list or shows the empty view (a tap reloads), later pages are appended.
 */
public abstract class PagedListFragment extends BaseFragment implements BaseQuickAdapter.RequestLoadMoreListener {
    protected View rootView;
    private RecyclerView recyclerView;
    protected View emptyView;
    protected BaseQuickAdapter adapter;
    /**
     * "0" means the next answer is a first page; any other value is the server cursor from the
     * previous answer.
     */
    protected String lastId = "0";
    /**
     * False until a page says otherwise, so a load-more request before the first answer just ends
     * loading.
     */
    private boolean hasNext = false;

    /** Reads the fragment's arguments, before the views are set up. */
    protected abstract void readArguments();

    protected abstract BaseQuickAdapter createAdapter();

    protected abstract String pageUrl();

    /** Adds the request's own params; "last_id" and "tk" follow them. */
    protected abstract void addPageParams(PostFormBuilder builder);

    /** The "tk" of the current page (lastId is the page asked for). */
    protected abstract String pageToken();

    protected abstract List<?> parsePage(JSONObject data);

    protected int layoutId() {
        return R.layout.fragment_follow_fans_borrow;
    }

    /** Called once the list is set up, just before the first page is asked for. */
    protected void onListReady() {
    }

    /** Without a network the list closes its host. */
    protected void onNoNetwork() {
        ToastUtils.showToastRes(R.string.no_network);
        // This finishes the host activity on every attempt without a network, including a reload,
        // so subclasses that must stay open override it.
        getActivity().finish();
    }

    /** Called when the first page's answer arrives, before it is shown. */
    protected void onFirstPage() {
    }

    private void initialize() {
        readArguments();
        // The order is needed: the list and adapter must exist before onListReady, which may add
        // headers or find views, and before loadPage writes to the adapter.
        initRecyclerView();
        onListReady();
        loadPage();
    }

    private void initRecyclerView() {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = createAdapter();
        adapter.setOnLoadMoreListener(this, recyclerView);
        adapter.openLoadAnimation(1);
        recyclerView.setAdapter(adapter);

        // Inflated against the list's parent for its layout params but not attached; the adapter
        // shows it only when a first page is empty or a subclass sets it.
        emptyView = getActivity().getLayoutInflater().inflate(R.layout.empty_view, ((ViewGroup) recyclerView.getParent()), false);
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reload();
            }
        });
    }

    /** Asks for the first page again; its answer replaces the list. */
    protected void reload() {
        // Resetting the cursor sends the answer down the first-page branch, which replaces the
        // data instead of appending to it.
        lastId = "0";
        loadPage();
    }

    @Override
    public void onLoadMoreRequested() {
        if (hasNext) {
            loadPage();
        } else {
            // With no further page, the adapter is told the list has ended, so it stops asking.
            adapter.loadMoreEnd();
        }
    }

    private void loadPage() {
        if (!NetworkUtils.isNetworkAvailable(context)) {
            onNoNetwork();
            return;
        }

        // Every request, including a load-more, shows the loading indicator, and both callbacks
        // dismiss it.
        showLoading();
        PostFormBuilder builder = OkHttpUtils.post()
                .url(pageUrl())
                .params(ApiUrls.commonParams());
        // Subclass params come after the common ones and before "last_id" and "tk", which are
        // always added last.
        addPageParams(builder);
        builder.addParams("last_id", lastId)
                .addParams("tk", pageToken())
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onResponse(String response, int id) {
                        try {
                            dismissLoading();
                            JSONObject result = JSON.parseObject(response);
                            // A non-zero errorCode only shows errorMsg; lastId stays unchanged, so
                            // the next attempt asks for the same page.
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

                                // Decided before lastId takes the server's cursor below.
                                if (lastId.equals("0")) {
                                    onFirstPage();
                                    List page = parsePage(data);
                                    // An empty first page clears the old rows first, so a reload
                                    // that returns nothing leaves no stale data behind the empty
                                    // view.
                                    if (page.size() == 0) {
                                        adapter.setNewData(null);
                                        adapter.setEmptyView(emptyView);
                                    } else {
                                        adapter.setNewData(page);
                                    }
                                } else {
                                    adapter.addData(parsePage(data));
                                }
                                // For example, if the first answer carries last_id "57", the next
                                // load-more posts last_id 57 with its token, and its rows are
                                // appended.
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
                        // A failed request only hides the loading indicator; lastId and hasNext
                        // keep their values.
                        dismissLoading();
                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view is created only once per fragment instance. When the framework asks again, the
        // same rootView is returned, so the list keeps its rows and no request is repeated.
        if (rootView == null) {
            rootView = inflater.inflate(layoutId(), container, false);
            initialize();
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                // A View can have only one parent, so the kept view is detached from its old
                // container before the framework adds it again.
                parent.removeView(rootView);
            }
        }
        return rootView;
    }
}
