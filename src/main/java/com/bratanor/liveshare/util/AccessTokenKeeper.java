/*
 * Stores a Weibo OAuth2 token in a private preferences file and rebuilds it later.
 * writeAccessToken saves the uid, the token strings and the absolute expiry time. readAccessToken
 * loads them into a Bundle, converts the expiry time into seconds remaining and lets the SDK parse
 * the Bundle into a token.
 */
package com.bratanor.liveshare.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/**
 * 保存、读取微博授权令牌。令牌按授权返回的 Bundle 的键（uid、access_token、refresh_token、
 * expires_in）以字符串保存，读取时再由 Oauth2AccessToken.parseAccessToken 还原
 */
public class AccessTokenKeeper {

	private static final String PREFERENCES_NAME = "com_weibo_sdk_android";
	private static final String KEY_UID = "uid";
	private static final String KEY_ACCESS_TOKEN = "access_token";
	private static final String KEY_REFRESH_TOKEN = "refresh_token";
	/** 保存的是到期时刻（毫秒），读取时换算成剩余秒数 expires_in */
	private static final String KEY_EXPIRES_TIME = "expires_time";
	private static final String KEY_EXPIRES_IN = "expires_in";

	public static void writeAccessToken(Context context, Oauth2AccessToken token) {
		// A null context or token writes nothing and leaves any earlier saved token in place.
		if (context == null || token == null) {
			return;
		}
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE).edit();
		editor.putString(KEY_UID, token.getUid());
		editor.putString(KEY_ACCESS_TOKEN, token.getToken());
		editor.putString(KEY_REFRESH_TOKEN, token.getRefreshToken());
		editor.putString(KEY_EXPIRES_TIME, String.valueOf(token.getExpiresTime()));
		// commit writes synchronously, so a readAccessToken call right after sees the new values.
		editor.commit();
	}

	/**
	 * 没有保存过时返回的令牌无效（getToken() 为空串）
	 */
	public static Oauth2AccessToken readAccessToken(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		Bundle values = new Bundle();
		values.putString(KEY_UID, pref.getString(KEY_UID, ""));
		values.putString(KEY_ACCESS_TOKEN, pref.getString(KEY_ACCESS_TOKEN, ""));
		values.putString(KEY_REFRESH_TOKEN, pref.getString(KEY_REFRESH_TOKEN, ""));
		long expiresTime = 0;
		try {
			// A missing or unparsable expiry reads as 0, and then no expires_in is put in the
			// Bundle.
			expiresTime = Long.parseLong(pref.getString(KEY_EXPIRES_TIME, "0"));
		} catch (NumberFormatException e) {
			expiresTime = 0;
		}
		if (expiresTime > 0) {
			// 已过期时为 0 或负数，parseAccessToken 得到的令牌即无效
			long expiresIn = (expiresTime - System.currentTimeMillis()) / 1000;
			values.putString(KEY_EXPIRES_IN, String.valueOf(expiresIn));
		}
		return Oauth2AccessToken.parseAccessToken(values);
	}
}
