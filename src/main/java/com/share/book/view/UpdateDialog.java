/*
 * Presents an available app update (new version, its notes, the installed version and the size)
 * and drives the download. dialogType selects the buttons shown and whether closing exits. Update,
 * on API 19 and above, turns the dialog into a progress view, registers DownloadReceiver and
 * starts UpdateService; below 19 it just dismisses and starts the service. Every dismissal saves
 * the ignore choice to SharedPrefs, which show() reads for type 1. The receiver is unregistered
 * when the window detaches.
 */
package com.share.book.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.share.book.R;
import com.share.book.model.VersionInfo;
import com.share.book.service.UpdateService;
import com.share.book.utils.NetworkUtils;
import com.share.book.utils.SharedPrefs;
import com.share.book.utils.ToastUtils;

public class UpdateDialog extends Dialog{
	private CheckBox ignoreCheckBox;
	private TextView newFeatureView;
	private TextView versionView;
	private TextView oldVersionView;
	private TextView sizeView;
	private ProgressBar progressBar;
	
	private Button closeButton;
	private Button backgroundButton;
	private Button updateButton;
	private Button cancelButton;
	private VersionInfo updateInfo;
	// 1: the user may ignore this version, 2: closing exits, 3: shown without the ignore option
	private int dialogType;
	private OnDismissCallback dismissCallback;
	private OnExitListener exitListener;
	/**
	 * This stays null until Update is pressed on API 19 or above.
	 */
	protected DownloadReceiver receiver;
	
	public UpdateDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * The order matters. The content view must be set before bindViews can find views, and
	 * dialogType must be stored first because bindViews reads it.
	 */
	public UpdateDialog(Context context, VersionInfo updateInfo, int dialogType) {
		this(context, R.style.MyDialogStyle);
		setContentView(R.layout.dialog_update);
		this.updateInfo = updateInfo;
		this.dialogType = dialogType;
		bindViews(context);
		bindClicks();
		showVersionInfo();
	}

