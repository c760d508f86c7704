/*
 * Turns push messages with action 10001 and a byte payload into a notification. The payload text
 * is split on "#" into type, child type, content and id, and the child type picks which user
 * setting must be "1" for the notification to show. Tapping it broadcasts
 * "com.stv.push.start.activity" with the id and child type, which StartActivityReceiver acts on.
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
import com.bratanor.liveshare.VideoApplication;
import com.bratanor.liveshare.bean.Setting;

/**
 * @ClassName: PushDemoReceiver
 * 
 */
@SuppressLint("NewApi")
public class PushDemoReceiver extends BroadcastReceiver {

	private static final String TAG = "PushDemoReceiver";
	/**
	 * AlarmReceiver uses the same id, so push and alarm notifications replace one another.
	 */
	private static final Integer NOTIFICATIONID = 1;

	private String type;
	private String childType;
	private String content;
	private String id;
	private Setting setting;
	private Context mContext;
	/**
	 * Kept across calls on the same instance: a child type other than 1, 2, 3 or 5 reuses the last
	 * decision, which starts as true.
	 */
	private boolean send = true;

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		mContext = context;
		int action = bundle.getInt("action");
		switch (action) {
		case 10001:
			// 获取透传数据
			byte[] payload = bundle.getByteArray("payload");
			if (payload != null) {
				if (VideoApplication.setting != null) {
					setting = VideoApplication.setting;
				} else {
					// Defaults used when no settings are loaded: everything is on except new-fans
					// notices.
					setting = new Setting();
					setting.setFollowedLive("1");
					setting.setFollowedSubscribeLive("1");
					setting.setNewFans("0");
					setting.setSubscribeLive("1");
				}
				String data = new String(payload);
				Log.i(TAG, "Got Payload data=" + data);

				showNotification(data);

			} else {
				Log.i(TAG, "Got Payload data is null");
			}
			break;
		}
	}

	private void showNotification(String msg) {

		String[] arrStrings = new String[0];
		if (msg.indexOf("#") != -1) {
			arrStrings = msg.split("#");
		}

		// Needs at least four fields, even though only media messages use the fourth. For example,
		// "media#1#Live now#42" gives child type 1, content "Live now" and id "42"; fewer fields
		// show nothing.
		if (arrStrings.length > 3) {
			type = arrStrings[0];
			childType = arrStrings[1];
			content = arrStrings[2];

			if ("media".equals(type)) {
				id = arrStrings[3];
			} else {
				id = null;
			}
			// The child type must be numeric. It picks the setting checked below and is also the
			// request code, so FLAG_UPDATE_CURRENT lets a later push of the same child type
			// replace the extras of the pending intent.
			int requestCode = Integer.valueOf(childType);

			if (setting != null) {
				if (requestCode == 5) {
					if ("1".equals(setting.getNewFans())) {
						send = true;
					} else {
						send = false;
					}
				} else if (requestCode == 1) {
					if ("1".equals(setting.getFollowedLive())) {
						send = true;
					} else {
						send = false;
					}
				} else if (requestCode == 2) {
					if ("1".equals(setting.getFollowedSubscribeLive())) {
						send = true;
					} else {
						send = false;
					}
				} else if (requestCode == 3) {
					if ("1".equals(setting.getSubscribeLive())) {
						send = true;
					} else {
						send = false;
					}
				}
			}
			if (send) {
				Intent toIntent = new Intent("com.stv.push.start.activity");
				toIntent.putExtra("push_id_key",id);
				toIntent.putExtra("push_childType_key",childType);
				
				String title = mContext.getResources().getString(R.string.app_name);
				PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext,requestCode,toIntent,PendingIntent.FLAG_UPDATE_CURRENT);

				NotificationManager barmanager = (NotificationManager) mContext
						.getSystemService(Context.NOTIFICATION_SERVICE);
				Notification notification = new Notification.Builder(mContext)
						.setAutoCancel(true).setContentTitle(title)
						.setContentText(content).setContentIntent(pendingIntent)
						.setSmallIcon(R.drawable.ic_launcher)
						.setWhen(System.currentTimeMillis())
						.setDefaults(Notification.DEFAULT_LIGHTS
								| Notification.DEFAULT_SOUND
								| Notification.DEFAULT_VIBRATE).build();

				barmanager.notify(NOTIFICATIONID, notification);
			}
		}
	}

}
