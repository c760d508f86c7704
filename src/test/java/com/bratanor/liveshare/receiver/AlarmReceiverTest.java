/*
 * Follows a booked live from its alarm to the camera. Logging in schedules an alarm for the user's
 * own booked live, but not for another user's live they subscribed to. Firing the alarm posts a
 * notification with the title and start time. Tapping it starts Welcome while the app is not
 * running, LiveRecordActivity with the live once it is, and a stop dialog while the user is on
 * air. The tap helper replays the system by broadcasting the notification's saved intent and
 * draining the main looper.
 */
package com.bratanor.liveshare.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.bratanor.liveshare.AppTestBase;
import com.bratanor.liveshare.VideoApplication;
import com.bratanor.liveshare.activity.LiveRecordActivity;
import com.bratanor.liveshare.activity.R;
import com.bratanor.liveshare.activity.Welcome;
import com.bratanor.liveshare.bean.Video;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

public class AlarmReceiverTest extends AppTestBase {

	private Notification notification() {
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The first notification posted is taken, as only the alarm posts one here.
		return shadowOf(nm).getAllNotifications().get(0);
	}

	/** What the system does on a tap: it broadcasts the notification's intent. */
	private Intent tap(Notification notification) {
		app().sendBroadcast(shadowOf(notification.contentIntent).getSavedIntent());
		// Draining the looper runs the receiver before the started activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		return nextStarted();
	}

	@Test
	public void theAlarmBeforeABookedLiveLeadsToItsCamera() throws Exception {
		openApp();
		String owner = server.createUser("13900000061", "123456", "Ann");
		// The start is one hour ahead, so the alarm falls in the future.
		Date begin = new Date(System.currentTimeMillis() + 3600 * 1000L);
		String videoId = server.createLive(owner, "Sunrise", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(begin));
		// another user's booked live, which the user follows and subscribed to, gets no alarm
		String other = server.createUser("13900000062", "123456", "Bea");
		String hers = server.createLive(other, "Sunset", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(begin));
		server.follow(owner, other);
		api("live/subscribe", "token", server.loginToken(owner), "videoId", hers);
		// logging in sets an alarm for each of the user's booked lives
		login("13900000061", "123456");
		final ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
		waitFor("the alarm", new Callable<Boolean>() {
			public Boolean call() {
				return alarms.peekNextScheduledAlarm() != null;
			}
		});
		// Exactly one alarm shows that the other user's subscribed live got none.
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// Sending the PendingIntent does what the alarm would do when it goes off.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		// The text uses the start's HH:mm as its second argument.
		String at = new SimpleDateFormat("HH:mm", Locale.US).format(begin);
		assertEquals(app().getString(R.string.live_notify_text, "Sunrise", at),
				shadowOf(notification()).getContentText().toString());

		// while the app is not running the tap starts it
		assertEquals(Welcome.class.getName(), tap(notification()).getComponent().getClassName());

		// The alarm is fired again so that a notification is there for this tap.
		alarm.operation.send();
		// The flag decides whether a tap opens the camera or starts the app.
		VideoApplication.isAppStart = true; // as Desktop sets it when it opens
		Intent camera = tap(notification());
		assertEquals(LiveRecordActivity.class.getName(), camera.getComponent().getClassName());
		Video video = (Video) camera.getSerializableExtra("live_object_key");
		assertEquals(videoId, video.getVideoId());
		assertEquals(Integer.valueOf(2), video.getLiveType());

		// the booked live starts after live/start, which its owner may do
		ActivityController<LiveRecordActivity> controller = Robolectric.buildActivity(LiveRecordActivity.class, camera).setup();
		final LiveRecordActivity record = controller.get();
		record.findViewById(R.id.live_record_bottom_record).performClick();
		waitFor("the stream", new Callable<Boolean>() {
			public Boolean call() {
				return record.getString(R.string.live_record_start).equals(shownMessage());
			}
		});
		// The record button calls live/start, so the server's state for the live turns 1.
		assertEquals(1, video(videoId).get("state").getAsInt());

		// an alarm tapped while on air asks to end the live first
		alarm.operation.send();
		tap(notification());
		assertEquals(record.getString(R.string.live_record_stop_tip), dialogMessage(waitForDialog()));
		// The negative button dismisses the dialog. The controller then tears the activity down.
		waitForDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		controller.pause().stop().destroy();
	}
}
