/*
 * Settings screen that shows the image cache size and offers cache clearing, feedback, about, app
 * sharing and logout. On create, a background thread measures the cache folder and sets
 * cacheCleared when it holds under 1024 bytes. Clearing runs ClearCacheTask, which reports through
 * handler messages whose "message" text is shown in the size label until "finish" arrives. Logout
 * is confirmed in a dialog and then returns RESULT_OK with a "logout" extra to the caller.
 */
package com.share.book.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.share.book.R;
import com.share.book.activity.base.BaseActivity;
import com.share.book.cache.ClearCacheTask;
import com.share.book.utils.FileUtils;
import com.share.book.utils.ShareHelper;
import com.share.book.utils.ToastUtils;
import com.share.book.view.ConfirmDialog;

import java.io.File;

/**
 * 设置界面;
 */
public class SettingActivity extends BaseActivity {


	/**
	 * Set only by calculateCacheSize; while true, clearCache shows a toast instead of starting the
	 * task.
	 */
	private boolean cacheCleared = false;

	/**
	 * One Intent is reused: setClass retargets it for feedback and about, and doLogout puts the
	 * logout extra on it as the result.
	 */
	private Intent intent = new Intent();

	/**
	 * 初始化Toolbar
	 */
	private void initToolbar() {
		setTranslucentStatus(false);
		initTopBar(false);
		setTopTitle("设置");
	}


	private void bindListeners() {
		findViewById(R.id.setting_clear_cache).setOnClickListener(clickListener);
		findViewById(R.id.setting_feedback).setOnClickListener(clickListener);
		findViewById(R.id.setting_logout).setOnClickListener(clickListener);
		findViewById(R.id.setting_version_info).setOnClickListener(clickListener);
		findViewById(R.id.setting_share).setOnClickListener(clickListener);
	}

	private void doLogout() {
		// 退出登录
		ShareApplication.instance.logout();
		intent.putExtra("logout", true);
		setResult(RESULT_OK, intent);
		finish();
	}

	private void clearCache() {
		if (cacheCleared) {
			ToastUtils.showToast("已经清理完毕");
		} else {
			showLoading();
			new ClearCacheTask(handler).execute(new String[0]);
		}
	}

	/**
	 * 计算缓存的大小
	 */
	private void calculateCacheSize() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String path = FileUtils.getOfflineDataDir("/imgCache/");
				if (path != null) {
					long size = FileUtils.getFolderSize(new File(path));
					// Bytes are divided by 1048576 (1024 × 1024), so 5242880 bytes shows as
					// "5.00MB".
					final double sizeMb = size * 1.0 / 1048576;
					if (size < 1024) {
						cacheCleared = true;
					}
					// The label is set on the UI thread because views cannot be touched from this
					// worker thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							((TextView) findViewById(R.id.setting_cache_size)).setText(String.format("%.2f",
									sizeMb) + "MB");
						}
					});
				}
			}
		}).start();

	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {

			case R.id.setting_clear_cache: // 清理缓存

				clearCache();
				break;
			case R.id.setting_feedback:
				intent.setClass(activity, FeedBackActivity.class);
				startActivity(intent);
				break;
			case R.id.setting_logout:
				showLogoutDialog();
				break;
			case R.id.setting_version_info:
				intent.setClass(activity, AboutUsActivity.class);
				startActivity(intent);
				break;
			case R.id.setting_share:
				ShareHelper.shareApp(activity);
				break;
			}
		}
	};

	public void showLogoutDialog() {
		ConfirmDialog dialog = new ConfirmDialog(this);
		dialog.setMainText("确定注销当前用户？");
		dialog.setCancelText("取消");
		dialog.setCommitText("确定");
		dialog.setCommitListener(new ConfirmDialog.OnCommitListener() {

			@Override
			public void onCommit() {
					doLogout();
			}
		});
		dialog.show();
	}

	/**
	 * Created in a field initializer while the activity is built on the main thread, so
	 * handleMessage runs there and may update views.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			Bundle data = msg.getData();
			String text = data.getString("message");
			((TextView) findViewById(R.id.setting_cache_size)).setText(text);
			// The "finish" text is shown only briefly, because it is replaced with "0.00MB" and
			// the loading indicator closes.
			if ("finish".equals(text)) {
				((TextView) findViewById(R.id.setting_cache_size)).setText("0.00MB");
				dismissLoading();
			}
		};
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		initToolbar();
		calculateCacheSize();
		bindListeners();
	}


}
