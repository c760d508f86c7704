// Stand-in for the Tencent QQ SDK's entry point. No QQ app or server is reached: login signs in
// to a made-up account (openid and access token made once per install and kept in
// SharedPreferences, so the same account comes back), sets the session and answers on the main
// thread with a JSON object holding ret, openid, access_token and expires_in.
package com.tencent.tauth;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

public class Tencent {
	private static final String PREFS = "tencent_standin";
	/** Lifetime of a made-up access token, in seconds (90 days). */
	private static final String EXPIRES_IN = "7776000";
	private static final Map<String, Tencent> instances = new HashMap<String, Tencent>();

	private final Context context;
	private final QQToken qqToken;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private Tencent(String appId, Context context) {
		this.context = context.getApplicationContext();
		this.qqToken = new QQToken();
	}

	/** One instance, and so one session, per app id. */
	public static synchronized Tencent createInstance(String appId, Context context) {
		Tencent t = instances.get(appId);
		if (t == null) {
			t = new Tencent(appId, context);
			instances.put(appId, t);
		}
		return t;
	}

	public boolean isSessionValid() {
		return qqToken.isSessionValid();
	}

	public void login(Activity activity, String scope, final IUiListener listener) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				String[] account = account();
				qqToken.setAccessToken(account[1], EXPIRES_IN);
				qqToken.setOpenId(account[0]);
				if (listener == null) {
					return;
				}
				JSONObject values = new JSONObject();
				try {
					values.put("ret", 0);
					values.put("openid", account[0]);
					values.put("access_token", account[1]);
					values.put("expires_in", EXPIRES_IN);
				} catch (JSONException e) {
					listener.onError(new UiError());
					return;
				}
				listener.onComplete(values);
			}
		});
	}

	public void logout(Context context) {
		qqToken.setAccessToken(null, "0");
		qqToken.setOpenId(null);
	}

	public void setAccessToken(String token, String expiresIn) {
		qqToken.setAccessToken(token, expiresIn);
	}

	public void setOpenId(String openId) {
		qqToken.setOpenId(openId);
	}

	public String getAccessToken() {
		return qqToken.getAccessToken();
	}

	/**
	 * Hands a QQ app's result from onActivityResult to the login listener. The stand-in starts no
	 * QQ app (login answers by itself), so there is never such a result.
	 */
	public boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
		return false;
	}

	public QQToken getQQToken() {
		return qqToken;
	}

	/** {openid, access token} of this install's QQ account, made on first use. */
	private String[] account() {
		SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String openId = sp.getString("openid", null);
		String token = sp.getString("access_token", null);
		if (openId == null || token == null) {
			openId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
			token = UUID.randomUUID().toString().replace("-", "").toUpperCase();
			sp.edit().putString("openid", openId).putString("access_token", token).commit();
		}
		return new String[] { openId, token };
	}
}
