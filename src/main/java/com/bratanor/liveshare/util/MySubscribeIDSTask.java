/*
 * Downloads the ids of the programmes the logged-in user subscribes to and stores them in the
 * static VideoApplication.mySubscribeIds. The request runs only with a non-blank token and
 * loginState 1; otherwise false is returned.
 */
package com.bratanor.liveshare.util;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.bratanor.liveshare.VideoApplication;
import com.bratanor.liveshare.bean.SuperModel;
import com.bratanor.liveshare.httprequest.HttpRequestType;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MySubscribeIDSTask extends AsyncTask<Void, Void, Boolean> {
	private static final String TAG = "MySubscribeIDSTask";
	private VideoApplication application;

	public MySubscribeIDSTask(VideoApplication application) {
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
			Type type = new TypeToken<SuperModel<List<String>>>() {
			}.getType();

			SuperModel<List<String>> bean = (SuperModel<List<String>>) application.downloadInstance
					.download(application.url_live_my_subscribe_ids, map,
							HttpRequestType.Post, type);
			// Unlike the settings task, a null response or an exception keeps the previously
			// stored ids instead of clearing them.
			if (bean != null) {
				VideoApplication.mySubscribeIds = bean.getData();
			}
			// True is returned even when the response was null and nothing was stored.
			return true;
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
		return false;
	}

}
