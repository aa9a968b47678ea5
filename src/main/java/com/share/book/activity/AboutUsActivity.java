/*
 * Shows the app's version screen and offers an update. onCreate stores the activity, creates the
 * UpdateChecker, lays out the views, wires the update row and then asks the checker for version
 * data. The checker's callback stores updateInfo and shows or hides a new-version dot. A later tap
 * on the update row reads that same updateInfo to choose between an update dialog and a toast.
 */
package com.share.book.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.share.book.R;
import com.share.book.activity.base.BaseActivity;
import com.share.book.model.VersionInfo;
import com.share.book.service.UpdateService;
import com.share.book.utils.DeviceUtils;
import com.share.book.utils.NetworkUtils;
import com.share.book.utils.ToastUtils;
import com.share.book.utils.UpdateChecker;
import com.share.book.view.UpdateDialog;

public class AboutUsActivity extends BaseActivity {

    private TextView versionText;

    private View newVersionDot;

    private UpdateChecker updateChecker;

    /**
     * Null until the checker's callback runs, so a tap before then, or with no network, reports
     * the app as up to date.
     */
    protected VersionInfo updateInfo;

    private View updateLayout;

    private ImageView launcherIcon;


    private void initViews() {
        initTopBar(false);
        setTopTitle("版本信息");
        versionText = (TextView) findViewById(R.id.tv_version);
        launcherIcon = (ImageView) findViewById(R.id.riv_ic_launcher);
        int screenWidth = DeviceUtils.getScreenWidth(this);
        ViewGroup.LayoutParams ivParams = launcherIcon.getLayoutParams();
        // Makes the icon square, each side two sevenths of the screen width with integer division:
        // a 1080 px screen gives 2160 / 7 = 308 px.
        ivParams.height = ivParams.width = screenWidth * 2 / 7;
        launcherIcon.setLayoutParams(ivParams);
        launcherIcon.setImageResource(R.mipmap.ic_launcher);
        newVersionDot = findViewById(R.id.v_new_version);
        // If the package lookup fails, the version text keeps whatever the layout set and only a
        // stack trace is printed.
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(),
                    0);
            String version = pi.versionName;
            versionText.setText("书同借书" + "  " + version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        updateLayout = findViewById(R.id.lay_update);
    }

    private void bindUpdateClick() {
        updateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A running download takes precedence over any stored update info, so this row
                // never opens the dialog while the service runs.
                if (UpdateService.isServiceRunning(activity)) {
                    ToastUtils.showToast("最新版本正在下载");
                } else {
                    if (updateInfo != null && updateInfo.isEnabled()) {
                        UpdateDialog dialog = new UpdateDialog(activity, updateInfo, 3);
                        dialog.show();
                    } else {
                        ToastUtils.showToast("当前已经是最新版本");
                    }
                }
            }
        });
    }

    private void checkNewVersion() {
        // Without a network no check is made, so the dot keeps its layout visibility and
        // updateInfo stays null.
        if (NetworkUtils.isNetworkAvailable(activity)) {
            updateChecker.checkUpdate(new UpdateChecker.OnUpdateListener() {
                @Override
                public void onUpdate(VersionInfo info) {
                    updateInfo = info;
                    if (info.isEnabled()) {
                        newVersionDot.setVisibility(View.VISIBLE);
                    } else {
                        newVersionDot.setVisibility(View.GONE);
                    }
                }
            });
        } else {
            ToastUtils.showToastRes(R.string.no_network);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        // Set before the UpdateChecker is built and before any listener that passes activity on.
        activity = this;
        updateChecker = new UpdateChecker(activity);
        initViews();
        bindUpdateClick();
        checkNewVersion();
    }

}
