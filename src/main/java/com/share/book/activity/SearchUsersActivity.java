/*
 * Lets the user search for other users by keyword. Before a search it shows recent keywords kept
 * in shared preferences and hot words fetched from the server; after a search, the result list
 * replaces those tips. The edit box's IME search action, the search button and a tapped history or
 * hot tag all set the static searchKeyword and call search(), while the empty view reruns the
 * current keyword. search() writes the keyword back to the box, prepends it to the stored history,
 * posts it to the server and fills the adapter from the reply. Back press first returns from
 * results to the tips view, and only then finishes the activity.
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
import com.share.book.activity.base.BaseActivity;
import com.share.book.adapter.FollowFansPlainAdapter;
import com.share.book.api.ApiUrls;
import com.share.book.utils.BookJsonParser;
import com.share.book.utils.NetworkUtils;
import com.share.book.utils.SharedPrefs;
import com.share.book.utils.ToastUtils;
import com.share.book.view.MultiTagView;

import java.util.ArrayList;

import okhttp3.Call;

/**
 * 搜索界面
 */
public class SearchUsersActivity extends BaseActivity {

	private EditText searchEdit;
	private RecyclerView resultList;
	private LinearLayout tipsLayout, historyLayout, hotLayout;

	MultiTagView hotTagView;
	MultiTagView historyTagView;
	private ArrayList<String> historyWords = new ArrayList<String>();
	private ArrayList<String> hotWords = new ArrayList<String>();
	/**
	 * Static, so the value outlives this activity instance; it is the only keyword input search()
	 * reads.
	 */
	public static String searchKeyword = "";
	private FollowFansPlainAdapter adapter;
	private View noNetworkView, noNetworkIcon, emptyView;

	/**
	 * Paging cursor. At 0 a response replaces the adapter data, and a nonzero value makes the next
	 * response append. It is overwritten with last_id after each successful response.
	 */
	private int lastId = 0;
	private boolean haveNext = false;

