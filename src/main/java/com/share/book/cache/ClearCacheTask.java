/*
 * Deletes the image cache and offline data directories on a background thread and reports to the
 * caller through the given Handler. Two messages carry text under the Bundle key "message": a
 * progress text before deleting, and "finish" posted one second after the task completes.
 */
package com.share.book.cache;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.share.book.utils.FileUtils;

/**
 * 清除缓存
 */
public class ClearCacheTask extends AsyncTask<String, Void, Boolean> {
	private Handler handler;

	public ClearCacheTask(Handler handler) {
		this.handler = handler;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		Message msg = new Message();
		Bundle data = new Bundle();
		msg.setData(data);
		data.putString("message", "清除缓存中...");
		// Handler.sendMessage may be called from the worker thread; the message is handled on the
		// Handler's own looper thread.
		handler.sendMessage(msg);


		String imgCacheDir = FileUtils.getOfflineDataDir(
				"/imgCache/");
		if (imgCacheDir != null) {
			FileUtils.deleteFile(imgCacheDir);
		}

		String offlineDataDir= FileUtils.getOfflineDataDir("/offlineData/");
		if(offlineDataDir!=null){
			FileUtils.deleteFile(offlineDataDir);
		}
		// Always true; a directory whose path comes back null is skipped rather than treated as a
		// failure.
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		notifyClearFinished(result);
	}

	// 通知主线程，清除缓存完毕
	protected void notifyClearFinished(Boolean result) {
		Message msg = new Message();
		Bundle data = new Bundle();
		msg.setData(data);
		data.putString("message", "finish");
		handler.sendMessageDelayed(msg, 1000);
	}
}
