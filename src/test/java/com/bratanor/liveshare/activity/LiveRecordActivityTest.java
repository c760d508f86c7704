/*
 * Tests the camera screen of a live against the test server's HTTP API and websocket room. Viewer
 * joins the room as a plain websocket client and keeps each JSON frame, so tests can read what the
 * screen sends and drive it with comments, praise and exits. Each test opens the screen through
 * the live page, or as a booking alarm does, and holds it in controller. The @After method then
 * pauses, stops and destroys the screen and clears the city property. Cases cover a stream with
 * viewers and its summary points, flash and camera switching, pause and return, network loss,
 * other ways a live ends, a bad room address, the rules for booked lives, and the room's relaying.
 */
package com.bratanor.liveshare.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.bratanor.liveshare.AppTestBase;
import com.bratanor.liveshare.VideoApplication;
import com.bratanor.liveshare.bean.Comment;
import com.bratanor.liveshare.bean.Video;
import com.dalvavel.streamer.CameraPreview;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

public class LiveRecordActivityTest extends AppTestBase {

	/** Another user in the room: a plain websocket client that keeps every frame it hears. */
	static class Viewer extends WebSocketClient {
		/**
		 * The list is synchronized because the websocket thread adds frames while the test thread
		 * reads and removes them in hear.
		 */
		final List<JsonObject> heard = Collections.synchronizedList(new ArrayList<JsonObject>());

		Viewer(String token, String videoId) throws Exception {
			// The room address carries the token and the video id as query parameters. A token
			// that matches no user, such as "someone", still joins, as a guest whose id starts
			// with '#'.
			super(new URI(server.wsUrl() + "?token=" + token + "&videoId=" + videoId));
			// connectBlocking waits for the handshake to end, so the viewer is already in the room
			// when the constructor returns.
			connectBlocking();
		}

		/**
		 * These callbacks are required by WebSocketClient and do nothing here.
		 */
		public void onOpen(ServerHandshake handshake) {
		}

		public void onMessage(String message) {
			// Each frame is kept as a parsed JSON object, in arrival order.
			heard.add(JsonParser.parseString(message).getAsJsonObject());
		}

		public void onClose(int code, String reason, boolean remote) {
		}

		public void onError(Exception e) {
		}

		/** Waits for a frame with this flag and takes it. */
		JsonObject hear(String flag) throws InterruptedException {
			// Polls for up to 10 seconds, checking every 20 ms.
			long end = System.currentTimeMillis() + 10000;
			while (System.currentTimeMillis() < end) {
				// The synchronized wrapper locks on itself, so this block and the add in onMessage
				// share one lock and no frame arrives during the loop.
				synchronized (heard) {
					for (JsonObject o : heard)
						if (o.get("flag").getAsString().equals(flag)) {
							// Removing the frame it takes lets a later hear for the same flag wait
							// for a new frame instead of finding this one again. Returning right
							// after the removal also means the loop never continues over a changed
							// list.
							heard.remove(o);
							return o;
						}
				}
				Thread.sleep(20);
			}
			throw new AssertionError("no " + flag + " heard");
		}

		void say(String flag, String data) {
			// The data is inserted as raw JSON, so callers pass an object literal or "null";
			// say("HEART", "null") sends {"flag":"HEART","data":null}.
			send("{\"flag\":\"" + flag + "\",\"data\":" + data + "}");
		}
	}

	/**
	 * The screen under test; leave() tears it down after each test.
	 */
	private ActivityController<LiveRecordActivity> controller;
	/**
	 * The id of the live opened by openNewLive, used for Viewer connections and server lookups.
	 */
	private String videoId;

	/** Leaving the screen releases the camera, which its preview keeps for the whole process. */
	@After
	public void leave() {
		// Tests that never reach the camera screen leave controller null, so nothing is torn down
		// for them.
		if (controller != null)
			controller.pause().stop().destroy();
		// Cleared so that a city set by one test doesn't carry over into the next.
		System.clearProperty("liveshare.city");
	}

	private LiveRecordActivity goLiveNow(String phone) {
		openApp();
		server.createUser(phone, "123456", "Ann");
		login(phone, "123456");
		return openNewLive();
	}

