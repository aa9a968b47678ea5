package com.share.book.fragment;

import com.alibaba.fastjson.JSONObject;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.share.book.adapter.SearchResultAdapter;
import com.share.book.utils.BookJsonParser;

import java.util.List;

/**
 * CategoryDetail's tabs "热门" and "最新": the category's books as a plain book list
 * (Book/bookByCategory with the arguments "category_id" and "type" hot or new). Same request and
 * refresh as CategoryBookFragment, shown as SearchResultAdapter rows.
 */
public class CategoryBookListFragment extends CategoryBookFragment {

    @Override
    protected BaseQuickAdapter createAdapter() {
        return new SearchResultAdapter();
    }

    @Override
    protected List<?> parsePage(JSONObject data) {
        return BookJsonParser.parseBooks(data);
    }
}
