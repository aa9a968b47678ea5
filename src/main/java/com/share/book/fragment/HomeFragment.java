/*
 * Runs the home tab: a pull-to-refresh list of nearby books under a header with a rotating banner
 * and a five-column category grid, plus a cart badge and buttons for search, bookshelf, scanning
 * and back to top. onCreateView builds the views once, then loads the home page and the cart count
 * and asks for location permission. loadHomePage serves both refresh and load more, keyed by
 * lastId and hasMore, and falls back to a cached copy offline. Scanning passes login and camera
 * permission checks, and the results return to onRequestPermissionsResult under request code 1,
 * location under code 2.
 */
package com.share.book.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.share.book.R;
import com.share.book.activity.CategoryDetail;
import com.share.book.activity.SearchBookActivity;
import com.share.book.activity.ShareApplication;
import com.share.book.activity.ShoppingMallActivity;
import com.share.book.activity.SimpleZBarScanActivity;
import com.share.book.activity.base.BaseFragment;
import com.share.book.adapter.BookInfoAdapter;
import com.share.book.adapter.CategoryAdapter2;
import com.share.book.api.ApiUrls;
import com.share.book.utils.ActionCallback;
import com.share.book.utils.BookJsonParser;
import com.share.book.utils.DeviceUtils;
import com.share.book.utils.FileUtils;
import com.share.book.utils.NetworkUtils;
import com.share.book.utils.PermissionUtils;
import com.share.book.utils.RomUtils;
import com.share.book.utils.SharedPrefs;
import com.share.book.utils.ToastUtils;
import com.share.book.view.WrapContentLinearLayoutManager;
import com.share.book.view.looperview.AutoSwitchView;
import com.share.book.view.looperview.LooperAdapter;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.ref.WeakReference;
import java.net.ProtocolException;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.internal.http2.StreamResetException;