	/** Live page, "now", then the camera screen with its room open. */
	private LiveRecordActivity openNewLive() {
		final LiveIndexActivity index = launch(LiveIndexActivity.class);
		type(index, R.id.live_index_title, "Street food");
		click(index, R.id.live_index_now);
		waitFor("the camera screen", new Callable<Boolean>() {
			public Boolean call() {
				return index.isFinishing();
			}
		});
		Intent intent = nextStarted();
		// The video id is read from the intent the live page started and kept for room and server
		// checks.
		videoId = ((Video) intent.getSerializableExtra("live_object_key")).getVideoId();
		// The camera screen is built by hand from that intent, and the test then waits for its
		// room connection.
		controller = Robolectric.buildActivity(LiveRecordActivity.class, intent).setup();
		waitFor("the room", new Callable<Boolean>() {
			public Boolean call() {
				// A count of 1 means the screen's own connection has joined the room, before any
				// viewer.
				return server.inRoom(videoId) == 1;
			}
		});
		return controller.get();
	}

	private void startStream(final LiveRecordActivity record) {
		click(record, R.id.live_record_bottom_record);
		waitFor("the stream", new Callable<Boolean>() {
			public Boolean call() {
				// The stream counts as started once the start message is shown.
				return record.getString(R.string.live_record_start).equals(shownMessage());
			}
		});
	}

	/** Waits until the list (viewers or comments) holds n rows; returns its adapter. */
	private Adapter waitForCount(final LiveRecordActivity record, final int id, final int n) {
		final AdapterView<?> view = (AdapterView<?>) record.findViewById(id);
		waitFor(n + " in " + id, new Callable<Boolean>() {
			public Boolean call() {
				// The adapter may still be null before the first list arrives, so it is checked
				// before its count is read.
				return view.getAdapter() != null && view.getAdapter().getCount() == n;
			}
		});
		return view.getAdapter();
	}

	private void answer(int button) {
		AlertDialog dialog = waitForDialog();
		dialog.getButton(button).performClick();
		// Runs the work the button click posts on the main looper before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void waitForSummary(final LiveRecordActivity record) {
		waitFor("the summary", new Callable<Boolean>() {
			public Boolean call() {
				// The summary counts as ready only when its panel is visible and the points no
				// longer show the loading text.
				return record.findViewById(R.id.live_record_finish_rl).getVisibility() == View.VISIBLE
						&& !record.getString(R.string.live_finish_record_loading).equals(text(record, R.id.live_record_finish_points));
			}
		});
	}

