/*
 * Searches books by keyword against a remote service, showing saved history and hot keywords as
 * tappable tags until results arrive, then a paged result list. Every trigger (history or hot tag,
 * search button, IME search action, empty-view tap, load-more) funnels into search(), which reads
 * the shared static keyword and the lastId cursor, so callers set those first. History is one
 * SharedPrefs string joined by "####"; saveHistory prepends to it and loadHistory trims it to ten
 * entries. When the from_recommend extra is 1 or 0, results become checkable, and the chosen books
 * are either posted to a sheet or handed back to the caller.
 */
package com.share.book.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.share.book.R;
import com.share.book.adapter.SearchResultAdapter;
import com.share.book.activity.base.BaseActivity;
import com.share.book.api.ApiUrls;
import com.share.book.model.Chapter;
import com.share.book.utils.BookJsonParser;
import com.share.book.utils.NetworkUtils;
import com.share.book.utils.SharedPrefs;
import com.share.book.utils.ToastUtils;
import com.share.book.view.MultiTagView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

/**
 * Registers itself as its adapter's load-more and book-checked listener, so paging and selection
 * callbacks come straight back into this activity's fields.
 */
public class SearchBookActivity extends BaseActivity implements com.chad.library.adapter.base.BaseQuickAdapter.RequestLoadMoreListener, SearchResultAdapter.OnBookCheckedListener {

    /**
     * Static, so one value is shared by all instances and outlives the activity; search() sends
     * whatever it holds, and the delete icon resets it to empty.
     */
    public static String keyword = "";

    MultiTagView historyTags;
    MultiTagView hotTags;
    private EditText searchEdit;
    private LinearLayout tipsLayout;
    private LinearLayout historyLayout;
    private LinearLayout hotLayout;
    /**
     * Inflated once, then added to or removed from hotLayout by loadHotWords; its icon retries the
     * hot-word request.
     */
    private View noNetworkView;
    /**
     * Set as the adapter's empty view when a first page has no books; tapping it reruns search()
     * with the current keyword and lastId.
     */
    private View emptyView;
    private View noNetworkIcon;
    private RecyclerView resultList;
    private SearchResultAdapter resultAdapter;

    private ArrayList<String> historyWords = new ArrayList<>();
    private ArrayList<String> hotWords = new ArrayList<>();

    /**
     * Paging cursor sent as last_id. 0 asks for the first page, each successful response
     * replaces it with the server's last_id, and each new search sets it back to 0.
     */
    private int lastId = 0;
    /**
     * Copied from the server's have_next after each successful response and read by
     * onLoadMoreRequested; it starts false, so a load-more before any response ends paging at
     * once.
     */
    private boolean haveNext = false;