public class HomeFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, com.chad.library.adapter.base.BaseQuickAdapter.RequestLoadMoreListener,
        CategoryAdapter2.ScanListener {
    private final int fromType = 0;
    private final String logTag = this.getClass().getSimpleName();
    /**
     * Paging cursor sent as last_id. "0" marks the first page, which replaces the list, banner and
     * categories and rewrites the offline cache. onRefresh() resets it to "0".
     */
    private String lastId = "0";
    /**
     * Taken from have_next on every loaded page. While false, onLoadMoreRequested() fetches nothing more.
     */
    private boolean hasMore = false;
    /**
     * Last cart count the server returned. loadCartCount shows it on cartNumView and also stores
     * it in shoppingmall_num.
     */
    public int cartCount = 0;
    /**
     * Requested with code 1, while LOCATION_PERMISSIONS uses code 2. These are the two branches of
     * onRequestPermissionsResult.
     */
    private final static String[] CAMERA_PERMISSIONS = {"android.permission.CAMERA"};
    private final static String[] LOCATION_PERMISSIONS = new String[]{"android.permission.ACCESS_FINE_LOCATION"};
    /**
     * rootView is kept across onCreateView calls, so the views, adapters and first loads are set
     * up only once per fragment instance.
     */
    private View rootView, headerView;
    /**
     * Set in onAttach. It is the context for permission checks, dialogs, layout managers and the
     * header inflater.
     */
    private Activity activity;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView, categoryRecyclerView;     // 列表
    private LinearLayoutManager layoutManager;
    private BookInfoAdapter bookAdapter;            // 书籍列表数据适配器
    private CategoryAdapter2 categoryAdapter;          // 分类菜单数据适配器
    private LooperAdapter bannerAdapter;       // Banner的适配器
    private AutoSwitchView autoSwitchView;
    /**
     * A single Intent shared by every launch in this fragment. Each use calls setClass first, and
     * extras put by the nearby_more branch stay on it for later launches.
     */
    private Intent intent = new Intent();
    public TextView cartNumView;
    private ImageView backToTopView;

    private void updateBannerAndCategories(JSONArray bannerArray, JSONArray categoryArray) {
        // The category grid gets its new data in place, but the banner gets a fresh LooperAdapter
        // on each call, replacing the previous one.
        categoryAdapter.setNewData(BookJsonParser.parseHomeMenu(categoryArray));
        bannerAdapter = new LooperAdapter(context, BookJsonParser.parseBanners(bannerArray));
        autoSwitchView.setAdapter(bannerAdapter);
        bannerAdapter.notifyDataSetChanged();
    }

    /**
     * Holds the activity weakly, so a dialog answered after the activity is gone requests nothing.
     * It asks through this fragment with request code 1, so the result override starts the scan.
     */
    private final class CameraPermissionCallback implements ActionCallback {
        private final WeakReference<Activity> activityRef;

        private CameraPermissionCallback(Activity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onSuccess() {
            Activity activity = activityRef.get();
            if (activity != null) {
                requestPermissions(CAMERA_PERMISSIONS, 1);
            }
        }

        @Override
        public void onFailure() {
            Activity activity = activityRef.get();
            if (activity == null) {
            }
        }
    }

    private void showPermissionRationale(String tips, ActionCallback callback) {
        showPermissionDialog(tips, callback);
    }

    /**
     * Same as the camera callback, for location. It asks with request code 2, the location branch
     * of the result override.
     */
    private final class LocationPermissionCallback implements ActionCallback {
        private final WeakReference<Activity> activityRef;

        private LocationPermissionCallback(Activity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onSuccess() {
            Activity activity = activityRef.get();
            if (activity != null) {
                requestPermissions(LOCATION_PERMISSIONS, 2);
            }
        }

        @Override
        public void onFailure() {
            Activity activity = activityRef.get();
            if (activity == null) {
            }
        }
    }

    private void initViews() {
        backToTopView = rootView.findViewById(R.id.back_to_top);
        recyclerView = rootView.findViewById(R.id.rv_list);
        refreshLayout = rootView.findViewById(R.id.swipeLayout);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeColors(Color.rgb(47, 223, 189));
        layoutManager = new WrapContentLinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        bookAdapter = new BookInfoAdapter();
        // Load-more requests from the adapter arrive at onLoadMoreRequested on this fragment.
        bookAdapter.setOnLoadMoreListener(this, recyclerView);
        bookAdapter.openLoadAnimation(1);
        recyclerView.setAdapter(bookAdapter);
        // initHeaderView needs bookAdapter, created above, because it attaches the header to it.
        initHeaderView();
        cartNumView = rootView.findViewById(R.id.cart_num);
    }

    private void initHeaderView() {
        // Inflating against the list's parent without attaching gives the header proper layout
        // params. setHeaderView below then makes it adapter position 0.
        headerView = activity.getLayoutInflater().inflate(R.layout.head_view_frontpage, (ViewGroup) recyclerView.getParent(), false);
        autoSwitchView = headerView.findViewById(R.id.loopswitch);
        headerView.findViewById(R.id.nearby_more).setOnClickListener(clickListener);
        categoryRecyclerView = headerView.findViewById(R.id.category_grid);
        categoryRecyclerView.setLayoutManager(new GridLayoutManager(activity, 5));
        // The fragment is passed as the ScanListener, so a scan request from the category grid
        // ends up in onScan.
        categoryAdapter = new CategoryAdapter2(this);
        categoryAdapter.openLoadAnimation(1);
        categoryRecyclerView.setAdapter(categoryAdapter);
        bookAdapter.setHeaderView(headerView);
    }

    /**
     * Offline, cached homepage.json is shown, and load more is always ended whatever the cached
     * have_next says. With no cache, the no_network_view shows, and a tap on its no_network_icon
     * retries.
     */
    private void loadHomePage() {
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            dismissLoading();
            String offlineJson = FileUtils.readOfflineData("homepage.json");
            if (!TextUtils.isEmpty(offlineJson)) {
                JSONObject jsonObject = JSON.parseObject(offlineJson);
                // Only a cached response with errorCode 0 is shown. Otherwise the list keeps its
                // current contents and no empty view is set.
                if (jsonObject.getInteger("errorCode") == 0) {
                    JSONObject dataObj = jsonObject.getJSONObject("data");
                    JSONObject nearByBooks = dataObj.getJSONObject("nearby_info");
                    hasMore = nearByBooks.getBoolean("have_next");
                    refreshLayout.setRefreshing(false);
                    updateBannerAndCategories(dataObj.getJSONArray("scroll_info"), dataObj.getJSONArray("category"));
                    bookAdapter.setNewData(BookJsonParser.parseBookBorrowInfos(nearByBooks.getJSONArray("list")));
                }
            } else {
                bookAdapter.setEmptyView(R.layout.no_network_view, (ViewGroup) recyclerView.getParent());
                bookAdapter.getEmptyView().findViewById(R.id.no_network_icon).setOnClickListener(clickListener);
            }
            bookAdapter.setEnableLoadMore(false);
            bookAdapter.loadMoreEnd(true);
        } else {
            com.zhy.http.okhttp.builder.PostFormBuilder builder = com.zhy.http.okhttp.OkHttpUtils.post().url("https://api.bookshare.example/index.php?&c=Index&a=homePage");
            // tk is derived by ApiUrls.homePageUrl from the same last_id string that is posted as
            // a field.
            builder.params(ApiUrls.commonParams())
                    .addParams("last_id", lastId)
                    .addParams("tk", ApiUrls.homePageUrl("&last_id=" + lastId))
                    .build()
                    .execute(new com.zhy.http.okhttp.callback.StringCallback() {
                        @Override
                        public void onResponse(final String response, int id) {
                            try {
                                dismissLoading();
                                JSONObject jsonObject = JSON.parseObject(response);
                                if (jsonObject.getInteger("errorCode") == 0) {
                                    JSONObject dataObj = jsonObject.getJSONObject("data");
                                    JSONObject nearByBooks = dataObj.getJSONObject("nearby_info");
                                    hasMore = nearByBooks.getBoolean("have_next");
                                    // have_next picks the adapter calls: load more enabled when more
                                    // pages follow, else disabled and ended, as the offline path
                                    // does.
                                    if (hasMore) {
                                        bookAdapter.setEnableLoadMore(true);
                                    } else {
                                        bookAdapter.setEnableLoadMore(false);
                                        bookAdapter.loadMoreEnd(true);
                                    }
                                    bookAdapter.loadMoreComplete();
                                    if (lastId.equals("0")) {
                                        refreshLayout.setRefreshing(false);
                                        updateBannerAndCategories(dataObj.getJSONArray("scroll_info"), dataObj.getJSONArray("category"));
                                        bookAdapter.setNewData(BookJsonParser.parseBookBorrowInfos(nearByBooks.getJSONArray("list")));
                                        // The cache write runs on a new thread, off the main
                                        // thread that delivers this callback. It stores the raw
                                        // response, the same form the offline branch parses back.
                                        new Thread() {
                                            public void run() {
                                                FileUtils.saveOfflineData("homepage.json", response);
                                            }
                                        }.start();
                                    } else {
                                        bookAdapter.addData(BookJsonParser.parseBookBorrowInfos(nearByBooks.getJSONArray("list")));
                                    }
                                    // The cursor advances only after a successful page. Example:
                                    // if page one returns last_id "120" and have_next true, the
                                    // next onLoadMoreRequested posts last_id=120 and its rows are
                                    // appended.
                                    lastId = nearByBooks.getString("last_id");
                                } else {
                                    // A non-zero errorCode only toasts errorMsg. lastId, hasMore
                                    // and the list stay as they were.
                                    ToastUtils.showToast(jsonObject.getString("errorMsg"));
                                }
                            } catch (JSONException e) {
                                // Only JSONException is caught here. Loading is still dismissed
                                // below.
                                e.printStackTrace();
                            }
                            dismissLoading();
                        }

                        @Override
                        public void onError(Call call, Exception e, int id) {
                            // Network errors are only logged. lastId and hasMore stay unchanged.
                            Log.e(logTag, Log.getStackTraceString(e));
                            dismissLoading();
                        }
                    });
        }
    }

    private void bindListeners() {
        rootView.findViewById(R.id.front_search).setOnClickListener(clickListener);
        rootView.findViewById(R.id.bottom_scan).setOnClickListener(clickListener);
        rootView.findViewById(R.id.front_book_shelf).setOnClickListener(clickListener);
        headerView.findViewById(R.id.nearby_more).setOnClickListener(clickListener);
        backToTopView.setOnClickListener(clickListener);
        // The header is adapter position 0, so with the threshold at 3 the button appears once
        // position 4, the fourth book row, is the first visible item.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Checked on every scroll callback. The button is visible only while
                // layoutManager.findFirstVisibleItemPosition() is above 3.
                if (layoutManager.findFirstVisibleItemPosition() > 3) {
                    backToTopView.setVisibility(View.VISIBLE);
                } else {
                    backToTopView.setVisibility(View.GONE);
                }
            }
        });
    }

    // 在创建同时会请求权限
    private void requestLocationPermission() {
        // Before M, permissions are granted at install, and a permission already held needs
        // nothing more, so both cases return early.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || PermissionUtils.hasPermissions(activity, LOCATION_PERMISSIONS)) {
            return;
        }
        // After an earlier denial, the dialog asks first. Pressing Allow calls requestPermissions
        // with code 2 through LocationPermissionCallback.
        if (PermissionUtils.shouldShowRationale(activity, LOCATION_PERMISSIONS)) {
            showPermissionRationale("是否允许打开地理位置权限", new LocationPermissionCallback(activity));
            return;
        }
        // first_initial_app defaults to true and is cleared the first time either this path or the
        // camera path runs, since both use the key. After that, on a "sys_miui" ROM a settings
        // hint is toasted before asking again.
        if (RomUtils.getRomBrand().equals("sys_miui") && !SharedPrefs.getBoolean("first_initial_app", true)) {
            ToastUtils.showToast("请到设置->更多应用->书同->权限管理->打开地理位置权限");
        } else {
            SharedPrefs.putBoolean("first_initial_app", false);
        }
        // The request is sent from both branches above. Its result arrives in
        // onRequestPermissionsResult under code 2.
        requestPermissions(LOCATION_PERMISSIONS, 2);
    }

    private void startScanWithPermission() {
        // The checks run in this order: login, pre-M, already granted, rationale. Only the final
        // branch requests the camera permission directly.
        if (ShareApplication.currentUser == null) {
            showLoginDialog();
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            startScanActivity();
        } else if (PermissionUtils.hasPermissions(activity, CAMERA_PERMISSIONS)) {
            startScanActivity();
        } else if (PermissionUtils.shouldShowRationale(activity, CAMERA_PERMISSIONS)) {
            showPermissionRationale("打开相机权限", new CameraPermissionCallback(activity));
        } else {
            if (RomUtils.getRomBrand().equals("sys_miui") && !SharedPrefs.getBoolean("first_initial_app", true)) {
                ToastUtils.showToast("请到设置->更多应用->书同->权限管理->打开相机权限");
            } else {
                SharedPrefs.putBoolean("first_initial_app", false);
            }
            // The result is handled under code 1, which starts the scanner if the permission is
            // granted.
            requestPermissions(CAMERA_PERMISSIONS, 1);
        }
    }

    /**
     * The badge count is also saved under shoppingmall_num, which onResume() reads back. On failure the
     * last shown count stays. Offline, or with no user, it only ends loading.
     */
    private void loadCartCount() {
        // Requires both a network connection and a signed-in user. The else branch only ends the
        // loading indicator.
        if (NetworkUtils.isNetworkAvailable(activity) && ShareApplication.currentUser != null) {
            com.zhy.http.okhttp.builder.PostFormBuilder builder = com.zhy.http.okhttp.OkHttpUtils.post().url("https://api.bookshare.example/index.php?&c=Cart&a=getCartBookNum");
            builder.params(ApiUrls.commonParams())
                    .addParams("tk", ApiUrls.cartBookNumUrl(""))
                    .tag("first")
                    .build()
                    .execute(new com.zhy.http.okhttp.callback.Callback() {
                        @Override
                        public void onResponse(Object response, int id) {
                            // parseNetworkResponse below runs first and turns the body into a
                            // JSONObject, which is why this cast holds.
                            JSONObject jsonObject = (JSONObject) response;
                            if (jsonObject.getInteger("errorCode") == 0) {
                                JSONObject dataObj = jsonObject.getJSONObject("data");
                                cartCount = dataObj.getInteger("num");
                                cartNumView.setText(cartCount + "");
                                SharedPrefs.putInt("shoppingmall_num", cartCount);
                            } else {
                                ToastUtils.showToast(jsonObject.getString("errorMsg"));
                            }
                        }

                        @Override
                        public void onError(Call call, Exception e, int id) {

                        }

                        @Override
                        public Object parseNetworkResponse(Response response, int id) throws IOException, InterruptedIOException,
                                ProtocolException, StreamResetException {
                            // Parses the raw body with fastjson. The object returned here is what
                            // onResponse receives.
                            return JSON.parseObject(response.body().string());
                        }
                    });
        } else {
            dismissLoading();
        }
    }

    /**
     * One listener serves every clickable view here and dispatches on the view id. As a field
     * initializer it exists before initViews and initHeaderView register it.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // This view exists only after the offline empty view was set. Tapping it retries
                // the home page load with the current lastId.
                case R.id.no_network_icon:
                    loadHomePage();
                    break;
                case R.id.front_search: // 点击搜索框
                    intent.setClass(activity, SearchBookActivity.class);
                    startActivity(intent);
                    break;
                case R.id.front_book_shelf: // 我的图书馆
                    // The bookshelf needs a signed-in user. Without one, the login dialog shows
                    // instead.
                    if (ShareApplication.currentUser == null) {
                        showLoginDialog();
                    } else {
                        intent.setClass(activity, ShoppingMallActivity.class);
                        startActivity(intent);
                    }
                    break;
                case R.id.bottom_scan: // 点击扫描按钮
                    startScanWithPermission();
                    break;
                case R.id.back_to_top:
                    recyclerView.scrollToPosition(0);
                    break;
                case R.id.nearby_more:
                    // Opens CategoryDetail with category_id "-1", launched through context rather
                    // than through this fragment.
                    intent.setClass(context, CategoryDetail.class);
                    intent.putExtra("category_id", "-1");
                    intent.putExtra("category_name", "全部");
                    context.startActivity(intent);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The first call builds everything in a fixed order: the loads rely on the adapters from
        // initViews, and bindListeners needs headerView.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_homepage, container, false);
            initViews();
            showLoading();
            loadHomePage();
            loadCartCount();
            bindListeners();
            requestLocationPermission();
        } else {
            // A reused rootView may still be attached to its old parent. It is detached so the new
            // container can add it; otherwise Android rejects a child that already has a parent.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 is the camera and code 2 is location, matching the requestPermissions calls
        // above.
        if (requestCode == 1) {
            // When the app targets an SDK below M, the permission is checked directly instead of
            // through grantResults, and if it is missing nothing more happens.
            if (PermissionUtils.getTargetSdkVersion(activity) < Build.VERSION_CODES.M && !PermissionUtils.hasPermissions(activity, CAMERA_PERMISSIONS)) {
                return;
            }
            // A grant starts the scanner. A denial leads to no further action in either inner
            // branch.
            if (PermissionUtils.verifyPermissions(grantResults)) {
                startScanActivity();
            } else {
                if (!PermissionUtils.shouldShowRationale(activity, CAMERA_PERMISSIONS)) {
                    // 当前用户已点击不再提示
                    return;
                }
            }
        } else if (requestCode == 2) {
            if (PermissionUtils.getTargetSdkVersion(activity) < Build.VERSION_CODES.M && !PermissionUtils.hasPermissions(activity, LOCATION_PERMISSIONS)) {
                return;
            }
            // A granted location permission needs no follow-up here.
            if (PermissionUtils.verifyPermissions(grantResults)) {
            } else {
                if (!PermissionUtils.shouldShowRationale(activity, LOCATION_PERMISSIONS)) {
                    // 当前用户已点击不再提示
                    return;
                }
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onRefresh() {
        // The spinner is hidden at once. The list is replaced only when the page-one response
        // arrives.
        refreshLayout.setRefreshing(false);
        lastId = "0";
        loadHomePage();
    }

    public void startScanActivity() {
        // The scanner starts for result with request code 17 only when DeviceUtils reports a
        // camera. Otherwise the permission hint toast shows.
        if (DeviceUtils.isCameraAvailable()) {
            intent.setClass(getActivity(), SimpleZBarScanActivity.class);
            startActivityForResult(intent, 17);
        } else {
            ToastUtils.showToast("请到设置->更多应用->书同->权限管理->打开相机权限");
        }
    }

    private void showPermissionDialog(String tips, final ActionCallback callback) {
        // setCancelable(false) means the dialog closes only through its two buttons, so each time
        // it shows it ends in one callback.
        new android.support.v7.app.AlertDialog.Builder(activity)
                .setPositiveButton("允许", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onSuccess();
                    }
                })
                .setNegativeButton("不允许", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onFailure();
                    }
                }).setCancelable(false).setMessage(tips).show();
    }

    /**
     * Fetches the next page using the current lastId only while hasMore is true. Otherwise it
     * calls bookAdapter.loadMoreEnd().
     */
    @Override
    public void onLoadMoreRequested() {
        if (hasMore) {
            loadHomePage();
        } else {
            bookAdapter.loadMoreEnd();
        }
    }

    @Override
    public void onScan() {
        // Called by CategoryAdapter2 from the category grid. It runs the same checks as the bottom
        // scan button.
        startScanWithPermission();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the stored count, or 0 if none was ever saved. loadCartCount runs only from
        // onCreateView, so this may be the only update on a return.
        cartNumView.setText(SharedPrefs.getInt("shoppingmall_num", 0) + "");
    }
}
