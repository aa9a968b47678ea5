/*
 * Searches users by keyword and shows the matches in a single-page list, with saved search history
 * as tappable tags in a tips view while no results are shown. History tags, the search button and
 * the IME search action each set the static keyword and call search(), which echoes it into the
 * box, records history and posts the request. History is one SharedPrefs string joined by "####":
 * saveHistory prepends to it and loadHistory trims it to ten entries. There is no paging cursor
 * and no row selection, so each response replaces the whole list.
 */
package com.share.book.activity;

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
import com.share.book.adapter.FollowFansAdapter2;
import com.share.book.activity.base.BaseActivity;
import com.share.book.api.ApiUrls;
import com.share.book.utils.BookJsonParser;
import com.share.book.utils.NetworkUtils;
import com.share.book.utils.SharedPrefs;
import com.share.book.utils.ToastUtils;
import com.share.book.view.MultiTagView;

import java.util.ArrayList;

import okhttp3.Call;

/**
 * No adapter callbacks are implemented, so results arrive only through search().
 */
public class SearchUserActivity extends BaseActivity{
    /**
     * Static, so one value is shared by all instances and outlives the activity; the delete icon
     * resets it to empty.
     */
    public static String keyword = "";

    MultiTagView historyTags;
    MultiTagView hotTags;
    private EditText searchEdit;
    private LinearLayout tipsLayout;
    private LinearLayout historyLayout;
    private LinearLayout hotLayout;
    private View noNetworkView;
    /**
     * Set as the adapter's empty view when a search finds no users; tapping it reruns search()
     * with the current keyword.
     */
    private View emptyView;
    private View noNetworkIcon;
    private RecyclerView resultList;
    private FollowFansAdapter2 resultAdapter;

    private ArrayList<String> historyWords = new ArrayList<>();
    private ArrayList<String> hotWords = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_user);
        initViews();
        initAdapter();
        // History must load after initViews, because it writes into the tag and layout views found
        // there.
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

        noNetworkView = getLayoutInflater().inflate(R.layout.no_network_view, (ViewGroup) hotLayout.getParent(), false);
        noNetworkIcon = noNetworkView.findViewById(R.id.no_network_icon);

        resultList = (RecyclerView) findViewById(R.id.list_result);
        resultList.setLayoutManager(new LinearLayoutManager(activity));


        emptyView = getLayoutInflater().inflate(R.layout.empty_view, (ViewGroup) resultList.getParent(), false);
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
    }

    private void initAdapter() {
        // No load-more listener is registered, so the list never requests further pages.
        resultAdapter = new FollowFansAdapter2();
        resultAdapter.openLoadAnimation(1);
        resultList.setAdapter(resultAdapter);
    }

    /**
     * Shows at most the first ten ####-separated entries and rewrites storage with only those,
     * each followed by ####. Example: twelve stored words keep the newest ten, and "x####y"
     * becomes "x####y####". With nothing stored, the history section is hidden.
     */
    private void loadHistory() {
        int showCount = 10;
        historyWords.clear();
        String historys = SharedPrefs.getString("search_history_user_words");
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
            SharedPrefs.remove("search_history_user_words");
            SharedPrefs.putString("search_history_user_words", newHistorys);
        } else {
            historyLayout.setVisibility(View.GONE);
        }
    }


    private void bindListeners() {
        // Unlike book search there is no cursor to reset; the tag text becomes the keyword and
        // search() runs at once.
        historyTags.setonClick(new MultiTagView.OnTagClickListener() {
            @Override
            public void onTagClick(String content, TextView view) {
                keyword = content;
                search();
            }
        });
        hotTags.setonClick(new MultiTagView.OnTagClickListener() {
            @Override
            public void onTagClick(String content, TextView view) {
                keyword = content;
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
                    // Emptying the box leaves the results for the tips view and reloads history so
                    // new keywords appear.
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
                        search();
                    } else {
                        ToastUtils.showToast("请输入搜索内容！");
                    }

                    // Only the search action is consumed; other actions return false for default
                    // handling.
                    return true;
                }
                return false;
            }
        });
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.top_back:
                    finish();
                    break;
                case R.id.iv_delete:
                    // Empty text fires the TextWatcher, which already restores the tips view, so
                    // the check below then finds the list hidden.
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
                        search();
                    } else {
                        ToastUtils.showToast("请输入搜索内容！");
                    }
                    break;
                case R.id.clear_history:
                    clearHistory();
                    break;
                default:
                    break;
            }
        }
    };

    private void clearHistory() {
        // With the key gone, loadHistory hides the history section.
        SharedPrefs.remove("search_history_user_words");
        loadHistory();
    }

    private void saveHistory() {
        String historys = SharedPrefs.getString("search_history_user_words");
        if (TextUtils.isEmpty(historys)) {
            SharedPrefs.putString("search_history_user_words", keyword);
        } else if (!historys.contains(keyword)) {
            historys = keyword + "####" + historys;
            SharedPrefs.putString("search_history_user_words", historys);
        }
    }

    /**
     * Saves history before the network check, so an offline attempt is still recorded. A
     * successful response always replaces the list with data.list, or shows emptyView when that
     * list parses to null or is empty.
     */
    private void search() {
        searchEdit.setText(keyword);
        saveHistory();
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            ToastUtils.showToastRes(R.string.no_network);
            return;
        }
        showLoading();
        // Sends only the common parameters and the name, with no cursor, so one request returns
        // the whole result shown.
        OkHttpUtils.post()
                .url("https://service.bookapp.example/index.php?&c=search&a=searchUser")
                .params(ApiUrls.commonParams())
                .addParams("name", keyword)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onResponse(String response, int id) {
                        try {
                            // Loading is dismissed again after the try block, so a caught parse
                            // failure still clears it.
                            dismissLoading();
                            JSONObject responseJson = JSON.parseObject(response);
                            if (responseJson.getInteger("errorCode") == 0) {
                                tipsLayout.setVisibility(View.GONE);
                                resultList.setVisibility(View.VISIBLE);
                                JSONObject data = responseJson.getJSONObject("data");
                                // Results come from the list array under data, not from data
                                // itself as in book search.
                                if (BookJsonParser.parseUsers(data.getJSONArray("list")) == null
                                        || BookJsonParser.parseUsers(data.getJSONArray("list")).size() == 0) {
                                    resultAdapter.setNewData(null);
                                    resultAdapter.setEmptyView(emptyView);
                                } else {
                                    resultAdapter.setNewData(BookJsonParser.parseUsers(data.getJSONArray("list")));
                                }
                            } else {
                                ToastUtils.showToast(responseJson.getString("errorMsg"));
                            }

                        } catch (JSONException e) {
                            // A malformed body is only logged; the current view stays as it was.
                            e.printStackTrace();
                        }
                        dismissLoading();
                    }


                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // A failed request only hides loading, with no message.
                        dismissLoading();
                    }
                });
    }


    /**
     * Back first returns from results to the tips view with refreshed history; only with no
     * results shown does it close the activity.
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
