/*
 * Tests booking a live from the screen reached through the live page. Helpers set the time wheels
 * to tomorrow at 00:30 and pick and crop a cover image. The main test checks the server's stored
 * title, begin time, state and uploaded poster, then the reminder alarm, a Weibo share the server
 * counts, the live page closing on back, and Home listing the booking. The other test shows that a
 * missing time, and then a missing cover, each stop the commit with a dialog. Results of started
 * activities are handed back by hand through receiveResult.
 */
package com.bratanor.liveshare.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.bratanor.liveshare.AppTestBase;
import com.bratanor.liveshare.bean.Video;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import kankan.wheel.widget.WheelView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowView;

public class LiveOrderActivityTest extends AppTestBase {

	/**
	 * Kept so the back step can pass the booking screen's result to the live page that opened it.
	 */
	private LiveIndexActivity index;

	/** From the live page with a title to the booking screen, as LiveIndexActivity opens it. */
	private LiveOrderActivity openBooking(String phone) {
		openApp();
		server.createUser(phone, "123456", "Ann");
		login(phone, "123456");
		index = launch(LiveIndexActivity.class);
		type(index, R.id.live_index_title, "Evening jazz");
		click(index, R.id.live_index_order);
		waitFor("the booking screen", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
			}
		});
		return follow(LiveOrderActivity.class);
	}

	/**
	 * Tomorrow at 00:30 in the wheel popup: a swipe up on the day wheel, the hour wheel turned on
	 * and back to 00 (whose minutes are all open on a day that isn't today), then the minute.
	 */
	private void chooseTomorrowAt0030(LiveOrderActivity order) {
		click(order, R.id.live_order_time);
		// The latest popup window is the wheel picker the time tap just opened.
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		WheelView day = (WheelView) popup.findViewById(R.id.day);
		long t = SystemClock.uptimeMillis();
		// A down at y 200 and an up at y 100, a tenth of a second later, make an upward flick that
		// moves the day wheel from item 0 to item 1.
		day.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 200, 0));
		day.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, 100, 0));
		assertEquals(1, day.getCurrentItem());
		((WheelView) popup.findViewById(R.id.hour)).setCurrentItem(1);
		((WheelView) popup.findViewById(R.id.hour)).setCurrentItem(0);
		((WheelView) popup.findViewById(R.id.minute)).setCurrentItem(30);
		// Hour and minute are set directly. The hour goes to 1 and back to 0 so it passes through
		// a real change before settling on 00, and minute item 30 then gives 00:30.
		popup.findViewById(R.id.save_btn).performClick();
	}

	/**
	 * Formats tomorrow's date in the given pattern with the China locale, so "MM月dd日" matches the
	 * month and day text the screen shows.
	 */
	private static String tomorrow(String pattern) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, 1);
		return new SimpleDateFormat(pattern, Locale.CHINA).format(c.getTime());
	}

	/** A gallery pick of a picture, then the square crop of the crop screen. */
	private void chooseCover(LiveOrderActivity order) throws Exception {
		click(order, R.id.live_order_img);
		// The latest dialog offers the image sources; fromfile is the gallery pick.
		ShadowDialog.getLatestDialog().findViewById(R.id.fromfile).performClick();
		Intent pick = nextStarted();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// Writes a 600 by 400 PNG into the cache, so the file Uri returned by the pick points at a
		// real decodable image.
		File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cover.png");
		Bitmap bitmap = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff3366cc);
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// The pick's result is handed back by hand with the file's Uri; the booking screen answers
		// it by starting the crop screen read below.
		shadowOf(order).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		Intent cropping = nextStarted();
		// The crop screen is built from the very intent the booking screen started, then told its
		// window has focus, as a shown window would be.
		CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropping).setup()
				.windowFocusChanged(true).get();
		click(crop, R.id.crop_commit);
		assertTrue(crop.isFinishing());
		// The crop screen's result code and data go back to the booking screen under the crop
		// request's intent.
		shadowOf(order).receiveResult(cropping, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
	}

	private JsonObject lastVideo() {
		List<JsonObject> videos = server.videos();
		// Returns null instead of failing when the server holds no videos.
		return videos.isEmpty() ? null : videos.get(videos.size() - 1);
	}

	/**
	 * Robolectric's graphics on SDK 35 cannot open a picture by file Uri (ImageDecoder's native
	 * create from a file is not emulated); this shows the file as Android would.
	 */
	@Implements(ImageView.class)
	public static class FileUriImageView extends ShadowView {
		/**
		 * Robolectric injects the real ImageView this shadow belongs to.
		 */
		@RealObject
		private ImageView view;

		/**
		 * In any test that lists this shadow in its Config, every ImageView's setImageURI draws
		 * the file at the Uri's path instead.
		 */
		@Implementation
		protected void setImageURI(Uri uri) {
			view.setImageDrawable(Drawable.createFromPath(uri.getPath()));
		}
	}

	@Test
	@Config(shadows = FileUriImageView.class)
	public void bookALiveWithTimeAndCoverThenShareIt() throws Exception {
		final LiveOrderActivity order = openBooking("13900000021");
		chooseTomorrowAt0030(order);
		// The time field shows tomorrow's month and day in the screen's format followed by the
		// chosen 00:30.
		assertEquals(tomorrow("MM月dd日") + " 00:30", text(order, R.id.live_order_time));
		chooseCover(order);
		click(order, R.id.live_order_commit);
		waitFor("the booking", new Callable<Boolean>() {
			public Boolean call() {
				return order.getString(R.string.live_order_success).equals(shownMessage());
			}
		});
		final JsonObject booked = lastVideo();
		assertEquals("Evening jazz", booked.get("title").getAsString());
		assertEquals(tomorrow("yyyy-MM-dd") + " 00:30", booked.get("beginTime").getAsString());
		// A booking is stored with state 0, against 1 for a live started now.
		assertEquals(0, booked.get("state").getAsInt());
		String poster = booked.get("poster").getAsString();
		assertTrue(poster.startsWith("poster/"));
		// The poster path is relative; joined to the server's picture address it must answer HTTP
		// 200, which shows the upload was stored.
		assertEquals(200, ((HttpURLConnection) new URL(server.picUrl() + poster).openConnection()).getResponseCode());

		// the reminder two minutes before the start
		ShadowAlarmManager alarms = shadowOf((AlarmManager) order.getSystemService(Context.ALARM_SERVICE));
		// The next scheduled alarm is taken as the booking's reminder.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		Calendar begin = Calendar.getInstance();
		begin.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(booked.get("beginTime").getAsString()));
		// The trigger is the begin time minus 120000 ms, so a begin of 00:30 fires at 00:28 local
		// time.
		assertEquals(begin.getTimeInMillis() - 120000, alarm.getTriggerAtMs());
		// The alarm's PendingIntent keeps the intent it will fire, which carries the reminder
		// action and the booked Video.
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		assertEquals("com.stv.subscribe.alarm", fired.getAction());
		assertEquals(booked.get("videoId").getAsString(), ((Video) fired.getSerializableExtra("live_object_key")).getVideoId());

		// shared to Weibo: ticked, and the server counts it
		click(order, R.id.share_item_weibo);
		// The share count is read from the server's newest video, and the wait ends once it
		// reaches 1.
		waitFor("the share count", new Callable<Boolean>() {
			public Boolean call() {
				return lastVideo().get("shareCount").getAsInt() == 1;
			}
		});
		assertEquals(View.VISIBLE, order.findViewById(R.id.share_item_weibo_select).getVisibility());

		// back: the live page closes too, and Home lists the booking
		click(order, R.id.live_order_back);
		// The live page is given the booking screen's result code and data by hand; its finishing
		// shows that it closes on that result.
		shadowOf(index).receiveResult(new Intent(index, LiveOrderActivity.class), shadowOf(order).getResultCode(),
				shadowOf(order).getResultIntent());
		assertTrue(index.isFinishing());
		final Home home = launch(Home.class);
		waitFor("the booking on Home", new Callable<Boolean>() {
			public Boolean call() {
				ListView list = (ListView) home.findViewById(R.id.home_listview).findViewById(android.R.id.list);
				for (int i = 0; i < list.getAdapter().getCount(); i++) {
					Object item = list.getAdapter().getItem(i);
					// Items that aren't a Video fail the instanceof check and are passed over; a
					// Video matches only by the booked id.
					if (item instanceof Video && booked.get("videoId").getAsString().equals(((Video) item).getVideoId()))
						return true;
				}
				return false;
			}
		});
	}

	@Test
	public void aBookingNeedsATimeAndACover() {
		LiveOrderActivity order = openBooking("13900000022");
		// a second tap on the time replaces the open wheels
		click(order, R.id.live_order_time);
		PopupWindow wheels = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		click(order, R.id.live_order_time);
		assertFalse(wheels.isShowing());
		// The server's video count before the commits, which must be unchanged at the end.
		int videos = server.videos().size();
		click(order, R.id.live_order_commit);
		assertEquals(order.getString(R.string.live_order_time_tip), dialogMessage(waitForDialog()));
		// Dismisses the time dialog, so the next waitForDialog reads the cover dialog rather than
		// this one.
		waitForDialog().dismiss();
		chooseTomorrowAt0030(order);
		click(order, R.id.live_order_commit);
		assertEquals(order.getString(R.string.live_order_pic_title_tip), dialogMessage(waitForDialog()));
		// Neither refused commit created a video on the server.
		assertEquals(videos, server.videos().size());
	}
}
