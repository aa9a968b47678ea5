/*
 * Lets the logged-in user edit nickname, gender and avatar, starting from the values in
 * ShareApplication.currentUser. Picking an avatar runs a chain: a storage permission check, a
 * gallery pick (request 1), a crop screen (request 2), and then uploadAvatar, which fetches an
 * upload token and uploads the cropped file, changing avatarUrl only on success. saveProfile posts
 * the current nickname, gender and avatarUrl, and on success closes the screen and updates the
 * cached user. The gender field holds "0" or "1" and is kept in step with the selection state of
 * the two gender views.
 */
package com.share.book.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.share.book.R;
import com.share.book.activity.base.BaseActivity;
import com.share.book.api.ApiUrls;
import com.share.book.utils.ActionCallback;
import com.share.book.utils.Crypto;
import com.share.book.utils.ImageLoader;
import com.share.book.utils.NetworkUtils;
import com.share.book.utils.PermissionUtils;
import com.share.book.utils.RomUtils;
import com.share.book.utils.SharedPrefs;
import com.share.book.utils.ToastUtils;
import com.share.book.view.PhotoPickPopup;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.ref.WeakReference;
import java.net.ProtocolException;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.internal.http2.StreamResetException;

/**
 * TargetApi(23) covers the Activity.requestPermissions call in the photo branch, a method
 * available from API 23.
 */
@TargetApi(23)
public class PersonEditActivity extends BaseActivity {
    private TextView girlView;
    private TextView boyView;
    private EditText nameEdit;
    private ImageView avatarView;

    /**
     * Starts as the current user's avatar URL, so ShareApplication.currentUser must be set when
     * this activity is created. uploadAvatar replaces it and saveProfile sends it.
     */
    private String avatarUrl = ShareApplication.currentUser.getAuthorName();
    /**
     * "0" goes with girlView selected and "1" with boyView; initViews and the click cases always
     * set both together.
     */
    private String gender = "0";

