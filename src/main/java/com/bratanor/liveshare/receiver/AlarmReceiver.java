/*
 * Turns an alarm broadcast carrying a Video into a status-bar notification. When the action
 * matches ALARM_ACTION and a Video is stored under "live_object_key", its title and begin time go
 * into the localized text. Tapping the notification re-broadcasts the Video under action
 * "com.stv.alarm.start.activity", which StartActivityReceiver handles.
 */
package com.bratanor.liveshare.receiver;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.example.umengshare.R;
import com.bratanor.liveshare.bean.Video;
import com.bratanor.liveshare.util.StringUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * AlarmManager接受者
 * 
 */
@SuppressLint("SimpleDateFormat")
public class AlarmReceiver extends BroadcastReceiver {

	private static final String TAG = "AlarmReceiver";
	/**
	 * Every notification posted here uses this id, so a new one replaces any that is still
	 * showing; PushDemoReceiver posts with the same value 1.
	 */
	private static final Integer NOTIFICATIONID = 1;

	public static final String ALARM_ACTION = "com.stv.subscribe.alarm";
	
	/**
	 * Reads the full begin time; format below keeps only hours and minutes, so a begin time ending
	 * in 20:30 is shown as "20:30".
	 */
	private static  SimpleDateFormat formatYYYY = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	private static  SimpleDateFormat format = new SimpleDateFormat("HH:mm");


	@Override
	public void onReceive(Context context, Intent intent) {

		if (AlarmReceiver.ALARM_ACTION.equals(intent.getAction())) {
			Video data  = (Video) intent.getSerializableExtra("live_object_key");
			Log.i(TAG, "Video=" + data);
			if (data != null) {
				// Stays empty when the begin time is blank or fails to parse, and the notification
				// still goes out with an empty time.
				String showTime = "";
				if(!StringUtil.isBlank(data.getBeginTime())){
					try {
						Date date=formatYYYY.parse(data.getBeginTime());
						showTime=format.format(date);
					} catch (ParseException e) {
						Log.e(TAG, e.getMessage(), e);
					}	
				}
				String title = context.getResources().getString(R.string.app_name);
				String stringStart = context.getResources().getString(com.bratanor.liveshare.activity.R.string.live_notify_text);
				String content = String.format(stringStart,data.getTitle(),showTime);
				
				Intent toIntent = new Intent("com.stv.alarm.start.activity");
				Bundle extras = new Bundle();
				extras.putSerializable("live_object_key", data);
				toIntent.putExtras(extras);
				
				// The video id must parse as an int. As the request code, it gives each video its
				// own PendingIntent, and FLAG_ONE_SHOT lets that intent fire only once.
				int requestCode=Integer.valueOf(data.getVideoId());
				PendingIntent pendingIntent = PendingIntent.getBroadcast(context,requestCode , toIntent,PendingIntent.FLAG_ONE_SHOT);

				NotificationManager nManager = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
				Notification notification = new Notification.Builder(
						context)
						.setAutoCancel(true)
						.setContentTitle(title)
						.setContentText(content)
						.setContentIntent(pendingIntent)
						.setSmallIcon(R.drawable.ic_launcher)
						.setWhen(System.currentTimeMillis())
						.setDefaults(Notification.DEFAULT_LIGHTS
								| Notification.DEFAULT_SOUND
								| Notification.DEFAULT_VIBRATE)
						.build();

				nManager.notify(NOTIFICATIONID, notification);
			}
		}

	}
}
