/*
 * Opens the screen that matches a tapped alarm or push notification. If the app has not started,
 * Welcome opens. Otherwise an alarm opens LiveRecordActivity for the scheduled live, and a push of
 * child type 1 or 3 opens LiveWatchActivity for the pushed id; 5 opens My, and 2 or 4 open
 * Welcome. While VideoApplication.isRecord is set, the record and watch cases broadcast
 * "com.stv.stop.activity" instead.
 */
package com.bratanor.liveshare.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.bratanor.liveshare.VideoApplication;
import com.bratanor.liveshare.activity.LiveRecordActivity;
import com.bratanor.liveshare.activity.LiveWatchActivity;
import com.bratanor.liveshare.activity.My;
import com.bratanor.liveshare.activity.Welcome;
import com.bratanor.liveshare.bean.Video;

/**
 * (启动Activity)广播接收器
 * 
 * @ClassName: StartActivityReceiver
 * 
 */
public class StartActivityReceiver extends BroadcastReceiver {

	private static final String TAG = "StartActivityReceiver";
	
	/**
	 * These three are static, so every instance shares the last intent, context and Video.
	 */
	private static Intent toIntent;
	private static Context mContext;
	private static  Video data;
	private  String action;
	private String id;
	private String chiledType;

	@Override
	public void onReceive(Context context, Intent intent) {
		mContext = context;
		action = intent.getAction();
		// Both extras are null for alarm intents, which carry only the Video.
		id = intent.getStringExtra("push_id_key");
		chiledType = intent.getStringExtra("push_childType_key");
		Log.i(TAG, "onReceive() action=" + action);
		Log.i(TAG, "onReceive() VideoApplication.isAppStart=" + VideoApplication.isAppStart);
		// While the app has not started, any action, unknown ones included, leads to Welcome, and
		// the Video and push data are not passed on.
		if (!VideoApplication.isAppStart) {
			toIntent = new Intent(Intent.ACTION_MAIN);
			toIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			toIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			toIntent.setClass(mContext, Welcome.class);
			mContext.startActivity(toIntent);
		} else {
			if ("com.stv.alarm.start.activity".equals(action)) {
				data = (Video) intent.getSerializableExtra("live_object_key");
				Log.i(TAG, "Video=" + data);
				/**
				 * 查看是否于录制状态
				 */
				if (VideoApplication.isRecord) {
					toIntent = new Intent("com.stv.stop.activity");
					mContext.sendBroadcast(toIntent);
				} else {
					toIntent = new Intent(mContext, LiveRecordActivity.class);
					toIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Bundle extras = new Bundle();
					// 预约直播
					data.setLiveType(2);
					extras.putSerializable("live_object_key", data);
					toIntent.putExtras(extras);
					mContext.startActivity(toIntent);
				}
			}else if ("com.stv.push.start.activity".equals(action)) {
				/**
				 * 点播 (点播直播)
				 */
				if ("1".equals(chiledType) || "3".equals(chiledType)) {
					// PushDemoReceiver sets the id only for "media" messages, so other types with
					// child type 1 or 3 open nothing, as do child types outside 1 to 5.
					if(id!=null){
						if (VideoApplication.isRecord) {
							toIntent = new Intent("com.stv.stop.activity");
							mContext.sendBroadcast(toIntent);
						} else {
							// Only the id is filled in; LiveWatchActivity gets no other Video
							// fields from here.
							Video video = new Video();
							video.setVideoId(id);
							toIntent = new Intent(Intent.ACTION_MAIN);
							toIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							toIntent.addCategory(Intent.CATEGORY_LAUNCHER);
							toIntent.setClass(mContext, LiveWatchActivity.class);
							Bundle extras = new Bundle();
							extras.putSerializable("live_object_key", video);
							toIntent.putExtras(extras);
							mContext.startActivity(toIntent);
						}
					}
				/**
				 *我的粉丝数
				 */
				} else if ("5".equals(chiledType)) {
					toIntent = new Intent(Intent.ACTION_MAIN);
					toIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					toIntent.addCategory(Intent.CATEGORY_LAUNCHER);
					toIntent.setClass(mContext, My.class);
					mContext.startActivity(toIntent);
				/**
				 * 1: 点播
				 * 2: 跳首页 
				 * 3: 预约直播开始   (预约直播)
				 * 4: 预约直播开始15分钟提醒   (预约直播)
				 * 5: 我的粉丝  
				 */
				} else if ("2".equals(chiledType)
					|| "4".equals(chiledType)) {
					toIntent = new Intent(Intent.ACTION_MAIN);
					toIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					toIntent.addCategory(Intent.CATEGORY_LAUNCHER);
					toIntent.setClass(mContext, Welcome.class);
					mContext.startActivity(toIntent);
				}
			}
		}
	}

}
