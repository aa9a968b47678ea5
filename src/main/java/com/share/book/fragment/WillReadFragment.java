/*
 * Shows the users who favoured a book as a paged list in one tab of the book page. The parent
 * PagedListFragment drives loading and calls back here for the adapter, the endpoint, the form
 * parameters, the request token and the parsing of each page.
 */
package com.share.book.fragment;

import com.alibaba.fastjson.JSONObject;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.share.book.adapter.ReadRecordAdapter;
import com.share.book.api.ApiUrls;
import com.share.book.utils.BookJsonParser;
import com.zhy.http.okhttp.builder.PostFormBuilder;

import java.util.List;

/**
 * BookDetail's tab "收藏": the users who favoured the book (Book/willReadList, argument "bookId").
 */
public class WillReadFragment extends PagedListFragment {
    private String bookId;

    @Override
    protected void readArguments() {
        // Read from the "bookId" argument. Every page request and every token below is built from
        // it.
        bookId = getArguments().getString("bookId");
    }

    @Override
    protected BaseQuickAdapter createAdapter() {
        return new ReadRecordAdapter();
    }

    @Override
    protected String pageUrl() {
        return "https://api.bookshare.example/index.php?&c=Book&a=willReadList";
    }

    @Override
    protected void addPageParams(PostFormBuilder builder) {
        builder.addParams("bookId", bookId);
    }

    @Override
    protected String pageToken() {
        // The token covers the same bookId and the inherited lastId that the request sends. For
        // example, bookId 7 and lastId 20 give "&bookId=7&last_id=20".
        return ApiUrls.willReadListUrl("&bookId=" + bookId + "&last_id=" + lastId);
    }

    @Override
    protected List<?> parsePage(JSONObject data) {
        // Only the "list" array of the page data becomes rows. Any other keys in the data are
        // ignored.
        return BookJsonParser.parseWillReadRecords(data.getJSONArray("list"));
    }
}
