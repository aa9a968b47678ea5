package com.share.book.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.share.book.R;
import com.share.book.activity.BookCommentSendActivity;
import com.share.book.activity.ShareApplication;
import com.share.book.activity.base.BaseFragment;
import com.share.book.adapter.CommentDetailAdapter;
import com.share.book.api.ApiUrls;
import com.share.book.utils.BookJsonParser;
import com.share.book.utils.NetworkUtils;
import com.share.book.utils.ToastUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.Collection;

import okhttp3.Call;

/**
 * BookDetail's tab "评论": the book's comments (Comment/getCommentList, argument "bookId", sent as
 * "mid" like Comment/addComment). Its header opens BookCommentSendActivity, and the list reloads
 * when that screen answers with result 1000.
 */
public class BookCommentFragment extends BaseFragment implements BaseQuickAdapter.RequestLoadMoreListener {
    private View rootView;
    private RecyclerView recyclerView;
    private View emptyView;
    private CommentDetailAdapter adapter;
    private String bookId;
    private String lastId = "0";
    private boolean hasNext = false;

    private void initialize() {
        bookId = getArguments().getString("bookId");
        initRecyclerView();
        loadCommentList();
    }

    private void initRecyclerView() {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerview_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new CommentDetailAdapter();
        adapter.setOnLoadMoreListener(this, recyclerView);
        adapter.openLoadAnimation(1);
        recyclerView.setAdapter(adapter);

        TextView sendView = new TextView(getActivity());
        sendView.setPadding(0, 30, 0, 30);
        sendView.setGravity(Gravity.CENTER);
        sendView.setText("写评论");
        sendView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ShareApplication.currentUser == null) {
                    showLoginDialog();
                } else {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), BookCommentSendActivity.class);
                    intent.putExtra("bookId", bookId);
                    startActivityForResult(intent, 1000);
                }
            }
        });
        adapter.addHeaderView(sendView);
        adapter.setHeaderAndEmpty(true);

        emptyView = getActivity().getLayoutInflater().inflate(R.layout.empty_view, ((ViewGroup) recyclerView.getParent()), false);
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lastId = "0";
                loadCommentList();
            }
        });
    }

    @Override
    public void onLoadMoreRequested() {
        if (hasNext) {
            loadCommentList();
        } else {
            adapter.loadMoreEnd();
        }
    }

    private void loadCommentList() {
        if (!NetworkUtils.isNetworkAvailable(context)) {
            ToastUtils.showToastRes(R.string.no_network);
            getActivity().finish();
            return;
        }

        showLoading();
        OkHttpUtils.post()
                .url("https://api.bookshare.example/index.php?&c=Comment&a=getCommentList")
                .params(ApiUrls.commonParams())
                .addParams("mid", bookId)
                .addParams("last_id", lastId)
                .addParams("tk", ApiUrls.commentListUrl("&mid=" + bookId + "&last_id=" + lastId))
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
                                    if (BookJsonParser.parseComments(data.getJSONArray("list")).size() == 0) {
                                        adapter.setEmptyView(emptyView);
                                    } else {
                                        adapter.setNewData(BookJsonParser.parseComments(data.getJSONArray("list")));
                                    }
                                } else {
                                    adapter.addData((Collection) BookJsonParser.parseComments(data.getJSONArray("list")));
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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // BookCommentSendActivity answers 1000 after a comment was posted.
        if (resultCode == 1000) {
            lastId = "0";
            loadCommentList();
        }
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
