/*
 * Tries to give an activity's status bar a white background with dark icons. Two reflection-based
 * helpers are tried first, in order, each returning true only if its hidden fields or methods
 * exist and the calls succeed. The first that succeeds decides how the background is painted:
 * setStatusBarColor on Lollipop and later, or a translucent status bar tinted by
 * SystemBarTintManager on KitKat. If neither succeeds, only Marshmallow and later get the standard
 * light-status-bar flag.
 */
package com.share.book.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class StatusBarUtils {

	/**
	 * 改变statusbar的样式和颜色
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static void applyStatusBarStyle(final Activity activity) {
		// Below KitKat none of the paths below can change the status bar, so nothing is done.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			return;
		}

		boolean isSet = false;

		// The first helper that succeeds wins; the returns below keep a later path from overriding
		// it.
		isSet = setMiuiDarkMode(activity.getWindow(), true);
		if (isSet) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				activity.getWindow().setStatusBarColor(Color.WHITE);
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				// On KitKat the bar is made translucent, and the tint manager then draws a white
				// view behind it.
				activity.getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
						WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

				SystemBarTintManager tintManager = new SystemBarTintManager(
						activity);
				tintManager.setStatusBarTintEnabled(true);
				tintManager
						.setTintResource(android.R.color.white);
			}

			return;
		}

		// Reached only when the first helper returned false.
		isSet = setMeizuDarkMode(activity.getWindow(), true);
		if (isSet) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				activity.getWindow().setStatusBarColor(Color.WHITE);
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				activity.getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
						WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

				SystemBarTintManager tintManager = new SystemBarTintManager(
						activity);

				// enable status bar tint
				tintManager.setStatusBarTintEnabled(true);

				// set a custom tint color for status bar
				tintManager
						.setTintResource(android.R.color.white);
			}

			return;
		}

		// Between KitKat and Marshmallow, with both helpers failing, the status bar is left
		// unchanged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			activity.getWindow().setStatusBarColor(Color.WHITE);
			// setSystemUiVisibility replaces the whole flag set, so any other visibility flags on
			// the decor view are cleared here.
			activity.getWindow()
					.getDecorView()
					.setSystemUiVisibility(
							View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);// StatusBarDarkMode
		}
	}

	/**
	 * 设置Miui状态栏白底黑字
	 */
	public static boolean setMiuiDarkMode(Window window, boolean darkMode) {
		if (window == null)
			return false;
		// Looked up on the runtime class of the window, since setExtraFlags is not part of the
		// public Window API.
		Class<? extends Window> clazz = window.getClass();
		try {
			int darkModeFlag = 0;
			Class<?> layoutParams = Class
					.forName("android.view.MiuiWindowManager$LayoutParams");
			Field field = layoutParams
					.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
			// The field is static, so the object passed to getInt is ignored.
			darkModeFlag = field.getInt(layoutParams);
			Method setExtraFlags = clazz.getMethod("setExtraFlags", int.class,
					int.class);
			if (darkMode) {
				// setExtraFlags takes a value and a mask: passing the flag as both sets it, while
				// passing 0 with the flag as mask clears it.
				setExtraFlags.invoke(window, darkModeFlag, darkModeFlag);
			} else {
				setExtraFlags.invoke(window, 0, darkModeFlag);
			}
		} catch (Exception e) {
			// Any missing class, field or method ends here, and the caller treats false as "not
			// supported".
			return false;
		}
		return true;
	}

	/**
	 * 设置魅族状态栏白底黑字
	 */
	public static boolean setMeizuDarkMode(Window window, boolean darkMode) {
		if (window == null)
			return false;
		try {
			WindowManager.LayoutParams lp = window.getAttributes();
			Field darkFlag = WindowManager.LayoutParams.class
					.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
			Field meizuFlags = WindowManager.LayoutParams.class
					.getDeclaredField("meizuFlags");
			darkFlag.setAccessible(true);
			meizuFlags.setAccessible(true);
			// Static constant, so null is passed as the instance.
			int bit = darkFlag.getInt(null);
			int value = meizuFlags.getInt(lp);
			if (darkMode) {
				// Only the one bit changes; the other bits already in the attributes' flag field
				// are kept.
				value |= bit;
			} else {
				value &= ~bit;
			}
			meizuFlags.setInt(lp, value);
			// The change lives in a LayoutParams object read from the window and has no effect
			// until it is set back.
			window.setAttributes(lp);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

}