	private void bindClicks() {
		closeButton.setOnClickListener(clickListener);
		updateButton.setOnClickListener(clickListener);
		cancelButton.setOnClickListener(clickListener);
		backgroundButton.setOnClickListener(clickListener);
		setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// This runs on every dismissal, including after Update or Cancel. Hiding the
				// checkbox does not uncheck it, so a checked box still records the ignore. An
				// unchecked box clears the stored code.
				if (ignoreCheckBox.isChecked()) {
					SharedPrefs.putInt("ignore_version_code", updateInfo.getVersionNum());
					SharedPrefs.putBoolean("is_ignore", ignoreCheckBox.isChecked());
				} else {
					SharedPrefs.putBoolean("is_ignore", ignoreCheckBox.isChecked());
					SharedPrefs.remove("ignore_version_code");
				}
				if (dismissCallback != null) {
					dismissCallback.onDismissed();
				}
			}
		});
	}

	private void bindViews(Context context) {
		newFeatureView = (TextView) findViewById(R.id.tv_newFeature);
		versionView = (TextView) findViewById(R.id.tv_version);
		oldVersionView = (TextView) findViewById(R.id.tv_old_version);
		sizeView = (TextView) findViewById(R.id.tv_size);
		ignoreCheckBox = (CheckBox) findViewById(R.id.cb_cancel);
		// The checkbox starts from the saved flag, so a previous "ignore" choice is shown again.
		// Types 2 and 3 hide it, so there it starts unchecked and closing ignores no version.
		ignoreCheckBox.setChecked(dialogType == 1 && SharedPrefs.getBoolean("is_ignore"));
		progressBar = (ProgressBar) findViewById(R.id.pb);
		closeButton = (Button) findViewById(R.id.bt_close);
		backgroundButton = (Button) findViewById(R.id.bt_background);
		updateButton = (Button) findViewById(R.id.bt_update);
		cancelButton = (Button) findViewById(R.id.bt_cancel);
	}
	
	private void showVersionInfo() {
		versionView.setText(updateInfo.getVersion());
		newFeatureView.setText(updateInfo.getVersionDesc());
		try {
			// If the package lookup fails, the old-version field keeps whatever the layout set.
			String versionName = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
			oldVersionView.setText(versionName);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		sizeView.setText(updateInfo.getSize());
		// Type 1 keeps the layout's defaults. Types 2 and 3 hide the checkbox and only relabel the
		// close button.
		switch (dialogType) {
		case 2:
			ignoreCheckBox.setVisibility(View.GONE);
			closeButton.setText("退出");
			break;
		case 3:
			ignoreCheckBox.setVisibility(View.GONE);
			closeButton.setText("关闭");
			break;
		}
	}
	
	@SuppressLint("NewApi")
	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.bt_close:
				UpdateDialog.this.dismiss();
				// Only type 2 reports an exit after closing.
				if (dialogType == 2 && exitListener != null) {
					exitListener.onExit();
				}
				break;
			case R.id.bt_update:
				if (Build.VERSION.SDK_INT >= 19) {
					ignoreCheckBox.setVisibility(View.GONE);
					progressBar.setVisibility(View.VISIBLE);
					// Type 2 offers no background option, and type 3 offers no cancel during the
					// download.
					if (dialogType == 2) {
						backgroundButton.setVisibility(View.GONE);
					} else {
						backgroundButton.setVisibility(View.VISIBLE);
					}
					if (dialogType == 3) {
						cancelButton.setVisibility(View.GONE);
					} else {
						cancelButton.setVisibility(View.VISIBLE);
					}
					closeButton.setVisibility(View.GONE);
					updateButton.setVisibility(View.GONE);
					// The receiver listens for broadcasts whose action is the package name plus
					// ".update".
					IntentFilter filter = new IntentFilter(UpdateDialog.this.getContext().getPackageName() + ".update");
					receiver = new DownloadReceiver();
					UpdateDialog.this.getContext().registerReceiver(receiver, filter);
				} else {
					UpdateDialog.this.dismiss();
				}
				// This toast shows even with no network; startDownload then adds the no-network
				// toast and starts no service.
				ToastUtils.showToast("开始下载");
				startDownload(UpdateDialog.this.getContext());
				break;
			case R.id.bt_background:
				UpdateDialog.this.dismiss();
				break;
			case R.id.bt_cancel:
				UpdateDialog.this.dismiss();
				cancelDownload(UpdateDialog.this.getContext());
				if (dialogType == 2 && exitListener != null) {
					exitListener.onExit();
				}
				break;
			}
		}
	};
	
	class DownloadReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing progress extra reads as 0. A finished flag or an error flag each dismiss
			// the dialog.
			int progress = intent.getIntExtra("progress", 0);
			progressBar.setProgress(progress);
			if (intent.getBooleanExtra("isFinished", false)) {
				UpdateDialog.this.dismiss();
			}
			if (intent.getBooleanExtra("isError", false)) {
				UpdateDialog.this.dismiss();
			}
		}
	}
	
	@SuppressLint("NewApi")
	private void startDownload(Context context) {
		// The service receives the download URL and version name as extras.
		if (NetworkUtils.isNetworkAvailable(context)) {
			Intent intent = new Intent(context, UpdateService.class);
			intent.putExtra("url", updateInfo.getDownloadUrl());
			intent.putExtra("version_name", updateInfo.getVersion());
			context.startService(intent);
		} else {
			ToastUtils.showToastRes(R.string.no_network);
		}
	}
	
	@SuppressLint("NewApi")
	private void cancelDownload(Context context) {
		Intent intent = new Intent(context, UpdateService.class);
		intent.putExtra("isCancel", true);
		context.stopService(intent);
		ToastUtils.showToast("已经取消下载");
	}
	
	public interface OnDismissCallback {
		public void onDismissed();
	}
	
	public void setDismissCallback(OnDismissCallback dismissCallback) {
		this.dismissCallback = dismissCallback;
	}
	
	public interface OnExitListener {
		public void onExit();
	}
	
	public void setExitListener(OnExitListener exitListener) {
		this.exitListener = exitListener;
	}
	
	@Override
	public void onDetachedFromWindow() {
		if (receiver != null) {
			getContext().unregisterReceiver(receiver);
		}
		super.onDetachedFromWindow();
	}
	
	@Override
	public void show() {
		// Type 1 stays hidden when the ignore flag is set and the offered version is not newer
		// than the ignored one. For example, with 12 ignored, version 12 is skipped, while 13
		// unchecks the box and is shown. Types 2 and 3 always show, and any other type never does.
		switch (dialogType) {
		case 1:
			int ignoreCode = SharedPrefs.getInt("ignore_version_code");
			if (SharedPrefs.getBoolean("is_ignore")) {
				if (updateInfo.getVersionNum() > ignoreCode) {
					ignoreCheckBox.setChecked(false);
					super.show();
				}
			} else {
				super.show();
			}
			break;
		case 2:
			super.show();
			break;
		case 3:
			super.show();
			break;
		}
	}
}
