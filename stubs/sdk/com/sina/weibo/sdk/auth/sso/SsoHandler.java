// Stand-in for the Sina Weibo SDK's sign-on handler. No Weibo app or server is reached: authorize
// signs in to a made-up account (uid and token made once per install and kept in
// SharedPreferences, so the same account comes back) and answers on the main thread with a
// Bundle holding uid, access_token, refresh_token and expires_in.
package com.sina.weibo.sdk.auth.sso;

import java.util.UUID;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

public class SsoHandler {
	private static final String PREFS = "weibo_standin";
	/** Lifetime of a made-up access token, in seconds (90 days). */
	private static final String EXPIRES_IN = "7776000";

	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public SsoHandler(Activity activity, AuthInfo authInfo) {
		this.context = activity.getApplicationContext();
	}

	public void authorize(final WeiboAuthListener listener) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (listener == null) {
					return;
				}
				SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
				String uid = sp.getString("uid", null);
				String token = sp.getString("access_token", null);
				String refresh = sp.getString("refresh_token", null);
				if (uid == null || token == null || refresh == null) {
					uid = String.valueOf(Math.abs(UUID.randomUUID().getMostSignificantBits() % 10000000000L));
					token = UUID.randomUUID().toString().replace("-", "");
					refresh = UUID.randomUUID().toString().replace("-", "");
					sp.edit().putString("uid", uid).putString("access_token", token)
							.putString("refresh_token", refresh).commit();
				}
				Bundle values = new Bundle();
				values.putString("uid", uid);
				values.putString("access_token", token);
				values.putString("refresh_token", refresh);
				values.putString("expires_in", EXPIRES_IN);
				listener.onComplete(values);
			}
		});
	}

	/** Receives the Weibo app's result from onActivityResult; the stand-in starts none. */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
