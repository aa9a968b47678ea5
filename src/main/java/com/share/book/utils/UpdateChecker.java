/*
 * Asks a remote endpoint for the latest version and reports it to a listener. checkUpdate stores
 * the listener and starts an AsyncTask. doInBackground fetches the body with a GET request on a
 * worker thread, and onPostExecute parses it on the UI thread into a VersionInfo. That VersionInfo
 * is flagged as enabled when the server's version number is higher than the installed versionCode.
 * The listener is called only when the body is non-empty, parses, and carries errorCode 0; any
 * other outcome is silent.
 */
package com.share.book.utils;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.share.book.model.VersionInfo;
import com.share.book.view.LoadingDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * 检查更新
 * 
 */
public class UpdateChecker {
	private static final String VERSION_URL = "https://api.app-updates.example/index.php?&c=Index&a=updateVersion";
	private Activity activity;
	private VersionInfo versionInfo;
	private LoadingDialog loadingDialog;

	public UpdateChecker(Activity activity) {
		this.activity = activity;
		// The dialog is tied to this activity and is dismissed when the task finishes.
		loadingDialog = new LoadingDialog(activity);
	}

	/**
	 * 检查更新
	 */
	public void checkUpdate(OnUpdateListener updateListener) {
		// Kept in a field shared by every task, so a second call made before the first finishes
		// changes which listener the first one reports to.
		listener = updateListener;
		new UpdateTask().execute(VERSION_URL);
	}

	private OnUpdateListener listener;

	public static interface OnUpdateListener {
		void onUpdate(VersionInfo versionInfo);
	}

	class UpdateTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... params) {

			// Stays null for any non-200 status, which onPostExecute treats like a failed request.
			String result = null;
			BufferedReader reader = null;
			HttpURLConnection connection = null;
			try {
				URL url = new URL(params[0]);
				connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("GET");
				// Connecting and reading each give up after eight seconds, surfacing as an
				// exception that the catch turns into null.
				connection.setConnectTimeout(8000);
				connection.setReadTimeout(8000);
				int responseCode = connection.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK) {
					StringBuilder response = new StringBuilder();
					reader = new BufferedReader(new InputStreamReader(
							connection.getInputStream()));
					String line;
					while ((line = reader.readLine()) != null) {
						// readLine drops line breaks, so a multi-line body is joined without
						// separators; this still parses as JSON.
						response.append(line);
					}
					result = response.toString();
				}
			} catch (Exception e) {
				// The finally block still runs after this return, closing the reader and
				// disconnecting.
				return null;
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (connection != null) {
					try {
						connection.disconnect();
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Dismissed before parsing, so it closes on success and on every failure path.
			loadingDialog.dismiss();

			try {
				if (!TextUtils.isEmpty(result)) {
					JSONObject json = new JSONObject(result);
					// optInt returns 0 when the key is missing, so a body without errorCode counts
					// as success.
					int errorCode = json.optInt("errorCode");
					if (errorCode == 0) {// 0 表示 成功
						// Throws if data is missing or not an object; the catch below then
						// swallows it and the listener is not called.
						JSONObject data = json.getJSONObject("data");
						versionInfo = new VersionInfo();
						versionInfo.setVersionNum(data.optInt("app_code"));
						versionInfo.setForce(data.optBoolean("need_update"));
						versionInfo.setVersion(data.optString("app_version"));
						versionInfo.setVersionDesc(data.optString("cont"));
						versionInfo.setSize(data.optString("size"));
						versionInfo.setDownloadUrl(data.optString("url"));
						versionInfo.setUpdateForce(data.optBoolean("force_update"));

						PackageInfo pinfo = activity
								.getPackageManager()
								.getPackageInfo(activity.getPackageName(), 0);
						int versionCode = pinfo.versionCode;
						// Example: app_code 12 against installed versionCode 10 gives true; 10
						// against 10 gives false.
						versionInfo.setEnabled(versionInfo.getVersionNum() > versionCode);
						if (listener != null) {
							listener.onUpdate(versionInfo);
						}
					}
				}
			} catch (Exception e) {
				// Parse errors and a failed package lookup both end here without notifying the
				// listener.
				e.printStackTrace();
			}

		}
	}

}
