/*
 * Toggles following of one owl id on the server and mirrors the change in the static
 * VideoApplication.myAttentionOwlIds list. The constructor picks the operation from that list: an
 * id already present means unfollow (2), anything else means follow (1). doInBackground posts
 * owlId, operation and token; success means only that the download did not throw, and the response
 * is not read. onPostExecute then either updates the list and calls followOpera, or shows the
 * matching failure message with the error text and calls followFail.
 */
package com.bratanor.liveshare.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.bratanor.liveshare.VideoApplication;
import com.bratanor.liveshare.activity.R;
import com.bratanor.liveshare.bean.SuperModel;
import com.bratanor.liveshare.datainterface.FollowInterface;
import com.bratanor.liveshare.httprequest.HttpRequestType;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MyFollowOpera extends AsyncTask<Void, Void, Boolean> {

	private final static String TAG = "MyFollowOpera";

	private VideoApplication application;
	private Context mContext;
	private String owlId;
	private FollowInterface followInterface;

	private int operation;
	private String errorString;

	public MyFollowOpera(VideoApplication application, Context mContext,
			String owlId, FollowInterface followInterface) {
		this.owlId = owlId;
		this.application = application;
		this.mContext = mContext;
		this.followInterface = followInterface;

		// A null list means no follows are known, so the request is a follow.
		if (VideoApplication.myAttentionOwlIds != null
				&& VideoApplication.myAttentionOwlIds.contains(owlId)) {
			operation = 2;// 取消关注
		} else {
			operation = 1;// 关注
		}
	}

	@Override
	protected Boolean doInBackground(Void... params) {

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("owlId", owlId);
		map.put("operation", operation);
		map.put("token", application.token);

		Type type = new TypeToken<SuperModel<String>>() {
		}.getType();
		try {
			application.downloadInstance.download(
					application.url_account_follow, map, HttpRequestType.Post,
					type);

		} catch (Exception e) {
			Log.e(TAG, TAG, e);
			// Kept for onPostExecute, which appends it to the failure message shown to the user.
			errorString = application.errorCodeInstance.getErrorString(e);
			return false;
		}
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (result) {
			// The followed ids may not have loaded yet; the list starts with this follow.
			if (VideoApplication.myAttentionOwlIds == null) {
				VideoApplication.myAttentionOwlIds = new ArrayList<String>();
			}
			if (operation == 1) {
				VideoApplication.myAttentionOwlIds.add(owlId);
			} else {
				VideoApplication.myAttentionOwlIds.remove(owlId);
			}

			// The callback is optional; callers passing null still get the list update.
			if (followInterface != null) {
				followInterface.followOpera(operation);
			}
		} else {
			if (operation == 1) {
				BaseTools.showMessage(mContext.getResources().getString(
						R.string.attention_fail)
						+ errorString, mContext);
			} else {
				BaseTools.showMessage(mContext.getResources().getString(
						R.string.attention_cancel_fail)
						+ errorString, mContext);
			}
			if (followInterface != null) {
				followInterface.followFail(operation);
			}
		}
	}

}
