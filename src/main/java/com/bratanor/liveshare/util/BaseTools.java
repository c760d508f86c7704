/*
 * Static helpers for screens: short toasts that ignore null input, a test for whether a touch
 * lands outside a focused EditText, and the display size in pixels.
 */
package com.bratanor.liveshare.util;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/**
 * 界面常用工具：提示、键盘、屏幕尺寸
 */
public class BaseTools {

	public static void showMessage(String msg, Context context) {
		if (msg != null && context != null) {
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		}
	}

	public static void showMessage(int resId, Context context) {
		if (context != null) {
			Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 触摸点不在当前获得焦点的输入框内时返回 true，用于隐藏软键盘
	 */
	public static boolean isShouldHideInput(View v, MotionEvent event) {
		// Only an EditText is tested; any other view, or null, returns false, so the keyboard is
		// left as it is.
		if (v != null && (v instanceof EditText)) {
			int[] location = { 0, 0 };
			v.getLocationInWindow(location);
			int left = location[0];
			int top = location[1];
			int right = left + v.getWidth();
			int bottom = top + v.getHeight();
			// The bounds use strict comparisons, so a touch exactly on an edge counts as outside.
			// For a field at left 10 with width 100, x = 50 is inside and the method returns
			// false.
			return !(event.getX() > left && event.getX() < right
					&& event.getY() > top && event.getY() < bottom);
		}
		return false;
	}

	public static int getWindowsWidth(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		// The size is read from the default display each time, so it matches the orientation at
		// the moment of the call.
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}

	public static int getWindowsHeight(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.heightPixels;
	}
}
