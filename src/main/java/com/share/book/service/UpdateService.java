/*
 * IntentService that downloads an update APK from the "url" extra into the app data temp
 * directory, shows progress in a custom notification, and then opens the package installer.
 * Progress, completion and errors are broadcast with the action "<package>.update" and the extras
 * "progress", "isFinished" or "isError". Toasts are posted through messageHandler with code 10 (no
 * SD card), 20 (done) or 30 (error). onDestroy sets cancelled, which the read loop checks after
 * each chunk. finished is set in downloadApk's finally block and decides whether onDestroy removes
 * the notification.
 */
package com.share.book.service;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.share.book.R;
import com.share.book.utils.FileUtils;
import com.share.book.utils.ToastUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class UpdateService extends IntentService {

	private NotificationManager notificationManager;

	private Notification notification;
	// 通知建造者
	private NotificationCompat.Builder notificationBuilder;

	private RemoteViews notificationViews;

	/**
	 * Set by onDestroy and read by the download loop on the worker thread.
	 */
	private boolean cancelled;

	// set once downloadApk has returned, so its last notification (install or error) stays
	private volatile boolean finished;

	// 存储的apk文件
	private File apkFile;

	/**
	 * Empty until a download has created its file; the install notification runs only after that.
	 */
	private String apkPath = "";

	public UpdateService() {
		super(UpdateService.class.getSimpleName());
	}

	/**
	 * The service is constructed on the main thread, so this Handler shows its toasts there even
	 * though downloadApk runs on the IntentService worker thread.
	 */
	private Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 20:
					ToastUtils.showToast("最新版本已经下载完成");
					break;
				case 10:
					ToastUtils.showToast("sd卡不存在，无法进行下载");
					break;
				case 30:
					ToastUtils.showToast("下载发生错误");
					break;
			}
		}

		;
	};


	private void downloadApk(String downloadUrl, String versionName) {
		HttpURLConnection conn = null;
		InputStream is = null;
		RandomAccessFile raf = null;
		// Builds the notification fields first, because every later branch, including the error
		// paths, updates them.
		showDownloadNotification(this);
		Intent downloadIntent = new Intent(this.getPackageName() + ".update");
		try {
			// This only checks that external storage is mounted; the path it returns is not used
			// for the file.
			if (getStoragePath() == null) {
				messageHandler.sendEmptyMessage(10);
				downloadIntent.putExtra("isError", true);
				sendBroadcast(downloadIntent);
				return;
			}
			URL url = new URL(downloadUrl);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(8000);
			conn.setReadTimeout(8000);
			int respCode = conn.getResponseCode();
			// Any status other than 200 ends the download with a toast and an error broadcast.
			if (respCode != HttpURLConnection.HTTP_OK) {
				downloadIntent.putExtra("isError", true);
				messageHandler.sendEmptyMessage(30);
				sendBroadcast(downloadIntent);
				return;
			}
			File dir = new File(FileUtils.getAppDataDir() + "/temp/");
			if (!dir.exists()) {
				dir.mkdirs();
			}

			// 下载到temp下
			apkFile = new File(dir, "shutong.apk");
			// The old file is removed and recreated empty; RandomAccessFile does not truncate, so
			// stale bytes past the new length would otherwise remain.
			if (apkFile.exists()) {
				apkFile.delete();
				apkFile.createNewFile();
			}

			// Kept for the install intents built after the download succeeds.
			apkPath = apkFile.getAbsolutePath();
			// 存储下载文件的目录
			raf = new RandomAccessFile(apkFile, "rwd");
			is = conn.getInputStream();
			// 防止 网络拥塞
			long last = System.currentTimeMillis();
			byte[] buffer = new byte[1024 * 5];
			int len = 0;
			int total = 0;
			int oldProgress = 0;
			int contentLength = conn.getContentLength();
			while ((len = is.read(buffer)) != -1) {
				raf.write(buffer, 0, len);
				total += len;
				// Checked after each write; a cancelled download deletes its partial file and
				// returns without a broadcast, and finally still sets finished.
				if (cancelled) {
					apkFile.delete();
					return;
				}
				// Progress is computed only once more than 500 ms have passed since the download
				// started.
				if (System.currentTimeMillis() - last > 500) {
					// Multiplying as long avoids int overflow: 30,000,000 × 100 exceeds
					// Integer.MAX_VALUE. With contentLength 2,000,000 and total 500,000, progress
					// is 25. If contentLength is -1 the result is negative and never passes the
					// check below.
					int progress = (int) (total * 100L / contentLength);
					// Only a percentage that has risen updates the notification and broadcasts, so
					// the same value is never sent twice.
					if (progress > oldProgress) {
						oldProgress = progress;
						notificationViews.setProgressBar(R.id.progress_horizontal, 100, progress, false);
						notification.contentView = notificationViews;
						notificationManager.notify(R.string.app_name, notification);
						downloadIntent.putExtra("progress", progress);
						sendBroadcast(downloadIntent);
					}
				}
			}
			// -1: the server gave no length, so the whole stream is the file
			if (total == contentLength || contentLength == -1) {
				downloadIntent.putExtra("isFinished", true);
				sendBroadcast(downloadIntent);
			} else {
				// A stream that ended short of the announced length counts as failed, so the
				// truncated file is deleted.
				apkFile.delete();
				messageHandler.sendEmptyMessage(30);
				showDownloadError();
				downloadIntent.putExtra("isError", true);
				sendBroadcast(downloadIntent);
				return;
			}
			messageHandler.sendEmptyMessage(20);
			showInstallNotification();
		} catch (Exception e) {
			// Any file written before the exception is removed so a partial APK is never left for
			// install.
			if (apkFile != null) {
				apkFile.delete();
			}
			messageHandler.sendEmptyMessage(30);
			showDownloadError();
			downloadIntent.putExtra("isError", true);
			sendBroadcast(downloadIntent);
			e.printStackTrace();
		} finally {
			// Set before the streams are closed, so onDestroy leaves the final install or error
			// notification in place.
			finished = true;
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (raf != null) {
				try {
					raf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (conn != null) {
				try {
					conn.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 判断Service是否在运行
	 */
	public static boolean isServiceRunning(Context context) {
		boolean isRunning = false;
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(Integer.MAX_VALUE);
		if (serviceList == null || serviceList.size() == 0) {
			return false;
		}
		// A match is by fully qualified class name against every running service the
		// ActivityManager reports.
		for (int i = 0; i < serviceList.size(); i++) {
			if (serviceList.get(i).service.getClassName().equals(
					UpdateService.class.getName())) {
				isRunning = true;
				break;
			}
		}
		return isRunning;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String url = intent.getStringExtra("url");
		String versionName = intent.getStringExtra("version_name");
		downloadApk(url, versionName);
	}

	@Override
	public void onDestroy() {
		// Removes the progress notification only if the download never reached its finally block.
		if (!finished) {
			notificationManager.cancel(R.string.app_name);
		}
		// Signals the worker's read loop to stop and delete the partial file.
		cancelled = true;
		super.onDestroy();
	}

	private void showDownloadNotification(Context context) {
		notificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationBuilder = new NotificationCompat.Builder(getApplicationContext());
		notificationBuilder.setTicker("正在下载最新版曲艺村");
		notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
		notificationBuilder.setWhen(System.currentTimeMillis());
		notificationBuilder.setAutoCancel(true);
		notificationBuilder.setPriority(Notification.PRIORITY_DEFAULT);
		//通知栏显示 自定义View
		notificationViews = new RemoteViews(getPackageName(), R.layout.notification_update);
		notificationViews.setProgressBar(R.id.progress_horizontal, 100, 0, false);
		notificationViews.setImageViewResource(R.id.image, R.mipmap.ic_launcher);
		notificationViews.setTextViewText(R.id.tv_title, this.getResources().getString(R.string.app_name));
		notificationViews.setTextViewText(R.id.tv_dese, "正在下载...");
		// 创建一个指定的通知
		PendingIntent pendingIntent = PendingIntent
				.getActivity(this, 0, new Intent(), 0);
		notification = notificationBuilder.build();
		notification = notificationBuilder.setContentIntent(pendingIntent).setContentTitle("title").setContentText("text").build();
		// The custom RemoteViews layout replaces the standard content built from the title and
		// text.
		notification.contentView = notificationViews;
		// Every notify in this service uses the id R.string.app_name, so each update replaces the
		// same single entry.
		notificationManager.notify(R.string.app_name, notification);
	}

	private void showInstallNotification(){
		Intent intentApk=new Intent();
		intentApk.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intentApk.setAction("android.intent.action.VIEW");
		intentApk.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
		PendingIntent pi = PendingIntent.getActivity(this, 0, intentApk, 0);

		// Tapping the notification opens the installer, but installApk also launches it straight
		// away.
		notification.contentIntent = pi;
		notificationViews.setTextViewText(R.id.tv_dese, "下载完成 点击安装");
		notification.contentView = notificationViews;
		notificationManager.notify(R.string.app_name, notification);
		installApk(apkPath);
	}

	private void installApk(String apkFilePath) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		File file = new File(apkFilePath);
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		startActivity(intent);
	}

	private void showDownloadError(){
		notificationViews.setTextViewText(R.id.tv_dese, "下载出错");
		notification.contentView = notificationViews;
		notificationManager.notify(R.string.app_name, notification);
	}

	/**
	 * 获取存储路径
	 *
	 * @return 返回null的时候 sdcard不存在或者disable，否则返回path
	 */
	private String getStoragePath() {
		// Returns the external storage root only when FileUtils reports the card as mounted;
		// otherwise null.
		if (FileUtils.isSdCardMounted()) {
			return Environment.getExternalStorageDirectory().getAbsolutePath();
		} else {
			Log.i("test", "sd卡不可用");
			return null;
		}
	}

}
