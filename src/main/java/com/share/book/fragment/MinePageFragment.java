/*
 * Builds the signed-in user's profile page, filling the header, counters and wallet figures from
 * one POST per load. Many rows open other screens through one shared click listener. loadData
 * fills the page and is called on first creation, on pull-to-refresh and when the profile editor
 * returns; online it fetches and caches the response, offline it replays the cached copy. Both
 * paths end in showUserInfo, which writes to the views found by initViews, so initViews runs
 * first. The activity field is set in onAttach and serves as the Context for connectivity checks
 * and many intents.
 */
package com.share.book.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;
import com.share.book.R;
import com.share.book.activity.BookFavListActivity;
import com.share.book.activity.FeedBackActivity;
import com.share.book.activity.FollowFansActivity;
import com.share.book.activity.FreezeFeeListActivity;
import com.share.book.activity.MainActivity;
import com.share.book.activity.MyDepositActivity;
import com.share.book.activity.MyOrderActivity;
import com.share.book.activity.MyShelfActivity;
import com.share.book.activity.PersonEditActivity;
import com.share.book.activity.SettingActivity;
import com.share.book.activity.ShareApplication;
import com.share.book.activity.SheetFavActivity;
import com.share.book.activity.ShoppingMallActivity;
import com.share.book.activity.WebPageActivity;
import com.share.book.activity.base.BaseFragment;
import com.share.book.api.ApiUrls;
import com.share.book.model.BookInfo;
import com.share.book.utils.BookJsonParser;
import com.share.book.utils.FileUtils;
import com.share.book.utils.ImageLoader;
import com.share.book.utils.NetworkUtils;
import com.share.book.utils.ShareHelper;
import com.share.book.utils.SharedPrefs;
import com.share.book.utils.ToastUtils;

import okhttp3.Call;