    private void initViews() {
        girlView = (TextView) findViewById(R.id.gendar_girl);
        boyView = (TextView) findViewById(R.id.gendar_boy);
        nameEdit = (EditText) findViewById(R.id.my_name);
        avatarView = (ImageView) findViewById(R.id.my_avata);

        nameEdit.setText(ShareApplication.currentUser.getBookName());
        ((TextView) findViewById(R.id.my_uid)).setText(ShareApplication.currentUser.getBookId());
        ((TextView) findViewById(R.id.my_reg_time)).setText(ShareApplication.currentUser.getWordTotal());

        // Only a stored code of "0" selects girl; any other value, null included, is treated as
        // "1".
        if ("0".equals(ShareApplication.currentUser.getCoverUrl())) {
            gender = "0";
            girlView.setSelected(true);
            boyView.setSelected(false);
        } else {
            gender = "1";
            boyView.setSelected(true);
            girlView.setSelected(false);
        }
        ImageLoader.loadImage(activity, ShareApplication.currentUser.getAuthorName(), (ImageView) findViewById(R.id.my_avata));
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.my_avata:
                    // The popup gets this same listener, so its photo button comes back here as
                    // btn_pick_photo.
                    avatarPopup = new PhotoPickPopup(activity, clickListener, true);
                    avatarPopup.showAtLocation((View) findViewById(R.id.layout_parent), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    break;
                case R.id.top_save:
                    saveProfile();
                    break;
                case R.id.top_back:
                    finish();
                    break;
                case R.id.gendar_boy:
                    gender = "1";
                    boyView.setSelected(true);
                    girlView.setSelected(false);
                    break;
                case R.id.gendar_girl:
                    gender = "0";
                    boyView.setSelected(false);
                    girlView.setSelected(true);
                    break;
                case R.id.layout_parent:
                    // Tapping the background hides the name field's cursor, and tapping the field
                    // shows it again.
                    nameEdit.setCursorVisible(false);
                    break;
                case R.id.my_name:
                    nameEdit.setCursorVisible(true);
                    break;
                case R.id.btn_pick_photo:
                    // Picking needs both storage permissions. With them the popup closes and the
                    // gallery opens.
                    if (PermissionUtils.hasPermissions(activity, PERMISSIONS)) {
                        avatarPopup.dismiss();
                        chooseFromGallery();
                    } else {
                        // When the system says a rationale should be shown, the confirm dialog
                        // comes first and its allow button requests with code 0.
                        if (PermissionUtils.shouldShowRationale(activity, PERMISSIONS)) {
                            requestPermissionWithDialog("是否允许打开相机权限", new PermissionRequest(activity));
                        } else {
                            // first_initial_app defaults to true, so the first time this branch
                            // runs it is only cleared to false. On a later run on a ROM reported
                            // as sys_miui, a toast also points to the settings path. The request
                            // with code 1 is made either way.
                            if (RomUtils.getRomBrand().equals("sys_miui") && !SharedPrefs.getBoolean("first_initial_app", true)) {
                                ToastUtils.showLongToast("请到设置->更多应用->书同->权限管理->打开相机权限");
                            } else {
                                SharedPrefs.putBoolean("first_initial_app", false);
                            }
                            requestPermissions(PERMISSIONS, 1);
                        }
                    }
                    break;
            }
        }
    };

    private void requestPermissionWithDialog(String tip, ActionCallback callback) {
        showPermissionDialog(tip, callback);
    }

    /**
     * Not cancelable, so the dialog closes only through one of its two buttons and exactly one
     * callback method runs.
     */
    private void showPermissionDialog(String tip, ActionCallback callback) {
        new AlertDialog.Builder(activity)
                .setPositiveButton("允许", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int id) {
                        callback.onSuccess();
                    }
                })
                .setNegativeButton("不允许", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int id) {
                        callback.onFailure();
                    }
                })
                .setCancelable(false)
                .setMessage(tip)
                .show();
    }

    /**
     * Created on each avatar tap; the photo-button case dismisses the current instance.
     */
    protected PhotoPickPopup avatarPopup;

    /**
     * Both storage permissions are checked and requested together, as one array.
     */
    private static final String[] PERMISSIONS = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
    };

    /**
     * Holds the activity through a WeakReference and does nothing once it has been cleared;
     * onSuccess requests PERMISSIONS with request code 0.
     */
    private final class PermissionRequest implements ActionCallback {
        private final WeakReference<Activity> activityRef;

        private PermissionRequest(Activity activity) {
            this.activityRef = new WeakReference<Activity>(activity);
        }

        @Override
        public void onSuccess() {
            final Activity activity = activityRef.get();
            if (activity != null) {
                ActivityCompat.requestPermissions(activity, PERMISSIONS, 0);
            }
        }

        @Override
        public void onFailure() {
            final Activity activity = activityRef.get();
            if (activity == null) {
                return;
            }
        }
    }

    private void bindClicks() {
        findViewById(R.id.top_back).setOnClickListener(clickListener);
        findViewById(R.id.top_save).setOnClickListener(clickListener);
        avatarView.setOnClickListener(clickListener);
        boyView.setOnClickListener(clickListener);
        girlView.setOnClickListener(clickListener);
        findViewById(R.id.layout_parent).setOnClickListener(clickListener);
        nameEdit.setOnClickListener(clickListener);
    }

    /**
     * First requires a non-blank nickname and a non-empty avatarUrl, then posts the trimmed
     * nickname, gender and avatarUrl. Without a network the screen closes and the edits are
     * dropped.
     */
    private void saveProfile() {
        if (TextUtils.isEmpty(nameEdit.getText().toString().trim())) {
            ToastUtils.showToast("请输入昵称");
        } else if (TextUtils.isEmpty(avatarUrl)) {
            ToastUtils.showToast("请重新修改头像");
        } else {
            if (!NetworkUtils.isNetworkAvailable(activity)) {
                dismissLoading();
                ToastUtils.showToastRes(R.string.no_network);
                finish();
            } else {
                String url = "https://api.bookshare.example/index.php?&c=User&a=editUser";
                com.zhy.http.okhttp.OkHttpUtils.post().url(url)
                        .params(ApiUrls.commonParams())
                        .addParams("username", nameEdit.getText().toString().trim())
                        .addParams("sex", gender)
                        .addParams("headpic", avatarUrl)
                        .addParams("tk", ApiUrls.editUserUrl("&username=" + nameEdit.getText().toString().trim() + "&headpic=" + avatarUrl + "&sex=" + gender))
                        .build()
                        .execute(new com.zhy.http.okhttp.callback.StringCallback() {
                            @Override
                            public void onResponse(String response, int id) {
                                try {
                                    dismissLoading();
                                    JSONObject jsonObjectData = JSON.parseObject(response);
                                    int errCode = jsonObjectData.getInteger("errorCode");
                                    if (errCode == 0) {
                                        ToastUtils.showToast("修改成功");
                                        // finish() only schedules closing, so the views are still
                                        // readable on the next line, which copies the saved values
                                        // into the cached user.
                                        finish();

                                        ShareApplication.instance.updateUser(nameEdit.getText().toString().trim(), gender, avatarUrl);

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
    }

    /**
     * Below API 19 the generic content picker filtered to images is used, otherwise the media
     * store image picker. If no app can handle the intent, nothing happens. The result returns to
     * onActivityResult with request code 1.
     */
    public void chooseFromGallery() {
        Intent intent;
        if (Build.VERSION.SDK_INT < 19) {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
        } else {
            intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        }
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Two steps: first an upload token and pre_url are fetched, then imagePath is uploaded under a new
     * key. avatarUrl changes only if the upload succeeds; otherwise the previous value stays.
     */
    public void uploadAvatar(final String imagePath) {
        String url = "https://api.bookshare.example/index.php?&c=User&a=getUploadToken";
        com.zhy.http.okhttp.OkHttpUtils.post().url(url)
                .params(ApiUrls.commonParams())
                .addParams("tk", ApiUrls.uploadTokenUrl(""))
                .tag("first")
                .build()
                .execute(new com.zhy.http.okhttp.callback.Callback() {
                    @Override
                    public void onResponse(Object response, int id) {
                        JSONObject jsonObjectData = (JSONObject) response;
                        int errCode = jsonObjectData.getInteger("errorCode");
                        if (errCode == 0) {
                            JSONObject data = jsonObjectData.getJSONObject("data");
                            // The key encodes the path, appends the current time and encodes
                            // again, so uploading the same file twice gives different keys.
                            final String key = Crypto.encode(Crypto.encode(imagePath) + System.currentTimeMillis());
                            final String avatarToken = data.getString("token");
                            final String preUrl = data.getString("pre_url");
                            // The upload manager calls complete when the upload ends, whether or
                            // not it succeeded, and the loading indicator shown by
                            // onActivityResult is dismissed there.
                            ShareApplication.uploadManager.put(imagePath, key, avatarToken,
                                    new UpCompletionHandler() {
                                        @Override
                                        public void complete(String uploadedKey, ResponseInfo responseInfo, org.json.JSONObject response) {
                                            dismissLoading();
                                            if (responseInfo.isOK()) {
                                                // The saved URL joins pre_url and the returned key
                                                // with a slash, so pre_url P and key K give P/K. The
                                                // view shows the local file rather than the remote
                                                // one.
                                                avatarUrl = preUrl + "/" + uploadedKey;
                                                ImageLoader.loadImage(activity, imagePath, avatarView);
                                            }
                                        }
                                    }, null);
                        } else {
                            dismissLoading();
                            String message = jsonObjectData.getString("errorMsg");
                            ToastUtils.showToast(message);
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        dismissLoading();
                    }

                    @Override
                    public Object parseNetworkResponse(Response response, int id) throws IOException, InterruptedIOException,
                            ProtocolException, StreamResetException {
                        // Parsing happens here so that onResponse receives the JSONObject it casts
                        // its argument to.
                        return JSON.parseObject(response.body().string());
                    }
                });
    }

    /**
     * Opens the crop screen on path; its result returns with request code 2 and the cropped file
     * under save_image_path.
     */
    public void cropImage(String path) {
        Intent intent = new Intent();
        intent.putExtra("path", path);
        intent.putExtra("is_select_logo", true);
        intent.setClass(activity, ImageCropActivity.class);
        startActivityForResult(intent, 2);
    }

    /**
     * Paths kept from the two activity results: the picked gallery file and the cropped file that
     * gets uploaded.
     */
    private String localImagePath, croppedImagePath;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 comes from chooseFromGallery. A missing data intent or Uri ends the flow
        // without a message, and a path that Crypto.getImagePath cannot resolve shows a centered
        // toast.
        if (requestCode == 1) {
            if (data != null) {
                Uri imageUri = data.getData();
                if (imageUri != null) {
                    localImagePath = Crypto.getImagePath(activity, imageUri);
                    if (localImagePath == null || localImagePath.equals("")) {
                        Toast toast = Toast.makeText(activity, "找不到图片", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    } else {
                        cropImage(localImagePath);
                    }
                }
            }
        } else if (requestCode == 2 && resultCode == RESULT_OK) {
            System.out.println("裁剪完成");
            if (data != null) {
                croppedImagePath = data.getStringExtra("save_image_path");
                showLoading();
                uploadAvatar(croppedImagePath);
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews needs this layout set, and bindClicks needs the views that initViews assigns.
        setContentView(R.layout.activity_person_edit);

        initViews();
        bindClicks();
    }
}