	@Test
	public void goLiveNowMeetTheRoomThenEndIt() throws Exception {
		final LiveRecordActivity record = goLiveNow("13900000041");
		// The preview container's first child is the camera preview, and an open camera instance
		// must exist.
		assertTrue(((ViewGroup) record.findViewById(R.id.live_record_camera_preview)).getChildAt(0) instanceof CameraPreview);
		assertTrue(CameraPreview.getCameraInstance(-1) != null);
		startStream(record);

		Viewer vic = new Viewer(server.loginToken(server.createUser("13900000042", "123456", "Vic")), videoId);
		// "someone" matches no user, so this second viewer joins as a guest.
		Viewer guest = new Viewer("someone", videoId);
		waitForCount(record, R.id.live_record_user_gv, 2);
		// Both viewers are counted, which gives a total of 2.
		assertEquals("2", text(record, R.id.live_record_viewer_total));

		vic.say("BROADCAST", "{\"msg\":\"Hello\"}");
		// A BROADCAST from a viewer shows as the first comment row and comes back to its sender as
		// a NORMAL frame.
		assertEquals("Hello", ((Comment) waitForCount(record, R.id.live_record_comment_list, 1).getItem(0)).getMsg());
		assertEquals("Hello", vic.hear("NORMAL").getAsJsonObject("data").get("msg").getAsString());
		// A CARTOON of type 1 is a praise: it adds a second row and shows the animation, which
		// then has to hide by itself.
		vic.say("CARTOON", "{\"type\":\"1\"}");
		waitForCount(record, R.id.live_record_comment_list, 2);
		assertEquals(View.VISIBLE, record.findViewById(R.id.live_record_gif_rl).getVisibility());
		waitOnClock("the praise animation gone", new Callable<Boolean>() {
			public Boolean call() {
				return record.findViewById(R.id.live_record_gif_rl).getVisibility() == View.GONE;
			}
		});

		// the broadcaster writes with an expression from the comment box's panel
		click(record, R.id.live_record_comment_btn);
		final View box = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((TextView) box.findViewById(R.id.comment_popup_et_content)).setText("Tasty ");
		box.findViewById(R.id.comment_popup_emoticons_normal).performClick();
		waitOnClock("the expression panel", new Callable<Boolean>() {
			public Boolean call() {
				return box.findViewById(R.id.comment_popup_ll_more).getVisibility() == View.VISIBLE;
			}
		});
		GridView faces = (GridView) box.findViewById(R.id.expression_gridview);
		// Clicking item 0 of the expression grid appends the first expression to the typed text,
		// and it is sent as the code [ee_1].
		faces.performItemClick(null, 0, 0);
		box.findViewById(R.id.comment_popup_send).performClick();
		// The broadcaster's own message reaches vic as NORMAL and adds a third row on the screen.
		assertEquals("Tasty [ee_1]", vic.hear("NORMAL").getAsJsonObject("data").get("msg").getAsString());
		waitForCount(record, R.id.live_record_comment_list, 3);

		vic.close();
		// After vic closes, only the guest is left in the viewer grid.
		waitForCount(record, R.id.live_record_user_gv, 1);

		click(record, R.id.live_record_bottom_record);
		// A second tap on record while on air asks whether to end the live, and the positive
		// button ends it.
		answer(DialogInterface.BUTTON_POSITIVE);
		waitForSummary(record);
		// The summary counts both viewers who came, although only the guest is still there.
		assertEquals("2", text(record, R.id.live_record_finish_viewers));
		// 10 a viewer, 1 a praise, 1 a comment
		assertEquals(VideoApplication.pointStr.replace("#", "23"), text(record, R.id.live_record_finish_points));
		// The guest still in the room hears END with type 1.
		assertEquals("1", guest.hear("END").getAsJsonObject("data").get("type").getAsString());
		// The ended live is stored with state 3, after 1 while on air.
		assertEquals(3, video(videoId).get("state").getAsInt());
	}

	@Test
	public void flashAndCameraSwitch() {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		// A back camera as id 0 and a front camera as id 1 give the switch a camera to move to.
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamera.addCameraInfo(1, front);
		LiveRecordActivity record = goLiveNow("13900000043");
		Camera camera = CameraPreview.getCameraInstance(-1);
		// Only torch and off are declared supported, and the flash button is expected to toggle
		// between these two.
		shadowOf(camera.getParameters()).setSupportedFlashModes("torch", "off");
		click(record, R.id.live_record_bottom_flash);
		assertEquals("torch", camera.getParameters().getFlashMode());
		click(record, R.id.live_record_bottom_flash);
		assertEquals("off", camera.getParameters().getFlashMode());

		int facing = CameraPreview.get_cameraPosition();
		click(record, R.id.live_record_bottom_orientation);
		// Positions are 0 and 1, so 1 - facing is the other one; for example 0 becomes 1.
		assertEquals(1 - facing, CameraPreview.get_cameraPosition());
		// The switch opens a different camera instance.
		assertNotSame(camera, CameraPreview.getCameraInstance(-1));
	}

	@Test
	public void pauseOnLeavingAndGoOnOnReturn() throws Exception {
		final LiveRecordActivity record = goLiveNow("13900000044");
		startStream(record);
		Viewer guest = new Viewer("someone", videoId);
		// Leaving is driven by pause and stop: the guest hears a SYS frame of type 4, and the
		// server marks the live paused.
		controller.pause().stop();
		assertEquals("4", guest.hear("SYS").getAsJsonObject("data").get("type").getAsString());
		assertTrue(video(videoId).get("paused").getAsBoolean());

		// On return the screen asks whether to go on, and the positive button resumes the live.
		controller.restart().start().resume();
		answer(DialogInterface.BUTTON_POSITIVE);
		waitFor("the live going on", new Callable<Boolean>() {
			public Boolean call() {
				return record.getString(R.string.live_record_goon).equals(shownMessage());
			}
		});
		// The GOON frame only has to arrive; its content is not checked.
		guest.hear("GOON");
		assertEquals(false, video(videoId).get("paused").getAsBoolean());
	}

