/*
 * Shows the shelf categories of the user whose id arrives in the "uid" intent extra, and lets the
 * signed-in owner start a barcode scanner from the empty view. onCreate runs initShelf, which asks
 * for location permission, picks the title and empty view by comparing the current user's
 * getBookId() with uid, and wires the RecyclerView to a MyBookShelfAdapter. loadShelfBooks then
 * posts to the server and fills the adapter with the parsed categories. Camera and location
 * permissions follow one pattern: request code 1 for camera and 2 for location, a rationale dialog
 * whose ActionCallback re-requests, and onRequestPermissionsResult opening the scanner once camera
 * access is granted.
 */
package com.share.book.activity;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.zhy.http.okhttp.callback.StringCallback;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.share.book.R;
import com.share.book.activity.base.BaseActivity;
import com.share.book.adapter.MyBookShelfAdapter;
import com.share.book.api.ApiUrls;
import com.share.book.utils.ActionCallback;
import com.share.book.utils.BookJsonParser;
import com.share.book.utils.DeviceUtils;
import com.share.book.utils.NetworkUtils;
import com.share.book.utils.PermissionUtils;
import com.share.book.utils.RomUtils;
import com.share.book.utils.SharedPrefs;
import com.share.book.utils.ToastUtils;

import java.lang.ref.WeakReference;
import java.util.List;

import okhttp3.Call;

public class MyShelfActivity extends BaseActivity {

    private RecyclerView shelfList;

    private MyBookShelfAdapter shelfAdapter;
    private View emptyView;

    private final int initialState = 0;
    /**
     * Paired with request code 1 in requestCameraPermission, CameraPermissionCallback and
     * onRequestPermissionsResult.
     */
    private static final String[] CAMERA_PERMISSIONS = new String[]{
            Manifest.permission.CAMERA
    };
    /**
     * Paired with request code 2 in requestLocationPermission, LocationPermissionCallback and
     * onRequestPermissionsResult.
     */
    private static final String[] LOCATION_PERMISSIONS = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * Used when the system reports that a rationale should be shown; it only forwards to
     * showPermissionDialog.
     */
    private void showPermissionRationale(String message, ActionCallback listener) {
        showPermissionDialog(message, listener);
    }

