/*
 * Shows another user's profile page. On creation it posts the uid from the launching intent to the
 * personPage endpoint, then fills the header, the follow state and three rows of book covers (all
 * books, books in common, visited books) from the JSON reply. The parsed user is kept in a field
 * and stays null until that reply succeeds, so the click handler ignores taps before then. The
 * following flag is set from the reply and flipped by toggleFollow, and it decides whether the
 * follow button sends a follow or an unfollow request. Other taps open related screens with the
 * same uid, start a chat, or open a full-screen avatar preview.
 */
package com.share.book.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.share.book.R;
import com.share.book.activity.base.BaseActivity;
import com.share.book.api.ApiUrls;
import com.share.book.easechat.ChatActivity;
import com.share.book.model.BookInfo;
import com.share.book.model.Chapter;
import com.share.book.model.Token;
import com.share.book.utils.BookJsonParser;
import com.share.book.utils.DeviceUtils;
import com.share.book.utils.ImageLoader;
import com.share.book.utils.NetworkUtils;
import com.share.book.utils.ToastUtils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.internal.http2.StreamResetException;

public class PersonActivity extends BaseActivity {

    /**
     * Profile of the viewed user as returned by BookJsonParser.parseUserDetail; getBookId() serves
     * as the uid and getAuthorName() as the avatar URL. It is null until loadPersonPage gets
     * errorCode 0.
     */
    private BookInfo user;
    private ImageView avatarView;
    private LinearLayout allLayout;
    private LinearLayout bothLayout;
    private LinearLayout viewLayout;
    private LinearLayout shelfLayout;

    /**
     * True when the current user follows the viewed user. It starts from the reply's is_focus and
     * changes only after the server confirms a follow request.
     */
    private boolean following = false;

