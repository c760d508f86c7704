/*
 * Tests the screen where a live is started now or booked. A guest, or a blank token, is sent to
 * login. "Now" creates a live on the server and opens the camera screen with the Video in the
 * intent. A booking needs a title, while a live now without one takes a title built from the
 * user's name. Each logged-in case creates its own user by phone number.
 */
package com.bratanor.liveshare.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.bratanor.liveshare.AppTestBase;
import com.bratanor.liveshare.bean.Video;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LiveIndexActivityTest extends AppTestBase {

	private LiveIndexActivity openAs(String phone) {
		openApp();
		// The name Ann is what the default title is built from when the title field is left empty.
		server.createUser(phone, "123456", "Ann");
		login(phone, "123456");
		return launch(LiveIndexActivity.class);
	}

	private void waitForFinish(final LiveIndexActivity index) {
		waitFor("the live screen", new Callable<Boolean>() {
			public Boolean call() {
				return index.isFinishing();
			}
		});
	}

	@Test
	public void guestIsSentToLogin() {
		openApp();
		LiveIndexActivity index = launch(LiveIndexActivity.class);
		assertTrue(index.isFinishing());
		follow(LoginActivity.class);
		// with no token at all
		app().token = "";
		assertTrue(launch(LiveIndexActivity.class).isFinishing());
		follow(LoginActivity.class);
	}

	@Test
	public void startNowCreatesTheLiveAndOpensTheCamera() {
		LiveIndexActivity index = openAs("13900000011");
		type(index, R.id.live_index_title, "Sunset at the lake");
		click(index, R.id.live_index_now);
		waitForFinish(index);
		Intent next = nextStarted();
		assertEquals(LiveRecordActivity.class.getName(), next.getComponent().getClassName());
		Video video = (Video) next.getSerializableExtra("live_object_key");
		assertEquals(Integer.valueOf(1), video.getLiveType());
		assertEquals("rtmp://127.0.0.1:1935/live/" + video.getVideoId(), video.getPushStreamUrl());
		List<JsonObject> videos = server.videos();
		// The live just created is the last video the server holds.
		JsonObject live = videos.get(videos.size() - 1);
		assertEquals(video.getVideoId(), live.get("videoId").getAsString());
		assertEquals("Sunset at the lake", live.get("title").getAsString());
		// A live started now is stored with state 1, while a booking in LiveOrderActivityTest is
		// stored with 0.
		assertEquals(1, live.get("state").getAsInt());
		// the share link fetched when the screen opened, and the place from the location stand-in
		assertTrue(live.get("shortUrl").getAsString().startsWith(server.baseUrl() + "s/"));
		assertEquals("Local", live.get("location").getAsString());
	}

	@Test
	public void aBookingNeedsATitleALiveNowDoesNot() {
		final LiveIndexActivity index = openAs("13900000012");
		click(index, R.id.live_index_order);
		// With no title, the booking tap shows the tip and starts no screen.
		assertEquals(index.getString(R.string.live_index_tip), shownMessage());
		assertNull(nextStarted());

		type(index, R.id.live_index_title, "Morning run");
		click(index, R.id.live_index_order);
		waitFor("the booking screen", new Callable<Boolean>() {
			public Boolean call() {
				// Any started activity ends the wait; the checks below then require it to be the
				// booking screen carrying the title and the share link.
				return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
			}
		});
		Intent order = nextStarted();
		assertEquals(LiveOrderActivity.class.getName(), order.getComponent().getClassName());
		assertEquals("Morning run", order.getStringExtra("live_title_key"));
		assertTrue(order.getStringExtra("live_shareurl_key").startsWith(server.baseUrl() + "s/"));

		// Clearing the title shows that a live now still goes ahead, titled from the user's name
		// as "Ann's live".
		type(index, R.id.live_index_title, "");
		click(index, R.id.live_index_now);
		waitForFinish(index);
		Video video = (Video) nextStarted().getSerializableExtra("live_object_key");
		assertEquals("Ann's live", video.getTitle());
	}
}
