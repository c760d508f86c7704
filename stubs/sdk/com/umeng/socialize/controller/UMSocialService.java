// Stand-in for the Umeng social SDK's share and sign-in service. No platform is reached: a share
// is reported done (code 200), and signing in to a platform gives a made-up account that is made
// once per platform per install and kept in SharedPreferences, so the same account comes back.
// All callbacks arrive on the main thread after the call returns.
package com.umeng.socialize.controller;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMediaObject;

public class UMSocialService {
	private static final String TAG = "UMSocialService";
	private static final String PREFS = "umeng_socialize_standin";
	/** Lifetime reported for a made-up access token, in seconds (90 days). */
	private static final String EXPIRES_IN = "7776000";

	private final String descriptor;
	private final SocializeConfig config = new SocializeConfig();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private String shareContent;

	UMSocialService(String descriptor) {
		this.descriptor = descriptor;
	}

	public SocializeConfig getConfig() {
		return config;
	}

	public void setShareContent(String content) {
		shareContent = content;
	}

	/** A platform's own content (QQ, WeChat, Moments, Weibo...); no platform is reached. */
	public void setShareMedia(UMediaObject media) {
	}

	public void postShare(Context context, final SHARE_MEDIA platform,
			final SocializeListeners.SnsPostListener listener) {
		Log.i(TAG, descriptor + " share to " + platform + ": " + shareContent);
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onStart();
					listener.onComplete(platform, 200, new SocializeEntity());
				}
			}
		});
	}

	/** Signs in to the platform; the Bundle holds uid, openid, access_token and expires_in. */
	public void doOauthVerify(Context context, final SHARE_MEDIA platform,
			final SocializeListeners.UMAuthListener listener) {
		final Context appContext = context.getApplicationContext();
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (listener == null) {
					return;
				}
				listener.onStart(platform);
				String[] account = account(appContext, platform);
				Bundle values = new Bundle();
				values.putString("uid", account[0]);
				values.putString("openid", account[0]);
				values.putString("access_token", account[1]);
				values.putString("expires_in", EXPIRES_IN);
				listener.onComplete(values, platform);
			}
		});
	}

	/**
	 * The signed-in account's profile: uid, openid, access_token, screen_name, nickname and
	 * profile_image_url (empty: there is no picture), with status 200.
	 */
	public void getPlatformInfo(Context context, final SHARE_MEDIA platform,
			final SocializeListeners.UMDataListener listener) {
		final Context appContext = context.getApplicationContext();
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (listener == null) {
					return;
				}
				listener.onStart();
				String[] account = account(appContext, platform);
				String name = platform.name().toLowerCase() + "_" + account[0].substring(0, 6);
				Map<String, Object> info = new HashMap<String, Object>();
				info.put("uid", account[0]);
				info.put("openid", account[0]);
				info.put("access_token", account[1]);
				info.put("screen_name", name);
				info.put("nickname", name);
				info.put("profile_image_url", "");
				listener.onComplete(200, info);
			}
		});
	}

	/** {uid, access token} of this install's account on the platform, made on first use. */
	private static String[] account(Context context, SHARE_MEDIA platform) {
		SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String uidKey = platform.name() + "_uid";
		String tokenKey = platform.name() + "_token";
		String uid = sp.getString(uidKey, null);
		String token = sp.getString(tokenKey, null);
		if (uid == null || token == null) {
			uid = UUID.randomUUID().toString().replace("-", "");
			token = UUID.randomUUID().toString().replace("-", "");
			sp.edit().putString(uidKey, uid).putString(tokenKey, token).commit();
		}
		return new String[] { uid, token };
	}
}
