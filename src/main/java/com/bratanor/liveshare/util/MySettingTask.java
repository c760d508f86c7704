/*
 * Downloads the logged-in user's account settings and stores them in the static
 * VideoApplication.setting. Nothing is requested unless the token is non-blank and loginState is
 * 1; otherwise the result is false and setting is left as it was. A response without a body clears
 * setting to null, and so does any exception, so readers of setting must handle null.
 */
package com.bratanor.liveshare.util;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.bratanor.liveshare.VideoApplication;
import com.bratanor.liveshare.bean.Setting;
import com.bratanor.liveshare.bean.SuperModel;
import com.bratanor.liveshare.httprequest.HttpRequestType;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class MySettingTask extends AsyncTask<Void, Void, Boolean> {
	private static final String TAG = "MySettingsTask";
	private VideoApplication application;

	public MySettingTask(VideoApplication application) {
		this.application = application;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		if (StringUtil.isBlank(application.token) || application.loginState != 1) {
			return false;
		}
		try {

			Map<String, Object> map = new HashMap<String, Object>();

			map.put("token", application.token);

			Type type = new TypeToken<SuperModel<Setting>>() {
			}.getType();

			SuperModel<Setting> bean = (SuperModel<Setting>) application.downloadInstance.download(
					application.url_account_setting_get, map,
					HttpRequestType.Post, type);
			if (bean != null) {
				VideoApplication.setting = bean.getData();
			} else {
				VideoApplication.setting = null;
			}
			// True means the request completed, even when setting ended up null.
			return true;
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			VideoApplication.setting = null;
		}
		return false;
	}

}
