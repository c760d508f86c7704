// Stand-in for the Tencent QQ SDK's user profile call: answers on the main thread with a JSON
// object holding ret 0, nickname and figureurl (empty: there is no picture) for the signed-in
// session, or onError when the session is not valid.
package com.tencent.connect;

import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class UserInfo {
	private final QQToken token;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public UserInfo(Context context, QQToken token) {
		this.token = token;
	}

	public void getUserInfo(final IUiListener listener) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (listener == null) {
					return;
				}
				if (token == null || !token.isSessionValid()) {
					listener.onError(new UiError());
					return;
				}
				JSONObject info = new JSONObject();
				try {
					String openId = token.getOpenId();
					info.put("ret", 0);
					info.put("nickname", "qq_" + openId.substring(0, Math.min(6, openId.length())));
					info.put("figureurl", "");
				} catch (JSONException e) {
					listener.onError(new UiError());
					return;
				}
				listener.onComplete(info);
			}
		});
	}
}
