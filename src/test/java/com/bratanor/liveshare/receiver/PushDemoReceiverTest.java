/*
 * Feeds push payloads into the app as the push service would and checks the notifications and
 * screens that follow. A payload has four '#'-separated fields: a kind (media or user), a number,
 * the text shown, and an id. A media push opens the live by its id, or the live's summary once it
 * has ended. The user's settings decide which pushes are shown and where taps lead. push() clears
 * the notifications before each delivery, and tap() empties the queue of started activities so
 * that later checks see only what the tap started.
 */
package com.bratanor.liveshare.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;

import com.bratanor.liveshare.AppTestBase;
import com.bratanor.liveshare.VideoApplication;
import com.bratanor.liveshare.activity.LiveWatchActivity;
import com.bratanor.liveshare.activity.LiveWatchFinishActivity;
import com.bratanor.liveshare.activity.My;
import com.bratanor.liveshare.activity.MySettingsActivity;
import com.bratanor.liveshare.activity.R;
import com.google.gson.JsonObject;
import com.bratanor.liveshare.activity.Welcome;
import com.igexin.sdk.PushManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;

public class PushDemoReceiverTest extends AppTestBase {

	@Test
	public void aPushOfALiveShowsANotificationThatOpensIt() throws Exception {
		String host = server.createUser("13700000001", "secret", "Host Anna");
		final String videoId = server.createLive(host, "Sunset ride", true);
		server.createUser("13700000002", "secret", "Viewer Ben");
		login("13700000002", "secret");
		openHome();
		// The client id must reach the server as the pushToken of the latest device report.
		final String clientId = PushManager.getInstance().getClientid(app());
		waitFor("the device report", new Callable<Boolean>() {
			public Boolean call() {
				List<Map<String, String>> reports = server.deviceReports();
				return !reports.isEmpty() && clientId.equals(reports.get(reports.size() - 1).get("pushToken"));
			}
		});

		Notification n = push("media#1#Host Anna is live now#" + videoId);
		// The third field of the payload becomes the notification's text.
		assertEquals("Host Anna is live now", n.extras.getString(Notification.EXTRA_TEXT));
		tap(n);
		final LiveWatchActivity watch = follow(LiveWatchActivity.class);
		waitFor("the live loaded by its id", new Callable<Boolean>() {
			public Boolean call() {
				// A request for /stream/<id>.flv shows that the live was loaded by its id.
				return "Sunset ride".equals(text(watch, R.id.live_watch_title))
						&& server.streamRequests().toString().contains("/stream/" + videoId + ".flv");
			}
		});
		// The back key leaves the watch screen before the next push.
		watch.onKeyDown(KeyEvent.KEYCODE_BACK, null);

		// A push that comes after the live has ended leads to its summary.
		server.stopLive(videoId);
		tap(push("media#1#Host Anna is live now#" + videoId));
		final LiveWatchActivity late = follow(LiveWatchActivity.class);
		waitFor("the summary", new Callable<Boolean>() {
			public Boolean call() {
				// For an ended live the watch screen finishes itself and hands over to the
				// summary, which shows the host's nick.
				return late.isFinishing();
			}
		});
		assertEquals("Host Anna", text(follow(LiveWatchFinishActivity.class), R.id.live_watch_finish_nick));
	}

	@Test
	public void pushesFollowTheUsersSettingsAndOpenTheirScreens() throws Exception {
		String host = server.createUser("13700000003", "secret", "Host Carl");
		String videoId = server.createLive(host, "Bike repair", true);
		server.createUser("13700000004", "secret", "Dora");
		login("13700000004", "secret");
		waitFor("the user's settings", new Callable<Boolean>() {
			public Boolean call() {
				// The settings load after login; the checks below depend on them.
				return VideoApplication.setting != null;
			}
		});
		// While the app is not running, a tap starts it from its launcher screen.
		tap(push("media#2#Host Carl booked a live#" + videoId));
		assertEquals(Welcome.class.getName(), nextStarted().getComponent().getClassName());
		// New fans are not announced until the user asks for them.
		assertNull(push("user#5#Ben follows you#0"));

		openHome();
		final MySettingsActivity settings = launch(MySettingsActivity.class);
		// The fans toggle turns new fans on and the followed-live toggle turns that push off,
		// giving "1" and "0" both in memory and on the server.
		click(settings, R.id.my_settings_fans_tb);
		click(settings, R.id.my_settings_follow_live_tb);
		waitFor("the settings saved", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				JsonObject saved = api("account/setting_get", "token", app().token).getAsJsonObject();
				return "1".equals(VideoApplication.setting.getNewFans()) && "0".equals(VideoApplication.setting.getFollowedLive())
						&& "1".equals(saved.get("newFans").getAsString()) && "0".equals(saved.get("followedLive").getAsString());
			}
		});
		tap(push("user#5#Ben follows you#0"));
		assertEquals(My.class.getName(), nextStarted().getComponent().getClassName());
		// Media pushes are no longer shown now that followed-live pushes are off.
		assertNull(push("media#1#Host Carl is live now#" + videoId));
	}

	/** Delivers a push as the push service would and returns the notification it shows, if any. */
	private Notification push(String payload) {
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Clearing first means that the notification returned was posted by this delivery.
		nm.cancelAll();
		PushManager.deliver(app(), payload);
		shadowOf(Looper.getMainLooper()).idle();
		List<Notification> shown = shadowOf(nm).getAllNotifications();
		return shown.isEmpty() ? null : shown.get(0);
	}

	private void tap(Notification n) throws Exception {
		// The empty loop drains the activities already started, so the next one read comes from
		// this tap.
		while (nextStarted() != null) {
		}
		n.contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