    /**
     * The dialog can't be cancelled, so it closes only through one of its two buttons: the
     * positive one calls listener.onSuccess and the negative one calls listener.onFailure.
     */
    private void showPermissionDialog(String message, final ActionCallback listener) {
        new AlertDialog.Builder(activity)
                .setPositiveButton("允许", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onSuccess();
                    }
                })
                .setNegativeButton("不允许", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onFailure();
                    }
                })
                .setCancelable(false)
                .setMessage(message)
                .show();
    }

    private void initShelf() {
        // The location request starts before any view is set up; its answer arrives later in
        // onRequestPermissionsResult under code 2.
        requestLocationPermission();
        initTopBar(false);
        shelfList = (RecyclerView) findViewById(R.id.shelf_list);

        // Visitor branch: nobody is signed in, or the signed-in getBookId() differs from the uid
        // extra. A missing uid extra makes equals false, so it also lands here. A visitor's empty
        // view retries the load when tapped.
        if (ShareApplication.currentUser == null || !ShareApplication.currentUser.getBookId().equals(getIntent().getStringExtra("uid"))) {
            setTopTitle("ta的书房");
            // Passing the parent with attachToRoot false applies the parent's layout params
            // without adding the view. The adapter receives it later through setEmptyView(emptyView) when the
            // list is empty.
            emptyView = getLayoutInflater().inflate(R.layout.empty_view, (ViewGroup) shelfList.getParent(), false);
            emptyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loadShelfBooks();
                }
            });
        } else {
            setTopTitle("我的书房");
            emptyView = getLayoutInflater().inflate(R.layout.empty_view_shelf, (ViewGroup) shelfList.getParent(), false);
            // Owner branch: tapping the empty view goes through requestCameraPermission, which can
            // end in openScanner.
            emptyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    requestCameraPermission();
                }
            });
        }

        shelfList.setLayoutManager(new LinearLayoutManager(activity));
        // The adapter receives the same uid extra that loadShelfBooks sends to the server.
        shelfAdapter = new MyBookShelfAdapter(getIntent().getStringExtra("uid"));
        shelfAdapter.openLoadAnimation(1);
        shelfList.setAdapter(shelfAdapter);
    }

    private void loadShelfBooks() {

        // Offline, no request is made; a toast is shown and the activity finishes.
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            ToastUtils.showToastRes(R.string.no_network);
            finish();
        } else {
            showLoading();
            // uid is sent as its own parameter and also inside the "&uid=..." string from which
            // ApiUrls.myBookStoreUrl builds tk.
            com.zhy.http.okhttp.OkHttpUtils.post().url("https://api.example/index.php?&c=Book&a=myBookStore")
                    .params(ApiUrls.commonParams())
                    .addParams("uid", getIntent().getStringExtra("uid"))
                    .addParams("tk", ApiUrls.myBookStoreUrl("&uid=" + getIntent().getStringExtra("uid")))
                    .build()
                    .execute(new StringCallback() {
                        @Override
                        public void onResponse(String response, int id) {
                            try {
                                dismissLoading();
                                JSONObject json = JSONObject.parseObject(response);
                                // errorCode 0 is success; any other value only toasts errorMsg and
                                // leaves the list unchanged. A body fastjson can't parse raises
                                // JSONException, which is only logged.
                                if (json.getInteger("errorCode") == 0) {
                                    shelfList.setVisibility(View.VISIBLE);
                                    List categorys = BookJsonParser.parseCategories(json.getJSONObject("data"));
                                    // A null or empty category list clears the adapter and
                                    // attaches the emptyView built in initShelf, so the click
                                    // action then shown depends on owner or visitor.
                                    if (categorys == null || categorys.size() == 0) {
                                        shelfAdapter.setNewData(null);
                                        shelfAdapter.setEmptyView(emptyView);
                                    } else {
                                        shelfAdapter.setNewData(categorys);
                                    }
                                } else {
                                    ToastUtils.showToast(json.getString("errorMsg"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Reached after the try block whether parsing succeeded or threw
                            // JSONException.
                            dismissLoading();
                        }

                        @Override
                        public void onError(Call call, Exception e, int id) {
                            dismissLoading();
                        }
                    });
        }
    }

    private void requestLocationPermission() {
        // Below API 23 permissions are granted at install, so there is nothing to ask; the same
        // holds when the permission is already granted.
        if (Build.VERSION.SDK_INT < 23 || PermissionUtils.hasPermissions(activity, LOCATION_PERMISSIONS)) {
            return;
        }
        if (PermissionUtils.shouldShowRationale(activity, LOCATION_PERMISSIONS)) {
            showPermissionRationale("是否允许打开地理位置权限", new LocationPermissionCallback(activity));
        } else {
            // When RomUtils.getRomBrand() returns "sys_miui" and first_initial_app is already
            // false, a toast points to the settings path, but the request below still runs. The
            // flag defaults to true and is set false on the first pass. It is shared with
            // requestCameraPermission, so whichever request runs first clears it for both.
            if (RomUtils.getRomBrand().equals("sys_miui") && !SharedPrefs.getBoolean("first_initial_app", true)) {
                ToastUtils.showLongToast("请到设置->更多应用->书同->权限管理->打开地理位置权限");
            } else {
                SharedPrefs.putBoolean("first_initial_app", false);
            }
            // Activity.requestPermissions exists only from API 23, which the early return above
            // ensures.
            requestPermissions(LOCATION_PERMISSIONS, 2);
        }
    }

    private void requestCameraPermission() {
        // Signed-out users get the login dialog and no permission flow.
        if (ShareApplication.currentUser == null) {
            showLoginDialog();
            return;
        }
        // Below API 23 the camera permission comes with installation, so the scanner opens at
        // once.
        if (Build.VERSION.SDK_INT < 23) {
            openScanner();
        } else if (PermissionUtils.hasPermissions(activity, CAMERA_PERMISSIONS)) {
            openScanner();
        } else if (PermissionUtils.shouldShowRationale(activity, CAMERA_PERMISSIONS)) {
            showPermissionRationale("是否允许打开相机权限", new CameraPermissionCallback(activity));
        } else {
            // Same first_initial_app handling as in requestLocationPermission, with the camera
            // settings hint.
            if (RomUtils.getRomBrand().equals("sys_miui") && !SharedPrefs.getBoolean("first_initial_app", true)) {
                ToastUtils.showLongToast("请到设置->更多应用->书同->权限管理->打开相机权限");
            } else {
                SharedPrefs.putBoolean("first_initial_app", false);
            }
            requestPermissions(CAMERA_PERMISSIONS, 1);
        }
    }

    /**
     * Starts SimpleZBarScanActivity for a result under request code 17. If DeviceUtils reports no
     * usable camera, it shows the same settings hint as a denied camera permission.
     */
    public void openScanner() {
        if (DeviceUtils.isCameraAvailable()) {
            Intent intent = new Intent();
            intent.setClass(activity, SimpleZBarScanActivity.class);
            startActivityForResult(intent, 17);
        } else {
            ToastUtils.showLongToast("请到设置->更多应用->书同->权限管理->打开相机权限");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_shelf);
        // initShelf must run first: it creates shelfAdapter and emptyView, which the response
        // handler in loadShelfBooks uses.
        initShelf();
        loadShelfBooks();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // For a target SDK below 23 the decision rests on PermissionUtils.hasPermissions
                // rather than grantResults; if the camera permission is still missing, handling
                // stops here.
                if (PermissionUtils.getTargetSdkVersion(activity) < 23
                        && !PermissionUtils.hasPermissions(activity, CAMERA_PERMISSIONS)) {
                    return;
                }

                // On a grant the scanner opens right away, without a second tap on the empty view.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    openScanner();
                } else {
                    if (!PermissionUtils.shouldShowRationale(activity, CAMERA_PERMISSIONS)) {
                        return;
                    }
                }

                break;
            }

            case 2: {
                if (PermissionUtils.getTargetSdkVersion(activity) < 23
                        && !PermissionUtils.hasPermissions(activity, LOCATION_PERMISSIONS)) {
                    return;
                }

                if (PermissionUtils.verifyPermissions(grantResults)) {

                } else {
                    if (!PermissionUtils.shouldShowRationale(activity, LOCATION_PERMISSIONS)) {
                        return;
                    }
                }

                break;
            }

        }
    }

    /**
     * Holds the activity through a WeakReference; once it has been collected, both callbacks
     * return without acting. onSuccess repeats the location request under code 2 through
     * ActivityCompat.
     */
    private final class LocationPermissionCallback implements ActionCallback {

        private final WeakReference<Activity> activityRef;

        private LocationPermissionCallback(Activity activity) {
            activityRef = new WeakReference<Activity>(activity);
        }

        @Override
        public void onSuccess() {
            Activity activity = activityRef.get();
            if (activity == null) return;
            ActivityCompat.requestPermissions(activity, LOCATION_PERMISSIONS, 2);
        }

        @Override
        public void onFailure() {
            Activity activity = activityRef.get();
            if (activity == null) return;
        }

    }

    /**
     * Same shape as LocationPermissionCallback, but onSuccess repeats the camera request under
     * code 1, whose grant opens the scanner in onRequestPermissionsResult.
     */
    private final class CameraPermissionCallback implements ActionCallback {

        private final WeakReference<Activity> activityRef;

        private CameraPermissionCallback(Activity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onSuccess() {
            Activity activity = activityRef.get();
            if (activity == null) return;
            ActivityCompat.requestPermissions(activity, CAMERA_PERMISSIONS, 1);
        }

        @Override
        public void onFailure() {
            Activity activity = activityRef.get();
            if (activity == null) return;
        }

    }

}
