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
import com.share.book.adapter.FollowFansAdapter;
import com.share.book.api.ApiUrls;
import com.share.book.utils.BookJsonParser;
import com.share.book.utils.NetworkUtils;
import com.share.book.utils.ToastUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.Collection;

import okhttp3.Call;

/**
 * FollowFansActivity's tab "粉丝": the fans of the user "uid" (User/fansList), like FollowFragment.
 */
public class FansFollowFragment extends BaseFragment implements BaseQuickAdapter.RequestLoadMoreListener {
    private View rootView;
    private RecyclerView recyclerView;
    private View emptyView;
    private FollowFansAdapter adapter;
    private String uid;
    private String lastId = "0";
    private boolean hasNext = false;

    private void initialize() {
        uid = getArguments().getString("uid");
        initRecyclerView();
        loadFansList();
    }

    private void initRecyclerView() {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new FollowFansAdapter();
        adapter.setOnLoadMoreListener(this, recyclerView);
        adapter.openLoadAnimation(1);
        recyclerView.setAdapter(adapter);

        emptyView = getActivity().getLayoutInflater().inflate(R.layout.empty_view, ((ViewGroup) recyclerView.getParent()), false);
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lastId = "0";
                loadFansList();
            }
        });
    }

    @Override
    public void onLoadMoreRequested() {
        if (hasNext) {
            loadFansList();
        } else {
            adapter.loadMoreEnd();
        }
    }

    private void loadFansList() {
        if (!NetworkUtils.isNetworkAvailable(context)) {
            ToastUtils.showToastRes(R.string.no_network);
            getActivity().finish();
            return;
        }

        showLoading();
        OkHttpUtils.post()
                .url("https://api.bookshare.example/index.php?&c=User&a=fansList")
                .params(ApiUrls.commonParams())
                .addParams("uid", uid)
                .addParams("last_id", lastId)
                .addParams("tk", ApiUrls.fansListUrl("&last_id=" + lastId + "&uid=" + uid))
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
                                    if (BookJsonParser.parseUsers(data.getJSONArray("list")).size() == 0) {
                                        adapter.setEmptyView(emptyView);
                                    } else {
                                        adapter.setNewData(BookJsonParser.parseUsers(data.getJSONArray("list")));
                                    }
                                } else {
                                    adapter.addData((Collection) BookJsonParser.parseUsers(data.getJSONArray("list")));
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
}
