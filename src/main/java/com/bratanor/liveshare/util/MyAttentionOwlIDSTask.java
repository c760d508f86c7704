/*
 * Loads, in the background, the ids the logged-in user follows. It posts the token to the
 * follow-list URL and stores the result in the static VideoApplication.myAttentionOwlIds, which
 * logout clears.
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

/**
 * 我关注的主播任务
 */
public class MyAttentionOwlIDSTask extends AsyncTask<Void, Void, Boolean> {

	private VideoApplication application;//上下文
	private static final String TAG = "MyAttentionOwlIDSTask";
	
	public MyAttentionOwlIDSTask(VideoApplication application){
		this.application = application;
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		//如果不为登录状态，返回
		if(StringUtil.isBlank(application.token) || application.loginState != 1){
			return false;
		}
		
		try {
			Map<String,Object> params1 = new HashMap<String,Object>();
			params1.put("token", application.token);
			Type resultType1 = new TypeToken<SuperModel<List<String>>>(){}.getType();
			SuperModel<List<String>> resultObj = (SuperModel<List<String>>) application.downloadInstance.download(application.url_account_myFollowList, params1, HttpRequestType.Post, resultType1);
			// A null response leaves the previous list untouched but still returns true; otherwise
			// the returned data replaces the list as it is.
			if(resultObj != null){
				VideoApplication.myAttentionOwlIds = resultObj.getData();
			}
			return true;
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			return false;
		}
	}
	
}