    private void initViews() {
        initTopBar(false);

        allLayout = (LinearLayout) findViewById(R.id.linear_all);
        bothLayout = (LinearLayout) findViewById(R.id.linear_both);
        viewLayout = (LinearLayout) findViewById(R.id.linear_view);
        shelfLayout = (LinearLayout) findViewById(R.id.layout_catetory);

        avatarView = (ImageView) findViewById(R.id.my_avata);
        // Loading is shown before the request; loadPersonPage dismisses it on every outcome,
        // including when there is no network.
        showLoading();
        loadPersonPage();
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final Intent intent = new Intent();
            // Before the profile has loaded there is no uid to pass on, so every tap is ignored.
            if (user == null) {
                return;
            }
            // Every screen opened below reads this uid extra; the sheet and shelf cases put it
            // again with the same value.
            intent.putExtra("uid", user.getBookId());
            switch (view.getId()) {
                case R.id.follow:
                    // Type 2 asks the server to unfollow and type 1 to follow; the flag and label
                    // only change once the server answers errorCode 0.
                    if (following) {
                        toggleFollow(2, user.getBookId(),  (TextView) findViewById(R.id.follow));
                    } else {
                        toggleFollow(1, user.getBookId(),  (TextView) findViewById(R.id.follow));
                    }
                    break;
                case R.id.my_avata:
                    previewAvatar();
                    break;
                // All three counters open FollowFansActivity and choose its starting tab: 0 for
                // follows, 1 for fans, 2 for the borrow layout.
                case R.id.layout_follow:
                    intent.setClass(activity, FollowFansActivity.class);
                    intent.putExtra("current_tab", 0);
                    startActivity(intent);
                    break;
                case R.id.layout_fans:
                    intent.setClass(activity, FollowFansActivity.class);
                    intent.putExtra("current_tab", 1);
                    startActivity(intent);
                    break;
                case R.id.layout_borrow:
                    intent.setClass(activity, FollowFansActivity.class);
                    intent.putExtra("current_tab", 2);
                    startActivity(intent);
                    break;
                case R.id.layout_sheet:
                    intent.setClass(activity, SheetFavActivity.class);
                    intent.putExtra("uid", user.getBookId());
                    startActivity(intent);
                    break;
                case R.id.layout_catetory:
                    intent.setClass(activity, MyShelfActivity.class);
                    intent.putExtra("uid", user.getBookId());
                    startActivity(intent);
                    break;
                // Chat requires a logged-in user; the chat screen gets the display name from
                // getBookName() and the chat id from getGenre().
                case R.id.chat:
                    if (ShareApplication.currentUser == null) {
                        showLoginDialog();
                    } else {
                        intent.setClass(activity, ChatActivity.class);
                        intent.putExtra("userName", user.getBookName());
                        intent.putExtra("userId", user.getGenre());
                        startActivity(intent);
                    }
                    break;
            }
        }
    };

    /**
     * Posts the follow or unfollow request for uid. A logged-out user gets the login dialog and no
     * request is sent. The tk parameter is built by ApiUrls.doFocusUrl from a query string of the
     * same uid and type, so it must stay in step with the plain parameters.
     */
    private void toggleFollow(final int type, final String uid, final TextView followButton) {

        if (ShareApplication.currentUser == null) {
            showLoginDialog();
            return;
        }

        String url = "https://api.bookshare.example/index.php?&c=User&a=doFocus";
        com.zhy.http.okhttp.OkHttpUtils.post().url(url)
                .params(ApiUrls.commonParams())
                .addParams("uid", uid)
                .addParams("type", type + "")
                .addParams("tk", ApiUrls.doFocusUrl("&uid=" + uid + "&type=" + type))
                .tag("first")
                .build()
                .execute(new com.zhy.http.okhttp.callback.Callback() {
                    @Override
                    public void onResponse(Object response, int id) {
                        JSONObject jsonObjectData = (JSONObject) response;
                        int errCode = jsonObjectData.getInteger("errorCode");
                        // On success the flag and label follow the requested type, so the next tap
                        // sends the opposite request; on any other code the server's errorMsg is
                        // shown and nothing changes.
                        if (errCode == 0) {
                            if (type == 1) {
                                following = true;
                                followButton.setText("已关注");
                                ToastUtils.showToast("关注成功");
                            } else {
                                following = false;
                                followButton.setText("关注");
                                ToastUtils.showToast("取消关注成功");
                            }
                        } else {
                            String message = jsonObjectData.getString("errorMsg");
                            ToastUtils.showToast(message);
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {

                    }

                    @Override
                    public Object parseNetworkResponse(Response response, int id) throws IOException, InterruptedIOException,
                            ProtocolException, StreamResetException {
                        // onResponse(Object, int) casts its response to JSONObject, so this must return
                        // one. A body that is not a JSON object fails at that cast.
                        return JSON.parseObject(response.body().string());
                    }
                });
    }

    /**
     * The label shows the server's count, which need not equal the list length: a count of 30 with
     * 6 entries shows 30 and six covers.
     */
    private void showTotalBooks(int total, List<Chapter> books) {
        ((TextView) findViewById(R.id.item_num)).setText("共 " + total + " 本 >");
        for (int i = 0; i < books.size(); i++) {
            addBookItem(allLayout, books.get(i));
        }
    }

    /**
     * Inflates one cover-and-title item, appends it to layout, and makes the cover open BookDetail
     * for that chapter's book id.
     */
    private void addBookItem(LinearLayout layout, final Chapter chapter) {
        View view = LayoutInflater.from(activity).inflate(R.layout.item_scan_book, null);
        layout.addView(view);

        TextView titleView = (TextView) view.findViewById(R.id.item_title);
        ImageView coverView = (ImageView) view.findViewById(R.id.item_cover);

        //设置宽高
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) coverView.getLayoutParams();
        // Four covers share the screen width less 32, and the height keeps a 7:5 ratio. With
        // integer math a 1080-wide screen gives (1080-32)/4 = 262 wide and 7*262/5 = 366 tall.
        params.width = (DeviceUtils.getScreenWidth(activity) - 32) / 4;
        params.height = 7 * params.width / 5;
        coverView.setLayoutParams(params);

        // The title comes from getContent() and the image URL from getCover().
        titleView.setText(chapter.getContent());
        ImageLoader.loadImage(activity, chapter.getCover(), coverView);

        coverView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(activity, BookDetail.class);
                intent.putExtra("bookId", chapter.getBookId());
                startActivity(intent);
            }
        });
    }

    /**
     * Fills the header from the parsed user using the getters BookJsonParser fills:
     * getAuthorName() is the avatar URL, getCoverUrl() the gender code, and getScore(),
     * getRating() and getRegion() the follow, fans and borrow counters.
     */
    private void showUserInfo(BookInfo userInfo) {
        ImageLoader.loadImage(activity, userInfo.getAuthorName(), (ImageView) findViewById(R.id.my_avata));
        // Only the code "1" selects the male icon; any other value shows the female one.
        // getCoverUrl() must not be null here.
        if (userInfo.getCoverUrl().equals("1")) {
            ((ImageView) findViewById(R.id.user_gendar)).setImageResource(R.mipmap.male);
        } else {
            ((ImageView) findViewById(R.id.user_gendar)).setImageResource(R.mipmap.female);
        }

        ((TextView) findViewById(R.id.my_name)).setText(userInfo.getBookName());
        ((TextView) findViewById(R.id.my_sheet)).setText(userInfo.getAlias());

        ((TextView) findViewById(R.id.my_distance)).setText(userInfo.getUpdateDate());
        ((TextView) findViewById(R.id.my_id)).setText("书同号: " + userInfo.getBookId());
        ((TextView) findViewById(R.id.my_location)).setText(userInfo.getLastChapter());
        ((TextView) findViewById(R.id.my_join_time)).setText("入驻: " + userInfo.getWordTotal());

        ((TextView) findViewById(R.id.my_follow)).setText(userInfo.getScore());
        ((TextView) findViewById(R.id.my_fans)).setText(userInfo.getRating());
        ((TextView) findViewById(R.id.my_borrow)).setText(userInfo.getRegion());

        // The page title is the user's name with a fixed suffix.
        setTopTitle(userInfo.getBookName() + "的主页");


        // On one's own page the bottom layout is hidden. Otherwise the follow label comes from
        // following, which loadPersonPage assigns before calling this method.
        if (ShareApplication.currentUser != null && userInfo.getBookId().equals(ShareApplication.currentUser.getBookId())) {
            findViewById(R.id.layout_bottom).setVisibility(View.GONE);
        } else {
            if (following) {
                ((TextView) findViewById(R.id.follow)).setText("已关注");
            } else {
                ((TextView) findViewById(R.id.follow)).setText("关注");
            }
        }
    }

    private void showBothBooks(BookInfo userInfo, List<Chapter> books) {
        // Books in common are not listed on one's own page, and an empty list also hides the tip
        // header.
        if (ShareApplication.currentUser != null && userInfo.getBookId().equals(ShareApplication.currentUser.getBookId())) {
            findViewById(R.id.tip_both).setVisibility(View.GONE);
        } else if (books.size() == 0) {
            findViewById(R.id.tip_both).setVisibility(View.GONE);
        } else {
            for (int i = 0; i < books.size(); i++) {
                addBookItem(bothLayout, books.get(i));
            }
        }
    }

    private void showVisitBooks(List<Chapter> books) {
        // An empty visit list hides its tip header instead of adding items.
        if (books.size() == 0) {
            findViewById(R.id.tip_view).setVisibility(View.GONE);
        } else {
            for (int i = 0; i < books.size(); i++) {
                addBookItem(viewLayout, books.get(i));
            }
        }
    }


    /**
     * Must run after initViews, because avatarView and shelfLayout are only assigned there.
     */
    private void bindClicks() {
        findViewById(R.id.layout_borrow).setOnClickListener(clickListener);
        findViewById(R.id.layout_follow).setOnClickListener(clickListener);
        findViewById(R.id.layout_fans).setOnClickListener(clickListener);
        findViewById(R.id.layout_sheet).setOnClickListener(clickListener);
        avatarView.setOnClickListener(clickListener);
        findViewById(R.id.linear_all).setOnClickListener(clickListener);
        findViewById(R.id.chat).setOnClickListener(clickListener);
        findViewById(R.id.follow).setOnClickListener(clickListener);
        shelfLayout.setOnClickListener(clickListener);
    }

    /**
     * Requests personPage for the intent's uid extra. Without a network the screen closes at once.
     */
    private void loadPersonPage() {
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            dismissLoading();
            ToastUtils.showToastRes(R.string.no_network);
            finish();
        } else {
            String url = "https://api.bookshare.example/index.php?&c=User&a=personPage";
            com.zhy.http.okhttp.OkHttpUtils.post().url(url)
                    .params(ApiUrls.commonParams())
                    .addParams("uid", getIntent().getStringExtra("uid"))
                    .addParams("tk", ApiUrls.personPageUrl("&uid=" + getIntent().getStringExtra("uid")))
                    .build()
                    .execute(new com.zhy.http.okhttp.callback.StringCallback() {
                        @Override
                        public void onResponse(String response, int id) {
                            try {
                                // dismissLoading runs here and again after the try, so the
                                // indicator ends on success, on a server error and after a
                                // JSONException.
                                dismissLoading();
                                JSONObject jsonObjectData = JSON.parseObject(response);
                                int errCode = jsonObjectData.getInteger("errorCode");
                                if (errCode == 0) {
                                    JSONObject data = jsonObjectData.getJSONObject("data");
                                    JSONObject jsonUser = data.getJSONObject("user");

                                    // Set before showUserInfo, which reads it to label the follow
                                    // button.
                                    following = jsonUser.getBoolean("is_focus");

                                    user = BookJsonParser.parseUserDetail(jsonUser);
                                    showUserInfo(user);

                                    // total_book, both_book and visit_book each hold a list; only
                                    // total_book also supplies the count shown in its header.
                                    JSONObject totalJson = data.getJSONObject("total_book");
                                    int totalCount = totalJson.getInteger("count");
                                    JSONArray totalArray = totalJson.getJSONArray("list");
                                    showTotalBooks(totalCount, BookJsonParser.parseBookArray(totalArray));

                                    JSONObject bothJson = data.getJSONObject("both_book");
                                    JSONArray bothArray = bothJson.getJSONArray("list");
                                    showBothBooks(user, BookJsonParser.parseBookArray(bothArray));

                                    JSONObject visitJson = data.getJSONObject("visit_book");
                                    JSONArray visitArray = visitJson.getJSONArray("list");
                                    showVisitBooks(BookJsonParser.parseBookArray(visitArray));


                                } else {
                                    String message = jsonObjectData.getString("errorMsg");
                                    ToastUtils.showToast(message);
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

    /**
     * Opens PreviewPictureActivity on the avatar alone and passes the avatar's on-screen position
     * and size in anim_data so the preview can start from where the avatar sits. It is reached
     * only through clickListener, which has already checked that user is set.
     */
    private void previewAvatar() {
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            ToastUtils.showToastRes(R.string.no_network);
        } else {
            //原图片位置和大小
            int x, y, w, h;

            int[] point = new int[2];
            // getLocationOnScreen fills point with x then y in screen coordinates.
            avatarView.getLocationOnScreen(point);
            x = point[0];
            y = point[1];
            w = avatarView.getWidth();
            h = avatarView.getHeight();
            Bundle bundle = new Bundle();
            bundle.putInt("INTENT_IMAGE_X_TAG", x);
            bundle.putInt("INTENT_IMAGE_Y_TAG", y);
            bundle.putInt("INTENT_IMAGE_W_TAG", w);
            bundle.putInt("INTENT_IMAGE_H_TAG", h);
            //传入的是远程路径

            Token token = new Token();
            // The preview receives a list of one Token whose token is the avatar URL, opened at
            // position 0.
            token.setToken(user.getAuthorName());
            ArrayList<Token> list = new ArrayList<Token>();
            list.add(token);
            Intent intent = new Intent();
            intent.setClass(activity, PreviewPictureActivity.class);
            intent.putExtra("images", list);
            intent.putExtra("position", 0);
            intent.putExtra("anim_data", bundle);
            startActivity(intent);
            // Zero for both animations turns off the default screen transition.
            overridePendingTransition(0, 0);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews looks up its views; initViews also starts the
        // page request.
        setContentView(R.layout.activity_person_info);

        initViews();
        bindClicks();
    }
}