    /**
     * Books ticked in select mode, in tick order; add_to_sheet refuses to act while it is empty,
     * and mode 0 returns this list to the caller.
     */
    private ArrayList<Chapter> selectedBooks = new ArrayList<>();
    /**
     * key-isbn  value-isbn
     */
    private Map<String, String> selectedIsbns = new HashMap<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_book);
        // Views must be found before the adapter attaches to resultList, and the listeners are
        // bound last, after history and hot words have started loading.
        initViews();
        initAdapter();
        loadHotWords();
        loadHistory();
        bindListeners();
    }

    private void initViews() {
        searchEdit = (EditText) findViewById(R.id.edit_search);
        tipsLayout = (LinearLayout) findViewById(R.id.layout_tips);

        historyTags = (MultiTagView) findViewById(R.id.mTagHistory);
        historyTags.setShowAddButton(false);
        hotTags = (MultiTagView) findViewById(R.id.mTagHot);
        hotTags.setShowAddButton(false);

        historyLayout = (LinearLayout) findViewById(R.id.layout_history);
        hotLayout = (LinearLayout) findViewById(R.id.layout_hot);

        // Inflated against hotLayout's parent only to get layout params (attach is false); it
        // joins the hierarchy only when loadHotWords adds it.
        noNetworkView = getLayoutInflater().inflate(R.layout.no_network_view, (ViewGroup) hotLayout.getParent(), false);
        noNetworkIcon = noNetworkView.findViewById(R.id.no_network_icon);

        resultList = (RecyclerView) findViewById(R.id.list_result);
        resultList.setLayoutManager(new LinearLayoutManager(activity));
        //加入书单和推荐过来的，显示顶部提示
        if (getIntent().getIntExtra("from_recommend", 2) == 1
                || getIntent().getIntExtra("from_recommend", 2) == 0) {
            // getIntExtra falls back to 2 when the extra is absent, so the tip appears only when a
            // caller passes 1 or 0.
            findViewById(R.id.top_tip).setVisibility(View.VISIBLE);
        }


        // Inflated with resultList's parent for layout params only; the adapter attaches it when a
        // first page comes back empty.
        emptyView = getLayoutInflater().inflate(R.layout.empty_view, (ViewGroup) resultList.getParent(), false);
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retries with the current keyword and whatever lastId the last response left.
                search();
            }
        });
    }

    private void initAdapter() {
        // The adapter is given this activity, which implements its OnBookCheckedListener, so row
        // check changes reach onBookChecked.
        resultAdapter = new SearchResultAdapter(this);
        //加入书单和推荐的搜索书籍是可选择的
        if (getIntent().getIntExtra("from_recommend", 2) == 1
                || getIntent().getIntExtra("from_recommend", 2) == 0) {
            resultAdapter.setSelectMode(true);
        }
        // Hooks onLoadMoreRequested to the adapter's load-more trigger on resultList.
        resultAdapter.setOnLoadMoreListener(this, resultList);
        resultAdapter.openLoadAnimation(1);
        resultList.setAdapter(resultAdapter);
    }

    /**
     * Reads the ####-joined history, shows at most its first ten entries as tags, and rewrites
     * storage with just those entries, each followed by ####, so older entries are dropped for
     * good. Example: stored "c####b####a" shows c, b, a and is rewritten as "c####b####a####".
     * With nothing stored, the history section is hidden.
     */
    private void loadHistory() {
        int showCount = 10;
        historyWords.clear();
        String historys = SharedPrefs.getString("search_history_book_words");
        if (!TextUtils.isEmpty(historys)) {
            historyLayout.setVisibility(View.VISIBLE);
            historyTags.clearTags();
            String[] words = historys.split("\\#\\#\\#\\#");
            //只保留最近10条搜索记录
            showCount = words.length > 10 ? 10 : words.length;
            String newHistorys = "";
            for (int i = 0; i < showCount; i++) {
                historyWords.add(words[i]);
                newHistorys = newHistorys + words[i] + "####";
            }
            historyTags.setTags(historyWords, R.drawable.tag_searched_bg, getResources().getColor(R.color.tag_searched));
            // After this rewrite the stored string ends with a separator, even when saveHistory
            // wrote a single keyword without one.
            SharedPrefs.remove("search_history_book_words");
            SharedPrefs.putString("search_history_book_words", newHistorys);
        } else {
            historyLayout.setVisibility(View.GONE);
        }
    }


    private void bindListeners() {
        // Every keyword trigger sets keyword and resets lastId to 0 before search(), so a new
        // query starts at the first page and replaces the list rather than appending to it.
        historyTags.setonClick(new MultiTagView.OnTagClickListener() {
            @Override
            public void onTagClick(String content, TextView view) {
                keyword = content;
                lastId = 0;
                search();
            }
        });
        hotTags.setonClick(new MultiTagView.OnTagClickListener() {
            @Override
            public void onTagClick(String content, TextView view) {
                keyword = content;
                lastId = 0;
                search();
            }
        });

        findViewById(R.id.top_back).setOnClickListener(clickListener);
        findViewById(R.id.tv_search).setOnClickListener(clickListener);
        findViewById(R.id.iv_delete).setOnClickListener(clickListener);
        findViewById(R.id.clear_history).setOnClickListener(clickListener);
        noNetworkIcon.setOnClickListener(clickListener);

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!TextUtils.isEmpty(s.toString().trim())) {
                    findViewById(R.id.iv_delete).setVisibility(View.VISIBLE);
                } else {
                    // Emptying the box, by typing or through the delete icon, leaves the results
                    // for the tips view and reloads history so freshly saved keywords appear.
                    findViewById(R.id.iv_delete).setVisibility(View.INVISIBLE);
                    if (resultList.getVisibility() == View.VISIBLE) {
                        loadHistory();
                        resultList.setVisibility(View.GONE);
                        tipsLayout.setVisibility(View.VISIBLE);
                    }

                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (!TextUtils.isEmpty(searchEdit.getText().toString().trim())) {
                        keyword = searchEdit.getText().toString().trim();
                        lastId = 0;
                        search();
                    } else {
                        ToastUtils.showToast("请输入搜索内容！");
                    }

                    // Only the search action is consumed; other editor actions return false and
                    // get default handling.
                    return true;
                }
                return false;
            }
        });

        findViewById(R.id.add_to_sheet).setOnClickListener(clickListener);
    }

    /**
     * One handler shared by the back, search, delete, clear-history, add-to-sheet and no-network
     * views, dispatched on view id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.top_back:
                    finish();
                    break;
                case R.id.iv_delete:
                    // Setting empty text fires the TextWatcher, which already swaps the results
                    // for the tips view, so the check below then finds the list hidden.
                    searchEdit.setText("");
                    keyword = "";
                    if (resultList.getVisibility() == View.VISIBLE) {
                        loadHistory();
                        resultList.setVisibility(View.GONE);
                        tipsLayout.setVisibility(View.VISIBLE);
                    }
                    break;
                case R.id.tv_search:
                    if (!TextUtils.isEmpty(searchEdit.getText().toString().trim())) {
                        keyword = searchEdit.getText().toString().trim();
                        lastId = 0;
                        search();
                    } else {
                        ToastUtils.showToast("请输入搜索内容！");
                    }
                    break;
                case R.id.clear_history:
                    clearHistory();
                    break;
                case R.id.add_to_sheet:
                    // The selection is checked before the mode branch, so neither mode runs with
                    // nothing chosen.
                    if (selectedBooks.size() == 0) {
                        ToastUtils.showToast("请至少选择一本书");
                        break;
                    }
                    // Mode 1 posts the selected ISBNs to the sheet named by the sheet_id extra;
                    // mode 0 returns the chosen Chapter list with result code 1001 and closes.
                    if (getIntent().getIntExtra("from_recommend", 2) == 1) {
                        addBooksToSheet();
                    } else if (getIntent().getIntExtra("from_recommend", 2) == 0) {
                        Intent intent = new Intent();
                        intent.putExtra("select_books", selectedBooks);
                        setResult(1001, intent);
                        finish();
                    }
                    break;
                case R.id.no_network_icon:
                    // Retry for the hot words from the no-network view.
                    loadHotWords();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Once the key is removed, loadHistory finds nothing and hides the history section.
     */
    private void clearHistory() {
        SharedPrefs.remove("search_history_book_words");
        loadHistory();
    }

    /**
     * New keywords are prepended, so the stored string lists the newest first. A keyword already
     * stored as a whole entry is not added again. When nothing is stored, the keyword is written
     * alone without a separator, and loadHistory appends one later.
     */
    private void saveHistory() {
        String historys = SharedPrefs.getString("search_history_book_words");
        if (TextUtils.isEmpty(historys)) {
            SharedPrefs.putString("search_history_book_words", keyword);
        } else if (!("####" + historys + "####").contains("####" + keyword + "####")) {
            historys = keyword + "####" + historys;
            SharedPrefs.putString("search_history_book_words", historys);
        }
    }

    /**
     * Echoes keyword into the box and saves it to history before the network check, so an offline
     * attempt is still recorded. On success a first page (lastId 0) replaces the list or shows
     * emptyView, a later page is appended, and the response's have_next and last_id set the paging
     * state for the next load-more.
     */
    private void search() {
        searchEdit.setText(keyword);
        saveHistory();
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            ToastUtils.showToastRes(R.string.no_network);
            return;
        }
        showLoading();
        // The tk value is built by ApiUrls.searchUrl from the same last_id and name, so both must
        // come from the same lastId and keyword.
        OkHttpUtils.post()
                .url("https://service.bookapp.example/index.php?&c=Search&a=search")
                .params(ApiUrls.commonParams())
                .addParams("last_id", lastId + "")
                .addParams("name", keyword)
                .addParams("tk", ApiUrls.searchUrl("&last_id=" + lastId + "&name=" + keyword))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onResponse(String response, int id) {
                        try {
                            // Loading is dismissed again after the try block, so it is cleared on
                            // success, on a server error and on a caught parse failure.
                            dismissLoading();
                            JSONObject responseJson = JSON.parseObject(response);
                            if (responseJson.getInteger("errorCode") == 0) {
                                tipsLayout.setVisibility(View.GONE);
                                resultList.setVisibility(View.VISIBLE);
                                // lastId still holds the cursor this request sent, because it is
                                // only replaced below, so 0 here marks a first page.
                                if (lastId == 0) {
                                    if (BookJsonParser.parseBooks(responseJson.getJSONObject("data")) == null
                                            || BookJsonParser.parseBooks(responseJson.getJSONObject("data")).size() == 0) {
                                        resultAdapter.setNewData(null);
                                        resultAdapter.setEmptyView(emptyView);
                                    } else {
                                        resultAdapter.setNewData(BookJsonParser.parseBooks(responseJson.getJSONObject("data")));
                                    }
                                } else {
                                    resultAdapter.addData(BookJsonParser.parseBooks(responseJson.getJSONObject("data")));
                                }

                                JSONObject data = responseJson.getJSONObject("data");
                                // The cursor and flag change only on success; a server error or a
                                // caught parse failure leaves the paging state as it was.
                                haveNext = data.getBoolean("have_next");
                                lastId = data.getInteger("last_id");


                                // The add button appears only after a successful search, and only
                                // in modes 1 and 0.
                                if (getIntent().getIntExtra("from_recommend", 2) == 1
                                        || getIntent().getIntExtra("from_recommend", 2) == 0) {
                                    findViewById(R.id.add_to_sheet).setVisibility(View.VISIBLE);
                                } else {
                                    findViewById(R.id.add_to_sheet).setVisibility(View.GONE);
                                }

                            } else {
                                // The server's own message is shown, and the current list and view
                                // state are kept.
                                ToastUtils.showToast(responseJson.getString("errorMsg"));
                            }

                        } catch (JSONException e) {
                            // A malformed body is only logged, and no message is shown.
                            e.printStackTrace();
                        }
                        dismissLoading();
                    }


                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // A failed request only hides loading; no message is shown and lastId is
                        // unchanged.
                        dismissLoading();
                    }
                });
    }


    /**
     * Removes any earlier no-network view first, so repeated retries never add it twice; when
     * offline it adds that view, whose icon calls back here. On success a non-empty list refills
     * the hot tags, while an empty list or a server error hides the section.
     */
    private void loadHotWords() {
        hotLayout.removeView(noNetworkView);
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            hotLayout.addView(noNetworkView);
            return;
        }
        OkHttpUtils.post()
                .url("https://service.bookapp.example/index.php?&c=Search&a=hotwords")
                .params(ApiUrls.commonParams())
                .addParams("tk", ApiUrls.hotwordsUrl(""))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onResponse(String response, int id) {
                        try {
                            JSONObject responseJson = JSON.parseObject(response);
                            if (responseJson.getInteger("errorCode") == 0) {
                                // Replaces the list object instead of filling the existing one.
                                hotWords = BookJsonParser.parseStringList(responseJson.getJSONObject("data"));
                                if (hotWords.size() > 0) {
                                    hotLayout.setVisibility(View.VISIBLE);
                                    hotTags.clearTags();
                                    hotTags.setTags(hotWords, R.drawable.tag_searched_bg, getResources().getColor(R.color.tag_searched));
                                } else {
                                    hotLayout.setVisibility(View.GONE);
                                }

                            } else {
                                hotLayout.setVisibility(View.GONE);
                                ToastUtils.showToast(responseJson.getString("errorMsg"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        dismissLoading();
                    }


                    @Override
                    public void onError(Call call, Exception e, int id) {
                        dismissLoading();
                    }
                });


    }


    /**
     * Posts the comma-joined ISBNs with the caller's sheet_id; on success it returns
     * back_add_success true with result code 1002 and closes, otherwise it shows the server's
     * message and stays open.
     */
    private void addBooksToSheet() {

        if (!NetworkUtils.isNetworkAvailable(activity)) {
            ToastUtils.showToastRes(R.string.no_network);
            return;
        }
        showLoading();
        // joinIsbns is called once for the isbns parameter and once inside the tk value; both
        // calls read the same map, so they give the same string.
        OkHttpUtils.post()
                .url("https://service.bookapp.example/index.php?&c=Book&a=addBookToBookSheet")
                .params(ApiUrls.commonParams())
                .addParams("isbns", joinIsbns())
                .addParams("sheet_id", getIntent().getStringExtra("sheet_id"))
                .addParams("tk", ApiUrls.addBookToBookSheetUrl("&isbns=" + joinIsbns() + "&sheet_id=" + getIntent().getStringExtra("sheet_id")))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onResponse(String response, int id) {
                        try {
                            dismissLoading();
                            JSONObject responseJson = JSON.parseObject(response);
                            if (responseJson.getInteger("errorCode") == 0) {
                                Intent intent = new Intent();
                                intent.putExtra("back_add_success", true);
                                setResult(1002, intent);
                                finish();
                            } else {
                                ToastUtils.showToast(responseJson.getString("errorMsg"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        dismissLoading();
                    }


                    @Override
                    public void onError(Call call, Exception e, int id) {
                        dismissLoading();
                    }
                });

    }


    /**
     * Appends each value followed by a comma, then cuts the last character, so values a and b give
     * "a,b". The order follows HashMap iteration, not the order in which books were ticked.
     */
    private String joinIsbns() {
        StringBuilder sb = new StringBuilder();
        for (String book : selectedIsbns.values()) {
            sb.append(book).append(",");
        }
        return sb.toString().substring(0, sb.toString().length() - 1);
    }


    /**
     * Keeps selectedBooks and selectedIsbns in step; the map uses book.getUrl() as both key and
     * value, so two ticked books with the same getUrl() share one map entry while the list holds
     * both.
     */
    @Override
    public void onBookChecked(boolean isChecked, Chapter book) {
        if (isChecked) {
            selectedBooks.add(book);
            selectedIsbns.put(book.getUrl(), book.getUrl());
        } else {
            selectedBooks.remove(book);
            selectedIsbns.remove(book.getUrl());
        }
    }


    /**
     * With no further page the adapter is told loading has ended; otherwise search() runs with the
     * last_id from the previous response as its cursor and appends when that cursor is not 0.
     */
    @Override
    public void onLoadMoreRequested() {
        if (!haveNext) {
            resultAdapter.loadMoreEnd();
        } else {
            //load more
            search();
        }
    }

    /**
     * Back first leaves the results for the tips view with refreshed history; only when no results
     * are shown does it close the activity.
     */
    @Override
    public void onBackPressed() {
        if (resultList.getVisibility() == View.VISIBLE) {
            loadHistory();
            resultList.setVisibility(View.GONE);
            tipsLayout.setVisibility(View.VISIBLE);
        } else {
            super.onBackPressed();
        }
    }

}
