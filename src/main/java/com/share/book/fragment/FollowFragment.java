/*
 * Shows a paged list of users fetched from the server for the "uid" passed in the fragment
 * arguments. onCreateView inflates the layout once and calls initialize, which sets up the
 * RecyclerView and its adapter and then requests the first page through loadFocusList. The fields
 * lastId and hasNext are the paging state. The request callback updates them, and
 * onLoadMoreRequested reads them to decide whether to fetch again or end the list. A lastId of "0"
 * marks a first-page load, which replaces the list instead of appending to it.
 */
package com.share.book.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.share.book.R;
import com.share.book.activity.base.BaseFragment;
import com.share.book.adapter.FollowFansPlainAdapter;
import com.share.book.api.ApiUrls;
import com.share.book.utils.BookJsonParser;
import com.share.book.utils.NetworkUtils;
import com.share.book.utils.ToastUtils;

import okhttp3.Call;

public class FollowFragment extends BaseFragment implements com.chad.library.adapter.base.BaseQuickAdapter.RequestLoadMoreListener {
    private View rootView;
    private int type;
    private RecyclerView recyclerView;
    private View emptyView;
    private FollowFansPlainAdapter adapter;
    /**
     * Paging cursor sent as last_id. "0" means the first page, and after each successful response
     * it becomes the server's last_id.
     */
    private String lastId = "0";
    /**
     * Copied from the response's have_next; onLoadMoreRequested checks it before fetching another
     * page.
     */
    private boolean hasNext = false;

    private void initialize() {
        type = getArguments().getInt("type", 0);
        initRecyclerView();
        loadFocusList();
    }

    private void initRecyclerView() {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new FollowFansPlainAdapter();
        // Binds load-more to this recyclerView, so the adapter calls onLoadMoreRequested when the
        // user scrolls to the end of the list.
        adapter.setOnLoadMoreListener(this, recyclerView);
        adapter.openLoadAnimation(1);
        recyclerView.setAdapter(adapter);

        // Inflated against the list's parent with attach set to false, so layout params resolve
        // but the view is not added here. It only appears through setEmptyView when a first page
        // comes back empty.
        emptyView = getActivity().getLayoutInflater().inflate(R.layout.empty_view, ((ViewGroup) recyclerView.getParent()),false);
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resetting the cursor makes the reload count as a first page, so its results
                // replace the list rather than append to it.
                lastId = "0";
                loadFocusList();
            }
        });
    }

     @Override
    public void onLoadMoreRequested() {
        // When the server has reported no further pages, no request is made and the footer is
        // switched to its end state.
        if(hasNext){
            loadFocusList();
        }else{
            adapter.loadMoreEnd();
        }
    }

    private void loadFocusList() {
        // Without a network the host activity is closed after the toast, and no request is sent.
        if(!NetworkUtils.isNetworkAvailable(context)) {
            ToastUtils.showToastRes(R.string.no_network);
            getActivity().finish();
            return;
        }

        showLoading();
        // The tk value is built by ApiUrls.focusListUrl from the same last_id and uid that are
        // sent as plain params, so both must use identical values.
        com.zhy.http.okhttp.OkHttpUtils.post().params(ApiUrls.commonParams())
                .addParams("uid", getArguments().getString("uid"))
                .addParams("last_id",lastId)
                .addParams("tk",ApiUrls.focusListUrl("&last_id="+lastId+"&uid="+getArguments().getString("uid")))
                .url("https://api.bookshare.example/index.php?&c=User&a=focusList").build().execute(new com.zhy.http.okhttp.callback.StringCallback() {
            @Override
            public void onResponse(String response, int id) {
                try {
                    dismissLoading();
                    JSONObject result = JSON.parseObject(response);
                    // Only errorCode 0 counts as success. Any other code shows errorMsg and leaves
                    // lastId and hasNext unchanged.
                    if (result.getInteger("errorCode") == 0) {
                        JSONObject data = result.getJSONObject("data");
                        // have_next drives the footer: true keeps load-more enabled, and false
                        // disables it and shows the end footer.
                        hasNext = data.getBoolean("have_next");
                        if(hasNext){
                            adapter.setEnableLoadMore(true);
                        }else{
                            adapter.setEnableLoadMore(false);
                            adapter.loadMoreEnd(true);
                        }
                        // Ends the current load-more request's loading state so the adapter can
                        // trigger the next one.
                        adapter.loadMoreComplete();

                        // Example: the first call sends last_id 0 and fills the list. If the
                        // server returns last_id "25", the next scroll sends 25 and the results
                        // are appended by addData.
                        if (lastId.equals("0")){
                            if (BookJsonParser.parseUsers(data.getJSONArray("list"))==null || BookJsonParser.parseUsers(data.getJSONArray("list")).size()==0){
                                adapter.setEmptyView(emptyView);
                            }else {
                            adapter.setNewData(BookJsonParser.parseUsers(data.getJSONArray("list")));
                            }
                        }else {
                            // Next page: append to the existing items
                            adapter.addData(BookJsonParser.parseUsers(data.getJSONArray("list")));
                        }
                        // The cursor only advances on success. After an error response or a failed
                        // call, the next request repeats the same last_id.
                        lastId = data.getString("last_id");

                    }else{
                        ToastUtils.showToast(result.getString("errorMsg"));
                    }
                } catch (JSONException e) {
                    // Malformed JSON is only logged. The loading indicator was already dismissed
                    // before parsing began.
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                // A failed request only hides the loading indicator and keeps the current list and
                // cursor.
                dismissLoading();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built, and data loaded, only once per fragment instance. Later calls reuse
        // rootView and detach it from its previous parent, because a view can have only one
        // parent.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_follow_fans_borrow, container, false);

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