	@Test
	public void theNetworkDropsAndComesBack() {
		final LiveRecordActivity record = goLiveNow("13900000045");
		startStream(record);
		ConnectivityManager cm = (ConnectivityManager) record.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network info is kept so that it can be restored later.
		NetworkInfo wifi = cm.getActiveNetworkInfo();
		// With no active network, the connectivity broadcast makes the screen show the
		// weak-network sign.
		shadowOf(cm).setActiveNetworkInfo(null);
		record.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, record.findViewById(R.id.live_record_gif_rl).getVisibility());
		// staying on air after the exit question brings the weak-network sign back
		click(record, R.id.live_record_bottom_back);
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(View.VISIBLE, record.findViewById(R.id.live_record_gif_rl).getVisibility());

		// The toast count taken before the network returns, so the test can require exactly one
		// new toast after it.
		final int toasts = ShadowToast.shownToastCount();
		shadowOf(cm).setActiveNetworkInfo(wifi);
		record.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Waits until a new toast has been shown and the sign is gone.
		waitOnClock("the stream restarted", new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.shownToastCount() > toasts
						&& record.findViewById(R.id.live_record_gif_rl).getVisibility() == View.GONE;
			}
		});
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals(record.getString(R.string.live_record_start), shownMessage());
		assertEquals(View.GONE, record.findViewById(R.id.live_record_gif_rl).getVisibility());
	}

	@Test
	public void theLiveAlsoEndsByBackKeyStopBroadcastOrTheServer() {
		LiveRecordActivity record = goLiveNow("13900000046");
		startStream(record);
		// A full back press, down then up, brings the stop question; the negative answer keeps the
		// live on air with state 1.
		record.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		record.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(record.getString(R.string.live_record_stop_tip), dialogMessage(waitForDialog()));
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(record.isFinishing());
		assertEquals(1, video(videoId).get("state").getAsInt());
		// a booking alarm going off while on air
		record.sendBroadcast(new Intent("com.stv.stop.activity"));
		answer(DialogInterface.BUTTON_POSITIVE);
		waitForSummary(record);
		assertEquals(3, video(videoId).get("state").getAsInt());

		// the screen closed, the next live is placed where its owner is by then
		controller.pause().stop().destroy();
		// The next live's stored location is expected to follow this property; leave() clears it
		// afterward.
		System.setProperty("liveshare.city", "Harbour");
		record = openNewLive();
		assertEquals("Harbour", video(videoId).get("location").getAsString());
		startStream(record);
		// Ending the live from the server side also brings the summary, this time without the
		// share panel.
		server.stopLive(videoId);
		waitForSummary(record);
		assertEquals(View.GONE, record.findViewById(R.id.live_record_share_rl).getVisibility());
	}

	@Test
	public void theStreamStartsThoughTheRoomsAddressIsBad() {
		openApp();
		server.createUser("13900000051", "123456", "Ann");
		login("13900000051", "123456");
		// The room address can't be reached, yet the stream must start and the screen stay open.
		app().socketUrl = "ws://no room";
		final LiveIndexActivity index = launch(LiveIndexActivity.class);
		click(index, R.id.live_index_now);
		waitFor("the camera screen", new Callable<Boolean>() {
			public Boolean call() {
				return index.isFinishing();
			}
		});
		controller = Robolectric.buildActivity(LiveRecordActivity.class, nextStarted()).setup();
		final LiveRecordActivity record = controller.get();
		click(record, R.id.live_record_bottom_record);
		waitFor("the stream", new Callable<Boolean>() {
			public Boolean call() {
				return record.findViewById(R.id.live_record_gif_rl).getVisibility() == View.GONE;
			}
		});
		assertFalse(record.isFinishing());
	}

	/** The camera screen for a booked live, as a booking alarm opens it. */
	private LiveRecordActivity openBooked(String id) {
		// The Video carries only an id and live type 2, as a booking alarm's intent does.
		Video video = new Video();
		video.setVideoId(id);
		video.setLiveType(2);
		controller = Robolectric.buildActivity(LiveRecordActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), LiveRecordActivity.class).putExtra("live_object_key", video)).setup();
		return controller.get();
	}

	@Test
	public void aLoggedOutUserIsSentToLogin() {
		openApp();
		// With no one logged in, the screen finishes at once and the login screen follows.
		assertTrue(openBooked("1").isFinishing());
		follow(LoginActivity.class);
	}

	@Test
	public void onlyItsOwnerStartsABookedLive() {
		String owner = server.createUser("13900000047", "123456", "Bob");
		// The false flag creates the live as a booking owned by Bob, who differs from the user who
		// logs in below.
		String booked = server.createLive(owner, "Bob's show", false);
		openApp();
		server.createUser("13900000048", "123456", "Cat");
		login("13900000048", "123456");
		LiveRecordActivity record = openBooked(booked);
		click(record, R.id.live_record_bottom_record);
		// A user who doesn't own the booking is told so, and the positive button closes the
		// screen.
		assertEquals("You can only start your own live", dialogMessage(waitForDialog()));
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(record.isFinishing());
	}

	@Test
	public void theRoomRelaysToEveryone() throws Exception {
		String owner = server.createUser("13900000049", "123456", "Dan");
		String live = server.createLive(owner, "Relay", true);
		String vicId = server.createUser("13900000050", "123456", "Vic");
		Viewer vic = new Viewer(server.loginToken(vicId), live);
		// A viewer first hears LIST, holding everyone present plus the viewer count.
		JsonObject list = vic.hear("LIST");
		assertEquals(1, list.getAsJsonArray("data").size());
		assertEquals("1", list.get("viewers").getAsString());

		Viewer guest = new Viewer("someone", live);
		list = guest.hear("LIST");
		// The second joiner's list holds both viewers, while the first hears a JOIN for a guest id
		// that starts with '#'.
		assertEquals(2, list.getAsJsonArray("data").size());
		assertTrue(list.get("data").toString().contains("\"owlId\":\"" + vicId + "\""));
		JsonObject join = vic.hear("JOIN");
		assertTrue(join.getAsJsonObject("data").get("owlId").getAsString().startsWith("#"));
		assertEquals("2", join.get("viewers").getAsString());

		vic.say("BROADCAST", "{\"msg\":\"hi\"}");
		assertEquals("hi", guest.hear("NORMAL").getAsJsonObject("data").get("msg").getAsString());
		// The sender's own NORMAL frame carries the sender's owlId.
		assertEquals(vicId, vic.hear("NORMAL").getAsJsonObject("data").get("owlId").getAsString());
		guest.say("CARTOON", "{\"type\":\"1\"}");
		vic.hear("CARTOON");
		guest.hear("CARTOON");
		vic.say("HEART", "null");
		vic.hear("HEART");

		guest.close();
		// The EXIT frame names the same guest id that the JOIN did.
		assertEquals(join.getAsJsonObject("data").get("owlId"), vic.hear("EXIT").getAsJsonObject("data").get("owlId"));
		server.stopLive(live);
		// Stopping the live on the server sends END of type 1 to those still in the room.
		assertEquals("1", vic.hear("END").getAsJsonObject("data").get("type").getAsString());
		// the guest heard neither its own JOIN nor the other's HEART
		assertTrue(guest.heard.isEmpty());
	}

	/** With a back camera only, a switch keeps it, so the screen opens it again on return. */
	@Test
	public void switchWithOneBackCameraOnly() {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		LiveRecordActivity record = goLiveNow("13900000052");
		ShadowSystemClock.advanceBy(Duration.ofSeconds(3)); // past the 2 s between two switches
		click(record, R.id.live_record_bottom_orientation);
		controller.pause().resume();
		// Camera id 0, the only one registered, is the last one opened after the pause and resume.
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
	}
}