public class MinePageFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Assigned in onAttach; loadData and onResume pass it to the connectivity check and several
     * rows use it as the intent context, so it is null before attachment.
     */
    private Activity activity;
    private View rootView;
    private SwipeRefreshLayout refreshLayout;
    private ImageView avatarView, genderView;
    private TextView nameText, idText, registerTimeText, followText, fansText, shelfNumText,
            borrowText, depositText, freezeText, cartNumText;
    private TextView sheetNumText, favNumText;
    /**
     * Latest user parsed from either the network response or the offline cache; replaced on each
     * successful load.
     */
    private BookInfo userInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views, data and listeners are set up once; later calls only detach the cached view from
        // its previous parent, so coming back to this page does not reload by itself. Reloads come
        // from pull-to-refresh or onActivityResult.
        if(rootView==null) {
            rootView = inflater.inflate(R.layout.fragment_mine, container, false);
            initViews();
            loadData();
            bindClickListeners();
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if(parent!=null) {
                parent.removeView(rootView);
            }
        }
        return rootView;
    }

    private void bindClickListeners() {
        rootView.findViewById(R.id.edit_person_info).setOnClickListener(clickListener);
        avatarView.setOnClickListener(clickListener);
        rootView.findViewById(R.id.layout_borrow).setOnClickListener(clickListener);
        rootView.findViewById(R.id.layout_fans).setOnClickListener(clickListener);
        rootView.findViewById(R.id.layout_follow).setOnClickListener(clickListener);
        rootView.findViewById(R.id.layout_shelf).setOnClickListener(clickListener);
        // depositText and freezeText carry the ids my_deposit and my_freeze, which clickListener
        // handles alongside layout_deposit and layout_freeze.
        depositText.setOnClickListener(clickListener);
        freezeText.setOnClickListener(clickListener);
        rootView.findViewById(R.id.layout_deposit).setOnClickListener(clickListener);
        rootView.findViewById(R.id.layout_freeze).setOnClickListener(clickListener);
        rootView.findViewById(R.id.my_borrow_order).setOnClickListener(clickListener);
        rootView.findViewById(R.id.my_borrow_order_cancel).setOnClickListener(clickListener);
        rootView.findViewById(R.id.my_borrow_order_get_book).setOnClickListener(clickListener);
        rootView.findViewById(R.id.my_borrow_order_return_book).setOnClickListener(clickListener);
        rootView.findViewById(R.id.my_borrow_order_finished).setOnClickListener(clickListener);
        rootView.findViewById(R.id.my_lend_order).setOnClickListener(clickListener);
        rootView.findViewById(R.id.my_lend_order_cancel).setOnClickListener(clickListener);
        rootView.findViewById(R.id.my_lend_order_get_book).setOnClickListener(clickListener);
        rootView.findViewById(R.id.my_lend_order_return_book).setOnClickListener(clickListener);
        rootView.findViewById(R.id.my_lend_order_finished).setOnClickListener(clickListener);
        rootView.findViewById(R.id.borrow_service).setOnClickListener(clickListener);
        rootView.findViewById(R.id.question_service).setOnClickListener(clickListener);
        rootView.findViewById(R.id.service_payback).setOnClickListener(clickListener);
        rootView.findViewById(R.id.setting_service).setOnClickListener(clickListener);
        rootView.findViewById(R.id.setting_feedback).setOnClickListener(clickListener);
        rootView.findViewById(R.id.setting_contact_us).setOnClickListener(clickListener);
        rootView.findViewById(R.id.setting_about_us).setOnClickListener(clickListener);
        rootView.findViewById(R.id.setting_share).setOnClickListener(clickListener);
        rootView.findViewById(R.id.my_freeze).setOnClickListener(clickListener);
        rootView.findViewById(R.id.layout_fav).setOnClickListener(clickListener);
        rootView.findViewById(R.id.layout_sheet).setOnClickListener(clickListener);
        rootView.findViewById(R.id.layout_shelf).setOnClickListener(clickListener);
        rootView.findViewById(R.id.my_deposit).setOnClickListener(clickListener);
        rootView.findViewById(R.id.layout_mall).setOnClickListener(clickListener);
        // cartNumText has the id setting_mall, which clickListener handles together with
        // layout_mall.
        cartNumText.setOnClickListener(clickListener);
    }

    private void loadData() {

        if (!NetworkUtils.isNetworkAvailable(activity)) {
            // Offline: show the cached page data, if any
            refreshLayout.setRefreshing(false);
            String jsonCache = FileUtils.readOfflineData("minepage.json");
            if (!TextUtils.isEmpty(jsonCache)) {
                JSONObject json = JSON.parseObject(jsonCache);
                int errorCode = json.getInteger("errorCode");
                // Only a cached response whose errorCode is 0 is replayed; the toast below is
                // shown whether or not a cache existed.
                if (errorCode==0) {
                    JSONObject data = json.getJSONObject("data");
                    userInfo = BookJsonParser.parseUserDetail(data.getJSONObject("user"));
                    showUserInfo(userInfo, data.getJSONObject("wallet"));
                }
            } else {
                dismissLoading();
            }
            ToastUtils.showToastRes(R.string.no_network);
        } else {

            // The loading indicator is shown before the user check, so the no-user branch below
            // has to dismiss it again.
            showLoading();
            if (ShareApplication.currentUser != null) {

                // uid is the current user's getBookId value, and tk is built by ApiUrls.myPageUrl
                // from that same uid.
                OkHttpUtils.post()
                        .url("https://api.bookshare.example/index.php?&c=User&a=myPage")
                        .params(ApiUrls.commonParams())
                        .addParams("uid", ShareApplication.currentUser.getBookId())
                        .addParams("tk", ApiUrls.myPageUrl("&uid=" + ShareApplication.currentUser.getBookId()))
                        .build()
                        .execute(new StringCallback() {
                            @Override
                            public void onResponse(final String response, int id) {
                                try {
                                    // The spinner stops as soon as any response arrives, before
                                    // parsing, so it also stops for error codes and bodies that
                                    // fail to parse.
                                    refreshLayout.setRefreshing(false);
                                    JSONObject jsonObject = JSON.parseObject(response);
                                    if (jsonObject.getInteger("errorCode")==0) {
                                        JSONObject data = jsonObject.getJSONObject("data");
                                        // cart_num is shown here, but onResume overwrites
                                        // cartNumText from the shoppingmall_num preference
                                        // whenever the fragment resumes.
                                        cartNumText.setText(data.getString("cart_num"));
                                        userInfo = BookJsonParser.parseUserDetail(data.getJSONObject("user"));
                                        showUserInfo(userInfo, data.getJSONObject("wallet"));
                                        // Keep the response for offline use
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                FileUtils.saveOfflineData("minepage.json", response);
                                            }
                                        }).start();
                                    } else {
                                        ToastUtils.showToast(jsonObject.getString("errorMsg"));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // Reached after both the success path and a caught JSONException,
                                // so the loading indicator closes once a response arrives.
                                dismissLoading();
                            }

                            @Override
                            public void onError(Call call, Exception e, int id) {
                                Log.e("EMClient", Log.getStackTraceString(e));
                                dismissLoading();
                                refreshLayout.setRefreshing(false);
                            }
                        });
            } else {
                // No request runs without a user, so both indicators are cleared here.
                dismissLoading();
                refreshLayout.setRefreshing(false);
            }
        }
    }

    private void initViews() {
        // Finds every view that showUserInfo and bindClickListeners later use; these fields stay
        // null until this runs.
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeLayout);
        // A pull gesture then calls onRefresh, which reloads through loadData.
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeColors(Color.rgb(47, 223, 189));
        avatarView = (ImageView) rootView.findViewById(R.id.my_avata);
        genderView = (ImageView) rootView.findViewById(R.id.user_gendar);
        nameText = (TextView) rootView.findViewById(R.id.my_name);
        idText = (TextView) rootView.findViewById(R.id.my_id);
        registerTimeText = (TextView) rootView.findViewById(R.id.my_register_time);
        followText = (TextView) rootView.findViewById(R.id.my_follow);
        fansText = (TextView) rootView.findViewById(R.id.my_fans);
        shelfNumText = (TextView) rootView.findViewById(R.id.my_shelf_num);
        sheetNumText = (TextView) rootView.findViewById(R.id.my_sheet_num);
        favNumText = (TextView) rootView.findViewById(R.id.my_fav_num);
        borrowText = (TextView) rootView.findViewById(R.id.my_borrow);
        depositText = (TextView) rootView.findViewById(R.id.my_deposit);
        freezeText = (TextView) rootView.findViewById(R.id.my_freeze);
        cartNumText = (TextView) rootView.findViewById(R.id.setting_mall);
    }

    /**
     * Fills the header from a BookInfo whose getters are reused for user fields. getAuthorName
     * supplies the avatar image, getWordTotal the registration text, getScore the follow count and
     * getRating the fan count. wallet is the "wallet" object and must hold "freeze" and
     * "available".
     */
    private void showUserInfo(BookInfo userInfo, JSONObject wallet) {

        ImageLoader.loadImage(context, userInfo.getAuthorName(), avatarView);
        // getCoverUrl carries the gender value here: "1" selects the male icon and any other value
        // the female one.
        if (userInfo.getCoverUrl().equals("1")) {
            genderView.setImageResource(R.mipmap.male);
        } else {
            genderView.setImageResource(R.mipmap.female);
        }

        // Other counts come from BookInfo getters as well: shelfNumText from getSource, borrowText
        // from getRegion, favNumText from getSubtitle and sheetNumText from getAlias.
        nameText.setText(userInfo.getBookName());
        idText.setText("书同号: " + userInfo.getBookId());
        registerTimeText.setText("入驻: " + userInfo.getWordTotal());
        followText.setText(userInfo.getScore());
        fansText.setText(userInfo.getRating());
        shelfNumText.setText(userInfo.getSource());
        borrowText.setText(userInfo.getRegion());
        favNumText.setText(userInfo.getSubtitle());
        sheetNumText.setText(userInfo.getAlias());
        // Both wallet values are shown as the strings the server sent, without formatting;
        // depositText shows the available amount.
        freezeText.setText(wallet.getString("freeze"));
        depositText.setText(wallet.getString("available"));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // The request codes match those passed in clickListener: 4352 for the settings screen and
        // 4353 for the profile editor.
        switch (requestCode) {
            case 4352:
                // Only an OK result that carries logout=true switches MainActivity to tab 0; other
                // results from settings are ignored.
                if (resultCode == Activity.RESULT_OK && data.getBooleanExtra("logout", false)) {
                    MainActivity.instance.switchTab(0);
                }
                break;
            case 4353:
                // Returning from the profile editor reloads the page whatever the result code, so
                // edits show at once. The avatar opens the same editor with plain startActivity,
                // so no reload follows it.
                loadData();
                break;
            default:
                break;
        }
    }

    /**
     * The mall entries and every case that adds "uid" check for a signed-in user and show the
     * login dialog instead.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A new Intent per click; each case sets the target and extras, and cases that return
            // early for the login dialog never start it.
            Intent intent = new Intent();
            switch (v.getId()) {
                case R.id.edit_person_info:
                    intent.setClass(activity, PersonEditActivity.class);
                    // Started for result with 4353 so onActivityResult reloads the page
                    // afterwards.
                    startActivityForResult(intent, 4353);
                    break;
                case R.id.my_avata:
                    intent.setClass(activity, PersonEditActivity.class);
                    startActivity(intent);
                    break;
                case R.id.layout_fav:
                    if(ShareApplication.currentUser==null) {
                        showLoginDialog();
                        return;
                    }
                    intent.setClass(activity, BookFavListActivity.class);
                    // Screens that list the user's own items receive the current user's getBookId
                    // value as uid.
                    intent.putExtra("uid", ShareApplication.currentUser.getBookId());
                    startActivity(intent);
                    break;
                case R.id.layout_sheet:
                    if(ShareApplication.currentUser==null) {
                        showLoginDialog();
                        return;
                    }
                    intent.setClass(activity, SheetFavActivity.class);
                    intent.putExtra("uid", ShareApplication.currentUser.getBookId());
                    startActivity(intent);
                    break;
                case R.id.layout_shelf:
                    if(ShareApplication.currentUser==null) {
                        showLoginDialog();
                        return;
                    }
                    intent.setClass(context, MyShelfActivity.class);
                    intent.putExtra("uid", ShareApplication.currentUser.getBookId());
                    startActivity(intent);
                    break;
                case R.id.layout_follow:
                    if(ShareApplication.currentUser==null) {
                        showLoginDialog();
                        return;
                    }
                    intent.setClass(context, FollowFansActivity.class);
                    intent.putExtra("uid", ShareApplication.currentUser.getBookId());
                    // FollowFansActivity serves three rows, and current_tab picks its opening tab:
                    // 0 for layout_follow, 1 for layout_fans, 2 for layout_borrow.
                    intent.putExtra("current_tab", 0);
                    startActivity(intent);
                    break;
                case R.id.layout_fans:
                    if(ShareApplication.currentUser==null) {
                        showLoginDialog();
                        return;
                    }
                    intent.setClass(context, FollowFansActivity.class);
                    intent.putExtra("uid", ShareApplication.currentUser.getBookId());
                    intent.putExtra("current_tab", 1);
                    startActivity(intent);
                    break;
                case R.id.layout_borrow:
                    if(ShareApplication.currentUser==null) {
                        showLoginDialog();
                        return;
                    }
                    intent.setClass(context, FollowFansActivity.class);
                    intent.putExtra("uid", ShareApplication.currentUser.getBookId());
                    intent.putExtra("current_tab", 2);
                    startActivity(intent);
                    break;
                // Order rows all open MyOrderActivity: borrow_type is 0 for the my_borrow_order
                // rows and 1 for the my_lend_order rows. current_tab is 0, 1, 2 or 3 by row, and
                // each plain order row opens the same tab 0 as its get_book row.
                case R.id.my_borrow_order:
                    intent.setClass(context, MyOrderActivity.class);
                    intent.putExtra("borrow_type", 0);
                    intent.putExtra("current_tab", 0);
                    startActivity(intent);
                    break;
                case R.id.my_borrow_order_cancel:
                    intent.setClass(context, MyOrderActivity.class);
                    intent.putExtra("borrow_type", 0);
                    intent.putExtra("current_tab", 3);
                    startActivity(intent);
                    break;
                case R.id.my_borrow_order_get_book:
                    intent.setClass(context, MyOrderActivity.class);
                    intent.putExtra("borrow_type", 0);
                    intent.putExtra("current_tab", 0);
                    startActivity(intent);
                    break;
                case R.id.my_borrow_order_return_book:
                    intent.setClass(context, MyOrderActivity.class);
                    intent.putExtra("borrow_type", 0);
                    intent.putExtra("current_tab", 1);
                    startActivity(intent);
                    break;
                case R.id.my_borrow_order_finished:
                    intent.setClass(context, MyOrderActivity.class);
                    intent.putExtra("borrow_type", 0);
                    intent.putExtra("current_tab", 2);
                    startActivity(intent);
                    break;
                case R.id.my_lend_order:
                    intent.setClass(context, MyOrderActivity.class);
                    intent.putExtra("current_tab", 0);
                    intent.putExtra("borrow_type", 1);
                    startActivity(intent);
                    break;
                case R.id.my_lend_order_get_book:
                    intent.setClass(context, MyOrderActivity.class);
                    intent.putExtra("borrow_type", 1);
                    intent.putExtra("current_tab", 0);
                    startActivity(intent);
                    break;
                case R.id.my_lend_order_return_book:
                    intent.setClass(context, MyOrderActivity.class);
                    intent.putExtra("borrow_type", 1);
                    intent.putExtra("current_tab", 1);
                    startActivity(intent);
                    break;
                case R.id.my_lend_order_finished:
                    intent.setClass(context, MyOrderActivity.class);
                    intent.putExtra("borrow_type", 1);
                    intent.putExtra("current_tab", 2);
                    startActivity(intent);
                    break;
                case R.id.my_lend_order_cancel:
                    intent.setClass(context, MyOrderActivity.class);
                    intent.putExtra("borrow_type", 1);
                    intent.putExtra("current_tab", 3);
                    startActivity(intent);
                    break;
                case R.id.my_deposit:
                case R.id.layout_deposit:
                    intent.setClass(context, MyDepositActivity.class);
                    startActivity(intent);
                    break;
                case R.id.my_freeze:
                case R.id.layout_freeze:
                    intent.setClass(context, FreezeFeeListActivity.class);
                    startActivity(intent);
                    break;
                // These web rows pass a fixed page address in the url extra.
                case R.id.service_payback:
                    intent.setClass(activity, WebPageActivity.class);
                    intent.putExtra("url", "http://www.bookshare.example/host_rule.html");
                    startActivity(intent);
                    break;
                case R.id.borrow_service:
                    intent.setClass(activity, WebPageActivity.class);
                    intent.putExtra("url", "http://www.bookshare.example/guest_rule.html");
                    startActivity(intent);
                    break;
                // This row passes service_type 3 and is_from_local true instead of a url.
                case R.id.question_service:
                    intent.setClass(activity, WebPageActivity.class);
                    intent.putExtra("service_type", 3);
                    intent.putExtra("is_from_local", true);
                    startActivity(intent);
                    break;
                case R.id.setting_service:
                    intent.setClass(activity, SettingActivity.class);
                    // Started for result with 4352 so a logout from settings can switch tabs in
                    // onActivityResult.
                    startActivityForResult(intent, 4352);
                    break;
                case R.id.setting_feedback:
                    intent.setClass(activity, FeedBackActivity.class);
                    startActivity(intent);
                    break;
                case R.id.setting_about_us:
                    intent.setClass(activity, WebPageActivity.class);
                    intent.putExtra("url", "http://www.bookshare.example/about_us.html");
                    startActivity(intent);
                    break;
                case R.id.setting_share:
                    ShareHelper.shareApp(activity);
                    break;
                case R.id.setting_mall:
                case R.id.layout_mall:
                    if(ShareApplication.currentUser==null) {
                        showLoginDialog();
                        return;
                    }
                    intent.setClass(activity, ShoppingMallActivity.class);
                    startActivity(intent);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh uses the full load path; each exit of loadData stops the spinner.
        loadData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only warns when offline; unlike loadData it neither reads the cache nor reloads.
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            ToastUtils.showToastRes(R.string.no_network);
        }
        // The cart count comes from the shoppingmall_num preference, 0 if unset, and replaces
        // whatever the last network load wrote to cartNumText.
        cartNumText.setText("" + SharedPrefs.getInt("shoppingmall_num", 0));
    }
}
