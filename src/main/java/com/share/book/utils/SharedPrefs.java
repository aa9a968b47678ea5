/*
 * Static helpers that read, write and remove single values in one private SharedPreferences file
 * named by prefName. Each call looks the file up again through the application context captured
 * when the class loads. Every write opens an editor and commits at once. Each short getter
 * delegates to its two-argument form with a fixed default.
 */
package com.share.book.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.share.book.activity.ShareApplication;

public class SharedPrefs {
	/**
	 * Public and not final: reassigning it sends every later read and write to a different
	 * preferences file.
	 */
	public static String prefName = "share_preference";
	/**
	 * Read once, during class initialization, so whatever getAppContext returns at that moment is
	 * used by every later call.
	 */
	private static Context appContext = ShareApplication.getAppContext();

	public static boolean putString(String key, String value) {
		SharedPreferences.Editor prefsPrivateEditor = appContext.getSharedPreferences(prefName,
				Context.MODE_PRIVATE).edit();
		prefsPrivateEditor.putString(key, value);
		// commit writes synchronously on the calling thread and returns false if the write could
		// not be stored.
		return prefsPrivateEditor.commit();
	}

	public static boolean putInt(String key, int value) {
		SharedPreferences.Editor prefsPrivateEditor = appContext.getSharedPreferences(prefName,
				Context.MODE_PRIVATE).edit();
		prefsPrivateEditor.putInt(key, value);
		return prefsPrivateEditor.commit();
	}

	public static boolean putBoolean(String key, boolean value) {
		SharedPreferences.Editor prefsPrivateEditor = appContext.getSharedPreferences(prefName,
				Context.MODE_PRIVATE).edit();
		prefsPrivateEditor.putBoolean(key, value);
		return prefsPrivateEditor.commit();
	}

	public static int getInt(String key) {
		// A missing key yields -1, so a stored -1 cannot be told apart from an absent value.
		return getInt(key, -1);
	}

	public static int getInt(String key, int defaultValue) {
		return appContext.getSharedPreferences(prefName,
				Context.MODE_PRIVATE).getInt(key, defaultValue);
	}

	public static String getString(String key, String defaultValue) {
		return appContext.getSharedPreferences(prefName,
				Context.MODE_PRIVATE).getString(key, defaultValue);
	}

	public static String getString(String key) {
		return getString(key,null);
	}
	
	public static boolean getBoolean(String key, boolean defaultValue) {
		return appContext.getSharedPreferences(prefName,
				Context.MODE_PRIVATE).getBoolean(key, defaultValue);
	}
	
	public static boolean getBoolean(String key) {
		return getBoolean(key,false);
	}
	
	public static void remove(String key) {
		SharedPreferences.Editor editor = appContext
				.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit();
		editor.remove(key);
		// The boolean from commit is dropped, so callers cannot tell whether the removal was
		// persisted.
		editor.commit();
	}

}
