/*
 * Lists, page by page, the users the server's fans list returns for the user id given as "uid",
 * reusing PagedListFragment's loading with a user adapter and parser.
 */
package com.share.book.fragment;

import com.alibaba.fastjson.JSONObject;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.share.book.adapter.FollowFansAdapter;
import com.share.book.api.ApiUrls;
import com.share.book.utils.BookJsonParser;
import com.zhy.http.okhttp.builder.PostFormBuilder;

import java.util.List;

/**
 * FollowFansActivity's tab "粉丝": the fans of the user "uid" (User/fansList), like FollowFragment.
 */
public class FansFollowFragment extends PagedListFragment {
    private String uid;

    @Override
    protected void readArguments() {
        uid = getArguments().getString("uid");
    }

    @Override
    protected BaseQuickAdapter createAdapter() {
        return new FollowFansAdapter();
    }

    @Override
    protected String pageUrl() {
        return "https://api.bookshare.example/index.php?&c=User&a=fansList";
    }

    @Override
    protected void addPageParams(PostFormBuilder builder) {
        builder.addParams("uid", uid);
    }

    @Override
    protected String pageToken() {
        // The token's query puts last_id before uid, the reverse of the posted params. lastId is
        // read at request time, so the first page gives "&last_id=0&uid=" + uid.
        return ApiUrls.fansListUrl("&last_id=" + lastId + "&uid=" + uid);
    }

    @Override
    protected List<?> parsePage(JSONObject data) {
        return BookJsonParser.parseUsers(data.getJSONArray("list"));
    }
}
