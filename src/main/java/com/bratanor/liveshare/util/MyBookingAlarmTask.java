/*
 * Schedules wake-up broadcasts two minutes before a programme's begin time and cancels them again.
 * addAlarm, deleteAlarm and the background first-visit task all do the same three things: parse
 * the begin time with the shared formatter, subtract 120000 ms, and pass the result to setAlarm,
 * which builds one PendingIntent per video id. The first-visit task downloads the home list on a
 * worker thread and keeps its "my" entries in myList. It then schedules each of them on the main
 * thread in onPostExecute.
 */
package com.bratanor.liveshare.util;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.bratanor.liveshare.VideoApplication;
import com.bratanor.liveshare.bean.HomeList;
import com.bratanor.liveshare.bean.SuperModel;
import com.bratanor.liveshare.bean.Video;
import com.bratanor.liveshare.httprequest.HttpRequestType;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyBookingAlarmTask {
	private static final String TAG = "MySubscribeAlarmTask";

	private VideoApplication application;
	private Context mContext;

	private AlarmManager alarmManager;

	@SuppressLint("SimpleDateFormat")
	private static SimpleDateFormat format = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm");
	private List<Video> myList;

	public MyBookingAlarmTask(Context mContext, VideoApplication application) {
		this.mContext = mContext;
		this.application = application;

		alarmManager = (AlarmManager) this.mContext
				.getSystemService(Context.ALARM_SERVICE);
	}

	/**
	 * 添加闹钟
	 * 
	 * @param data
	 */
	public void addAlarm(Video data) {
		// A blank begin time means no alarm can be placed, so nothing is scheduled.
		if (StringUtil.isBlank(data.getBeginTime())) {
			return;
		}
		try {
			Date date = format.parse(data.getBeginTime());
			// Example: a begin time of 20:00 gives a trigger at 19:58; if 19:58 has already
			// passed, no alarm is set.
			long time = date.getTime() - 120000;
			if (time >= System.currentTimeMillis()) {
				setAlarm(data, time, false);
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * 删除闹钟
	 * 
	 * @param data
	 */
	public void deleteAlarm(Video data) {
		if (StringUtil.isBlank(data.getBeginTime())) {
			return;
		}
		try {
			Date date = format.parse(data.getBeginTime());
			long time = date.getTime() - 120000;
			// The cancel runs only while the trigger time is still ahead; a programme whose
			// trigger time has passed is left untouched.
			if (time >= System.currentTimeMillis()) {
				setAlarm(data, time, true);
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * 首次访问设置闹钟
	 */
	public void firstVisitAllSet() {
		new FirstVisitAsyncTask().execute();
	}

	// 闹钟在开始时间前两分钟触发，requestCode 取节目 ID
	private void setAlarm(Video data, long time, boolean isCancel) {
		Intent it = new Intent("com.stv.subscribe.alarm");
		Bundle bundle = new Bundle();
		bundle.putSerializable("live_object_key", data);
		it.putExtras(bundle);

		// The numeric video id is the request code, so adding and cancelling the same video refer
		// to the same PendingIntent. A non-numeric id throws NumberFormatException, which every
		// caller catches and logs.
		int id = Integer.valueOf(data.getVideoId());
		// FLAG_CANCEL_CURRENT replaces any existing PendingIntent for this id, so re-adding a
		// video carries its latest serialized data in the extras.
		PendingIntent p = PendingIntent.getBroadcast(mContext, id, it,
				PendingIntent.FLAG_CANCEL_CURRENT);
		if (isCancel) {
			alarmManager.cancel(p);
		} else {
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, time, 0, p);
		}
	}

	private class FirstVisitAsyncTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {

			Map<String, Object> map = new HashMap<String, Object>();
			map.put("token", application.token);

			Type type = new TypeToken<SuperModel<HomeList>>() {
			}.getType();
			try {
				SuperModel<HomeList> bean = (SuperModel<HomeList>) application.downloadInstance
						.download(application.url_live_home_one, map,
								HttpRequestType.Post, type);

				if (bean != null && bean.getData() != null) {
					// myList is written here on the worker thread and read in onPostExecute, which
					// runs after this method returns. A null response or null data leaves myList
					// unchanged.
					myList = bean.getData().getMy();
				}
			} catch (Exception e) {
				Log.e(TAG, "MySubscribeAlarmTask", e);
				// A failed download returns false, so onPostExecute schedules nothing.
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			if (result && myList != null && myList.size() > 0) {
				// The try is per entry, so one unparsable begin time or id skips only that entry.
				for (int i = 0; i < myList.size(); i++) {
					try {
						Video data = myList.get(i);
						if (StringUtil.isBlank(data.getBeginTime())) {
							continue;
						}
						Date date = format.parse(data.getBeginTime());
						long time = date.getTime() - 120000;
						if (time >= System.currentTimeMillis()) {
							setAlarm(data, time, false);
						}
					} catch (Exception e) {
						Log.e(TAG, e.getMessage(), e);
					}
				}
			}
		}
	}
}
