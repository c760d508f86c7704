/*
 * Reports to the server, on a worker thread, that the device is shutting down, sending the token
 * and the current network type from NetworkUtil. A null response type is passed to the download.
 * The Boolean result only records whether the request threw, and no onPostExecute reads it.
 */
package com.bratanor.liveshare.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.bratanor.liveshare.VideoApplication;
import com.bratanor.liveshare.httprequest.HttpRequestType;

import java.util.HashMap;
import java.util.Map;

public class ReportCloseTast extends AsyncTask<Void, Void, Boolean> {

	private final static String TAG = "ReportCloseTast";
	private VideoApplication application;
	private Context mContext;

	public ReportCloseTast(VideoApplication application, Context mContext) {
		this.application = application;
		this.mContext = mContext;
	}

	@Override
	protected Boolean doInBackground(Void... params) {

		try {

			Map<String, Object> map = new HashMap<String, Object>();
			map.put("token", application.token);
			// The network type is read when the task runs, not when it is created.
			map.put("network", NetworkUtil.getCurrentNetworkIntType(mContext));
			application.downloadInstance.download(application.url_sys_device_shutdown,
					map, HttpRequestType.Post, null);

		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			return false;
		}
		return true;
	}

}
