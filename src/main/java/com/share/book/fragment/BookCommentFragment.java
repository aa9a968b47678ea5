/*
 * Supplies PagedListFragment with everything specific to book comments: the argument read before
 * the list is built, a comment adapter, the request params and token, and the parser for each
 * page's "list" array. The header row is added in onListReady, so it is in place before the first
 * page arrives. Its login check happens at tap time.
 */
package com.share.book.fragment;

import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.share.book.activity.BookCommentSendActivity;
import com.share.book.activity.ShareApplication;
import com.share.book.adapter.CommentDetailAdapter;
import com.share.book.api.ApiUrls;
import com.share.book.utils.BookJsonParser;
import com.zhy.http.okhttp.builder.PostFormBuilder;

import java.util.List;

/**
 * BookDetail's tab "评论": the book's comments (Comment/getCommentList, argument "bookId", sent as
 * "mid" like Comment/addComment). Its header opens BookCommentSendActivity, and the list reloads
 * when that screen answers with result 1000.
 */
public class BookCommentFragment extends PagedListFragment {
    private String bookId;

    @Override
    protected void readArguments() {
        // Read first in initialize(), so bookId is set before the header's click handler, the
        // params and the token use it.
        bookId = getArguments().getString("bookId");
    }

    @Override
    protected BaseQuickAdapter createAdapter() {
        return new CommentDetailAdapter();
    }

    @Override
    protected void onListReady() {
        TextView sendView = new TextView(getActivity());
        sendView.setPadding(0, 30, 0, 30);
        sendView.setGravity(Gravity.CENTER);
        sendView.setText("写评论");
        sendView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked at each tap rather than when the header is built, so logging in later
                // enables writing without rebuilding the list.
                if (ShareApplication.currentUser == null) {
                    showLoginDialog();
                } else {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), BookCommentSendActivity.class);
                    intent.putExtra("bookId", bookId);
                    // The request code is 1000, but onActivityResult below reacts only to the
                    // result code.
                    startActivityForResult(intent, 1000);
                }
            }
        });
        adapter.addHeaderView(sendView);
        // Keeps the header visible when an empty first page swaps in the empty view.
        adapter.setHeaderAndEmpty(true);
    }

    @Override
    protected String pageUrl() {
        return "https://api.bookshare.example/index.php?&c=Comment&a=getCommentList";
    }

    @Override
    protected void addPageParams(PostFormBuilder builder) {
        builder.addParams("mid", bookId);
    }

    @Override
    protected String pageToken() {
        // lastId is read when each request is built, so the token names the same page as the
        // posted "last_id"; for the first page it is "&mid=" + bookId + "&last_id=0".
        return ApiUrls.commentListUrl("&mid=" + bookId + "&last_id=" + lastId);
    }

    @Override
    protected List<?> parsePage(JSONObject data) {
        return BookJsonParser.parseComments(data.getJSONArray("list"));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // BookCommentSendActivity answers 1000 after a comment was posted.
        if (resultCode == 1000) {
            reload();
        }
    }
}
