// Stand-in for the Umeng analytics SDK's MobclickAgent: nothing is counted or sent, every call is
// a no-op and no online parameters exist.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	private MobclickAgent() {
	}

	/** Online parameter lookup; there are none, so the answer is empty. */
	public static String getConfigParams(Context context, String key) {
		return "";
	}

	public static void setCatchUncaughtExceptions(boolean enable) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onPageStart(String page) {
	}

	public static void onPageEnd(String page) {
	}
}