	private void initViews() {
		searchEdit = (EditText) findViewById(R.id.edit_search);
		tipsLayout = (LinearLayout) findViewById(R.id.layout_tips);
		historyTagView = (MultiTagView) findViewById(R.id.mTagHistory);
		historyTagView.setShowAddButton(false);
		hotTagView = (MultiTagView) findViewById(R.id.mTagHot);
		hotTagView.setShowAddButton(false);
		historyLayout = (LinearLayout) findViewById(R.id.layout_history);
		hotLayout = (LinearLayout) findViewById(R.id.layout_hot);
		// Inflated against hotLayout's parent only for layout params and left unattached;
		// loadHotWords adds it into hotLayout when there is no network.
		noNetworkView = getLayoutInflater().inflate(R.layout.no_network_view, (ViewGroup) hotLayout.getParent(), false);
		noNetworkIcon = noNetworkView.findViewById(R.id.no_network_icon);
		resultList = (RecyclerView) findViewById(R.id.list_result);
		resultList.setLayoutManager(new LinearLayoutManager(activity));
		// The adapter shows this view when a search returns no users; tapping it reruns search()
		// with the current keyword.
		emptyView = getLayoutInflater().inflate(R.layout.empty_view, (ViewGroup) resultList.getParent(), false);
		emptyView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				search();
			}
		});
	}

	private void initAdapter() {
		adapter = new FollowFansPlainAdapter();
		adapter.openLoadAnimation(1);
		resultList.setAdapter(adapter);
	}

	/**
	 * Shows at most the first 10 stored entries as tags, which are the newest because saveHistory
	 * prepends, and writes the trimmed list back. Each kept word is followed by "####", so a, b
	 * and c are saved as "a####b####c####". split drops the trailing empty piece, so that
	 * separator adds no empty tag.
	 */
	private void loadHistory() {
		historyWords.clear();
		String history = SharedPrefs.getString("search_history_user_words");
		if (!TextUtils.isEmpty(history)) {
			historyLayout.setVisibility(View.VISIBLE);
			historyTagView.clearTags();
			// 搜索纪录以"####"分隔
			String[] historyArray = history.split("\\#\\#\\#\\#");
			// With 14 stored entries, count is 10 and the 4 oldest are dropped when the string is
			// rewritten below.
			int count = historyArray.length > 10 ? 10 : historyArray.length;
			String saved = "";
			for (int i = 0; i < count; i++) {
				historyWords.add(historyArray[i]);
				saved = saved + historyArray[i] + "####";
			}
			historyTagView.setTags(historyWords,R.drawable.tag_searched_bg,getResources().getColor(R.color.tag_searched));

			// 只存10个搜索纪录
			SharedPrefs.remove("search_history_user_words");
			SharedPrefs.putString("search_history_user_words", saved);
		} else {
			historyLayout.setVisibility(View.GONE);
		}
	}


	private void setListeners() {
		historyTagView.setonClick(new MultiTagView.OnTagClickListener() {

			@Override
			public void onTagClick(String tag, TextView view) {
					searchKeyword = tag;
					search();
			}
		});
		hotTagView.setonClick(new MultiTagView.OnTagClickListener() {

			@Override
			public void onTagClick(String tag, TextView view) {
					searchKeyword = tag;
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
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
				// The delete icon is shown once non-blank text is typed; this listener does not
				// hide it again.
				if (!TextUtils.isEmpty(charSequence.toString().trim()))
					findViewById(R.id.iv_delete).setVisibility(View.VISIBLE);
			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		});
		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				// Returns true only for the IME search action, consuming it, and other actions get
				// default handling.
				boolean ret = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					if (!TextUtils.isEmpty(searchEdit.getText().toString().trim())) {
						searchKeyword = searchEdit.getText().toString().trim();
						search();
					} else {
						ToastUtils.showToast("请输入搜索内容！");
					}
					ret = true;
				}

				return ret;
			}
		});
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.top_back:
				finish();
				break;
			case R.id.iv_delete:
				// Resets only the text and the keyword; the result list stays as it is.
				searchEdit.setText("");
				searchKeyword = "";
				break;
			case R.id.tv_search:
				if (!TextUtils.isEmpty(searchEdit.getText().toString().trim())) {
					searchKeyword = searchEdit.getText().toString().trim();
					search();
				} else {
					ToastUtils.showToast("请输入搜索内容！");
				}
				break;
			case R.id.clear_history:
				clearHistory();
				break;

			// The retry icon inside the no-network view reloads the hot words.
			case R.id.no_network_icon:
				loadHotWords();
				break;
			}
		}
	};

	/**
	 * With the key removed, loadHistory finds no history and hides the history section.
	 */
	private void clearHistory() {
		SharedPrefs.remove("search_history_user_words");
		loadHistory();
	}

	/**
	 * When nothing is stored, the keyword is written alone with no separator; later keywords are
	 * prepended, so saving "b" onto "a" gives "b####a". Example of the whole-entry check: with
	 * history "ab####c", keyword "a" is added because "####ab####c####" has no "####a####", while
	 * keyword "c" is skipped.
	 */
	private void saveHistory() {
		String history = SharedPrefs.getString("search_history_user_words");
		if (TextUtils.isEmpty(history)) {
			SharedPrefs.putString("search_history_user_words", searchKeyword);
		} else {
			// A keyword already stored as a whole entry is not added again. New words are
			// prepended, which keeps the newest entries first.
			if (!("####" + history + "####").contains("####" + searchKeyword + "####"))
				SharedPrefs.putString("search_history_user_words", searchKeyword + "####" + history);
		}
	}

	/**
	 * Writes the keyword into the box first, so a tapped tag shows as typed text. It saves history
	 * even when offline, and it resets lastId before the request, so the reply replaces the list
	 * instead of appending.
	 */
	private void search() {
		searchEdit.setText(searchKeyword);
		saveHistory();
		lastId = 0;
		if (!NetworkUtils.isNetworkAvailable(activity)) {
            ToastUtils.showToastRes(R.string.no_network);
		} else {
			showLoading();
			// Sends the keyword as name, plus a tk value that ApiUrls.searchUserUrl builds from
			// the same name.
			OkHttpUtils.post().url("https://api.app.example/index.php?&c=search&a=searchUser")
					.params(ApiUrls.commonParams())
					.addParams("name", searchKeyword)
					.addParams("tk", ApiUrls.searchUserUrl("&name=" + searchKeyword))
					.build().execute(new StringCallback() {
				@Override
				public void onResponse(String response, int id) {
					try {
						dismissLoading();
						JSONObject jsonObject = JSON.parseObject(response);
						if(jsonObject.getInteger("errorCode") == 0){
							tipsLayout.setVisibility(View.GONE);
							resultList.setVisibility(View.VISIBLE);
							// The user list is parsed again for each use. A null or empty result
							// clears the adapter and shows emptyView instead of an empty list.
							if (lastId == 0) {
								if (BookJsonParser.parseUsers(jsonObject.getJSONObject("data")
										.getJSONArray("list")) == null || BookJsonParser.parseUsers(jsonObject.getJSONObject("data")
										.getJSONArray("list")).size() == 0) {
									adapter.setNewData(null);
									adapter.setEmptyView(emptyView);
								} else {
									adapter.setNewData(BookJsonParser.parseUsers(jsonObject.getJSONObject("data")
											.getJSONArray("list")));
								}
							} else {
								adapter.addData(BookJsonParser.parseUsers(jsonObject.getJSONObject("data")
										.getJSONArray("list")));
							}
                            JSONObject dataObj = jsonObject.getJSONObject("data");
                            haveNext = dataObj.getBoolean("have_next");
                            // haveNext and lastId come from every successful response. Each search
                            // sets lastId back to 0, so its result is treated as a first page.
                            lastId = dataObj.getInteger("last_id");
						}else{
							ToastUtils.showToast(jsonObject.getString("errorMsg"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Called again after the try block, so the loading indicator also closes when
					// JSON parsing throws.
					dismissLoading();
				}

				@Override
				public void onError(Call call, Exception e, int id) {
					dismissLoading();
				}
			});
		}
	}


	/**
	 * Removes noNetworkView first, so repeated calls from the retry icon never attach it twice.
	 * Offline, it puts that view in hotLayout; otherwise it fetches the hot words, shows them as
	 * tags, and hides the section when the list is empty or the server returns an error code.
	 */
	private void loadHotWords() {
		hotLayout.removeView(noNetworkView);
		if (!NetworkUtils.isNetworkAvailable(activity)) {
			hotLayout.addView(noNetworkView);
		} else {
			OkHttpUtils.post().url("https://api.app.example/index.php?&c=Search&a=hotwords")
					.params(ApiUrls.commonParams())
					.addParams("tk", ApiUrls.hotwordsUrl(""))
					.build().execute(new StringCallback() {
				@Override
				public void onResponse(String response, int id) {
					try {
						JSONObject jsonObject = JSON.parseObject(response);
						if(jsonObject.getInteger("errorCode") == 0){
							// Replaces the hotWords list object instead of refilling it.
							hotWords = BookJsonParser.parseStringList(jsonObject.getJSONObject("data"));
							if (hotWords.size() > 0) {
								hotLayout.setVisibility(View.VISIBLE);
								hotTagView.clearTags();
								hotTagView.setTags(hotWords,R.drawable.tag_searched_bg,getResources().getColor(R.color.tag_searched));
							}else {
								hotLayout.setVisibility(View.GONE);
							}
						}else{
							hotLayout.setVisibility(View.GONE);
							ToastUtils.showToast(jsonObject.getString("errorMsg"));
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
	}

	@Override
	public void onBackPressed() {
		// While results are shown, back returns to the tips view and reloads history, so keywords
		// searched since then appear. A second press finishes the activity.
		if(resultList.getVisibility() == View.VISIBLE){
			loadHistory();
			resultList.setVisibility(View.GONE);
			tipsLayout.setVisibility(View.VISIBLE);
		}else {
			super.onBackPressed();
		}
	}

	/**
	 * Order matters: initViews must run first because every later step uses its views, and
	 * setListeners comes last because it needs noNetworkIcon and the tag views.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_book);
		initViews();
		initAdapter();
		loadHotWords();
		loadHistory();
		setListeners();
	}

}
