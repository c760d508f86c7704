/*
 * Robolectric tests of the screen that plays someone else's live. Each test has a host start a
 * live through the server API and join its chat room over a WebSocket, then opens the live from
 * Home as a signed-in viewer or as a guest. The tests check the player, the counts, comments,
 * praise, sharing, reporting, the wait notice and the end summary. RoomClient stands in for other
 * phones in the room and records every message, so a test can wait for what the app sent.
 * startLive must run before join, openFromHome and video(), since they read the host, videoId and
 * hostWs it sets.
 */
package com.bratanor.liveshare.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bratanor.liveshare.AppTestBase;
import com.bratanor.liveshare.VideoApplication;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

public class LiveWatchActivityTest extends AppTestBase {
	/**
	 * Static so that phone() keeps handing out new numbers across the tests of one run.
	 */
	private static int users;
	private String host;
	private String videoId;
	private RoomClient hostWs;
	/** The host ends the live while Home still shows it on. */
	private boolean endBeforeTap;
	/**
	 * Every room connection opened by startLive or join, closed by leaveRooms.
	 */
	private final List<RoomClient> clients = new CopyOnWriteArrayList<RoomClient>();
	/**
	 * Every watch screen a test opened, so leaveRooms can back out of any still open.
	 */
	private final List<LiveWatchActivity> screens = new CopyOnWriteArrayList<LiveWatchActivity>();

	/** The viewer leaves too, so no room connection outlives the test (and its server). */
	@After
	public void leaveRooms() {
		for (LiveWatchActivity watch : screens) {
			if (!watch.isFinishing()) {
				// A back press goes through the screen's own leave path instead of just destroying
				// it.
				watch.onKeyDown(KeyEvent.KEYCODE_BACK, null);
			}
		}
		for (RoomClient c : clients) {
			c.close();
		}
	}

	@Test
	public void watchALiveFromHome() throws Exception {
		startLive("Evening walk");
		join("Cleo");
		final LiveWatchActivity watch = openFromHome("Evening walk", true);
		waitPlaying(watch);
		// The player must ask for the stream with the wsHost and wsiphost query parameters, which
		// the test expects when the CDN lookup answers.
		assertEquals("/stream/" + videoId + ".flv?wsHost=127.0.0.1&wsiphost=ipdbm",
				server.streamRequests().get(server.streamRequests().size() - 1));
		assertEquals("Host Anna", text(watch, R.id.live_watch_nick));
		assertEquals("Harbour Road", text(watch, R.id.live_watch_address));
		assertEquals("Evening walk", text(watch, R.id.live_watch_title));
		waitText(watch, R.id.live_watch_viewer_count, "2");
		waitText(watch, R.id.live_watch_viewer_total, "2");
	}

	@Test
	public void withoutAnAnswerFromTheCdnTheLivePlaysFromItsOwnAddress() throws Exception {
		// Binding port 0 gets a free local port; closing the socket straight away leaves the CDN
		// address pointing at a port that refuses connections.
		java.net.ServerSocket closed = new java.net.ServerSocket(0);
		System.setProperty("liveshare.cdn", "http://127.0.0.1:" + closed.getLocalPort() + "/");
		closed.close();
		try {
			startLive("Old town");
			LiveWatchActivity watch = openFromHome("Old town", false);
			waitPlaying(watch);
			assertEquals("/stream/" + videoId + ".flv", server.streamRequests().get(server.streamRequests().size() - 1));
		} finally {
			// The property is cleared in finally so a failed test does not send later tests to the
			// dead CDN address.
			System.clearProperty("liveshare.cdn");
		}
	}

	@Test
	public void theRoomCountsViewersAndCarriesCommentsAndPraise() throws Exception {
		startLive("Market day");
		final LiveWatchActivity watch = openFromHome("Market day", true);
		waitPlaying(watch);
		// The count starts at 1 even though the host's connection is already in the room.
		waitText(watch, R.id.live_watch_viewer_count, "1");
		RoomClient cleo = join("Cleo");
		waitText(watch, R.id.live_watch_viewer_count, "2");
		waitText(watch, R.id.live_watch_viewer_total, "2");

		click(watch, R.id.live_watch_comment_btn);
		View popup = latestPopup().getContentView();
		((TextView) popup.findViewById(R.id.comment_popup_et_content)).setText("Nice view!");
		popup.findViewById(R.id.comment_popup_send).performClick();
		final ListView comments = (ListView) watch.findViewById(R.id.live_watch_comment_list);
		waitFor("the comment back from the room", new Callable<Boolean>() {
			public Boolean call() {
				ListAdapter a = comments.getAdapter();
				// The comment appears only once the room echoes it back, so the test waits for
				// exactly one row holding the text.
				return a != null && a.getCount() == 1 && rowText(comments, 0).contains("Nice view!");
			}
		});
		// The row's nick comes from "Viewer Ben", the name openFromHome signs in with.
		assertTrue(rowText(comments, 0).contains("Viewer"));
		hostWs.waitFor("NORMAL", "Nice view!");

		click(watch, R.id.live_watch_bottom_praise);
		// Praise reaches the host as a CARTOON message carrying this app's owlId.
		hostWs.waitFor("CARTOON", "\"owlId\":\"" + app().owlId + "\"");
		// A CARTOON sent by another member must be relayed to the host as well.
		cleo.send("{\"flag\":\"CARTOON\",\"data\":{\"type\":\"1\"}}");
		hostWs.waitFor("CARTOON", "Cleo");

		// Closing Cleo's socket must bring the viewer count back down to 1.
		cleo.close();
		waitText(watch, R.id.live_watch_viewer_count, "1");
	}

	@Test
	public void theHostsHeadOpensTheProfileToFollow() throws Exception {
		startLive("Cooking");
		final LiveWatchActivity watch = openFromHome("Cooking", true);
		waitPlaying(watch);
		click(watch, R.id.live_watch_head_poster);
		final View profile = latestPopup().getContentView();
		waitFor("the host's profile", new Callable<Boolean>() {
			public Boolean call() {
				return "Host Anna".equals(((TextView) profile.findViewById(R.id.my_home_nick)).getText().toString());
			}
		});
		profile.findViewById(R.id.my_home_attent_img).performClick();
		waitFor("the follow", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Both the app's local follow set and the server's fan count must reflect the
				// follow.
				return VideoApplication.myAttentionOwlIds.contains(host)
						&& "1".equals(api("account/home", "owlId", host).getAsJsonObject().get("fansCount").getAsString());
			}
		});
		// when the host ends, the summary shows her followed already
		hostWs.send("{\"flag\":\"LIVE\",\"data\":{\"type\":\"2\"}}");
		waitFor("the summary", new Callable<Boolean>() {
			public Boolean call() {
				return watch.isFinishing();
			}
		});
		// The summary after the end must show the follow as done, not offer it again.
		assertEquals(R.drawable.btn_attent_ok, followIcon(follow(LiveWatchFinishActivity.class)));
	}

	@Test
	public void whileTheHostIsPausedTheViewerWaitsAndRetries() throws Exception {
		startLive("Night sky");
		// A LIVE message of type 4 is sent before the viewer opens the live, so the wait notice is
		// up from the start.
		hostWs.send("{\"flag\":\"LIVE\",\"data\":{\"type\":\"4\"}}");
		final LiveWatchActivity watch = openFromHome("Night sky", true);
		final AlertDialog notice = waitForDialog();
		assertEquals(watch.getString(R.string.live_watch_wait_title), dialogMessage(notice));
		waitFor("the failed play", new Callable<Boolean>() {
			public Boolean call() {
				return watch.findViewById(R.id.btn_play_try).isShown();
			}
		});
		assertEquals(watch.getString(R.string.live_load_fail), text(watch, R.id.show_play_message));
		press(notice, DialogInterface.BUTTON_POSITIVE);
		assertFalse(notice.isShowing());

		// Retrying must show buffering and hide the retry button until this attempt fails too.
		watch.findViewById(R.id.btn_play_try).performClick();
		assertEquals(View.VISIBLE, watch.findViewById(R.id.buffering_progress).getVisibility());
		assertFalse(watch.findViewById(R.id.btn_play_try).isShown());
		waitFor("the retry failing while paused", new Callable<Boolean>() {
			public Boolean call() {
				return watch.findViewById(R.id.btn_play_try).isShown();
			}
		});

		// After a type 1 message the same screen must start playing without another tap.
		hostWs.send("{\"flag\":\"LIVE\",\"data\":{\"type\":\"1\"}}");
		waitPlaying(watch);

		hostWs.send("{\"flag\":\"LIVE\",\"data\":{\"type\":\"4\"}}");
		final AlertDialog again = waitForDialog();
		// A type 1 message must close the wait notice without the viewer pressing anything.
		hostWs.send("{\"flag\":\"LIVE\",\"data\":{\"type\":\"1\"}}");
		waitFor("the notice gone on the host's return", new Callable<Boolean>() {
			public Boolean call() {
				return !again.isShowing();
			}
		});

		hostWs.send("{\"flag\":\"LIVE\",\"data\":{\"type\":\"4\"}}");
		AlertDialog third = waitForDialog();
		// The negative button on the notice leaves the live: the screen finishes and the host's
		// socket sees EXIT with this app's owlId.
		press(third, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(watch.isFinishing());
		hostWs.waitFor("EXIT", app().owlId);
	}

	@Test
	public void shareAndReportTheLive() throws Exception {
		startLive("Harbour");
		final LiveWatchActivity watch = openFromHome("Harbour", true);
		waitPlaying(watch);
		click(watch, R.id.live_watch_bottom_share);
		latestPopup().getContentView().findViewById(R.id.share_item_weixin).performClick();
		waitFor("the share counted", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// The share counts only when the server's live detail reports shareCount 1.
				return "1".equals(video().get("shareCount").getAsString());
			}
		});
		assertEquals(watch.getString(R.string.weixin_title) + watch.getString(R.string.share_success), latestToast());

		click(watch, R.id.live_watch_bottom_report);
		AlertDialog dialog = waitForDialog();
		assertEquals(watch.getString(R.string.live_watch_report_title), dialogMessage(dialog));
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		waitFor("the report", new Callable<Boolean>() {
			public Boolean call() {
				return watch.getString(R.string.live_watch_report_succes).equals(shownMessage());
			}
		});
		Map<String, String> report = server.reports().get(server.reports().size() - 1);
		// The report stored by the server must name both the live and the reporting user.
		assertEquals(videoId, report.get("videoId"));
		assertEquals(app().owlId, report.get("owlId"));
	}

	@Test
	public void aGuestIsAskedToSignInToReport() throws Exception {
		startLive("Rainy street");
		LiveWatchActivity watch = openFromHome("Rainy street", false);
		waitPlaying(watch);
		int reports = server.reports().size();
		click(watch, R.id.live_watch_bottom_report);
		// A guest is sent to login instead, and no report reaches the server.
		follow(LoginActivity.class);
		assertEquals(reports, server.reports().size());

		// signed in there and back on the live, the viewer talks in the room as that user
		String phone = phone();
		server.createUser(phone, "secret", "Viewer Ben");
		login(phone, "secret");
		// Stop followed by restart makes the screen rejoin the room, now under the newly signed-in
		// user.
		Instrumentation system = ShadowInstrumentation.getInstrumentation();
		system.callActivityOnStop(watch);
		system.callActivityOnRestart(watch);
		hostWs.waitFor("JOIN", "Viewer Ben");
		click(watch, R.id.live_watch_comment_btn);
		View popup = latestPopup().getContentView();
		((TextView) popup.findViewById(R.id.comment_popup_et_content)).setText("Hello");
		popup.findViewById(R.id.comment_popup_send).performClick();
		hostWs.waitFor("NORMAL", "Viewer Ben");
	}

	@Test
	public void whenTheHostEndsTheSummaryShowsAndOffersTheFollow() throws Exception {
		startLive("Last song");
		final LiveWatchActivity watch = openFromHome("Last song", true);
		waitPlaying(watch);
		hostWs.send("{\"flag\":\"LIVE\",\"data\":{\"type\":\"2\"}}");
		waitFor("the summary", new Callable<Boolean>() {
			public Boolean call() {
				return watch.isFinishing();
			}
		});
		hostWs.waitFor("EXIT", app().owlId);
		// Once the summary opens, the player must have stopped.
		assertFalse(player(watch).isPlaying());
		LiveWatchFinishActivity summary = follow(LiveWatchFinishActivity.class);
		assertEquals("Host Anna", text(summary, R.id.live_watch_finish_nick));
		// Only this viewer watched, so the summary shows 1.
		assertEquals("1", text(summary, R.id.live_watch_finish_viewers));
		assertEquals(R.drawable.btn_attent_add, followIcon(summary));
		click(summary, R.id.live_watch_finish_attent_img);
		waitFor("the follow", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return "1".equals(api("account/home", "owlId", host).getAsJsonObject().get("fansCount").getAsString());
			}
		});
	}

	@Test
	public void leavingTellsTheRoomAndStopsThePlayer() throws Exception {
		startLive("Quiet morning");
		final LiveWatchActivity watch = openFromHome("Quiet morning", true);
		waitPlaying(watch);
		// The server counts this viewer online before leaving, and the count must drop to 0 after.
		assertEquals("1", video().get("onlineViewer").getAsString());
		click(watch, R.id.live_watch_comment_btn);
		// A comment popup opened and dismissed before leaving is part of the scenario checked when
		// the live is reopened.
		latestPopup().dismiss();
		click(watch, R.id.live_watch_bottom_home);
		assertTrue(watch.isFinishing());
		hostWs.waitFor("EXIT", app().owlId);
		waitFor("the player stopped", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return !player(watch).isPlaying()
						&& "0".equals(video().get("onlineViewer").getAsString());
			}
		});
		// the live opened again: its comment box belongs to the new screen, not the closed one
		LiveWatchActivity again = launch(watch.getIntent(), LiveWatchActivity.class);
		screens.add(again);
		click(again, R.id.live_watch_comment_btn);
		// The popup's context must be the new screen, not the finished one.
		assertSame(again, latestPopup().getContentView().getContext());
	}

	@Test
	public void aLiveThatHasEndedShowsItsSummary() throws Exception {
		startLive("Gone already");
		// Makes openFromHome stop the live after Home lists it but before the tap.
		endBeforeTap = true;
		final LiveWatchActivity watch = openFromHome("Gone already", false);
		waitFor("the summary", new Callable<Boolean>() {
			public Boolean call() {
				return watch.isFinishing();
			}
		});
		final LiveWatchFinishActivity summary = follow(LiveWatchFinishActivity.class);
		assertEquals("Host Anna", text(summary, R.id.live_watch_finish_nick));
		click(summary, R.id.live_watch_finish_attent_img);
		waitFor("the refused follow of a guest", new Callable<Boolean>() {
			public Boolean call() {
				// The follow is refused for a guest, and a toast starting with "Following failed:
				// " reports it.
				return latestToast() != null && latestToast().startsWith("Following failed: ");
			}
		});
	}

	// ---- the room and the way there ---------------------------------------------------------

	/** A host goes live now from the harbour, as the host's app asks the server. */
	private void startLive(String title) throws Exception {
		host = server.createUser(phone(), "secret", "Host Anna");
		// The live is created with the host's login token, so video() can read its details with
		// the same token.
		videoId = api("live/immediate_create", "token", server.loginToken(host), "title", title, "location", "Harbour Road")
				.getAsJsonObject().get("videoId").getAsString();
		// The host's socket is what the tests listen on for messages the viewer sends into the
		// room.
		hostWs = RoomClient.join(server.loginToken(host), videoId);
		clients.add(hostWs);
	}

	private RoomClient join(String name) throws Exception {
		String owlId = server.createUser(phone(), "secret", name);
		RoomClient c = RoomClient.join(server.loginToken(owlId), videoId);
		clients.add(c);
		return c;
	}

	private static String phone() {
		// Numbers follow in order from "13910000000" (then "13910000001", and so on), so every
		// user created in a run gets its own phone.
		return "139" + (10000000 + users++);
	}

	/** Starts the app (signed in as a new viewer, or as a guest), finds the live on Home, taps it. */
	private LiveWatchActivity openFromHome(String title, boolean signedIn) {
		if (signedIn) {
			String phone = phone();
			server.createUser(phone, "secret", "Viewer Ben");
			login(phone, "secret");
		}
		Home home = openHome();
		final ListView list = (ListView) home.findViewById(android.R.id.list);
		final String wanted = title;
		// A one-element array lets the anonymous Callable hand back the row it found.
		final int[] row = { -1 };
		waitFor("the live on Home", new Callable<Boolean>() {
			public Boolean call() {
				ListAdapter a = list.getAdapter();
				for (int i = 0; a != null && i < a.getCount(); i++) {
					// Passing null as the convertView builds a fresh row on each poll, so the
					// title read is current.
					View v = a.getView(i, null, list);
					TextView t = v == null ? null : (TextView) v.findViewById(R.id.home_item_title);
					if (t != null && wanted.equals(t.getText().toString())) {
						row[0] = i;
						return true;
					}
				}
				return false;
			}
		});
		if (endBeforeTap) {
			// Stopping here, after the live was seen on Home, leaves the tap pointing at a live
			// that has already ended.
			server.stopLive(videoId);
		}
		// The row is rebuilt from the adapter at the found position and its poster is clicked.
		list.getAdapter().getView(row[0], null, list).findViewById(R.id.home_item_poster).performClick();
		LiveWatchActivity watch = follow(LiveWatchActivity.class);
		screens.add(watch);
		return watch;
	}

	private void waitPlaying(final LiveWatchActivity watch) {
		waitFor("the live playing", new Callable<Boolean>() {
			public Boolean call() {
				// Playing means both that the buffering indicator is gone and that the player
				// reports playing.
				return watch.findViewById(R.id.buffering_indicator).getVisibility() == View.GONE
						&& player(watch).isPlaying();
			}
		});
	}

	private void waitText(final LiveWatchActivity watch, final int id, final String value) {
		// The counts roll up over a second of the screen's clock.
		waitOnClock(value + " in view " + id, new Callable<Boolean>() {
			public Boolean call() {
				return value.equals(text(watch, id));
			}
		});
	}

	private com.google.gson.JsonObject video() throws Exception {
		return api("live/detail", "token", server.loginToken(host), "videoId", videoId).getAsJsonObject();
	}

	/** The screen's player, as MyVideoPlayer reports it. */
	private static nstv.widget.MyVideoPlayer player(LiveWatchActivity watch) {
		// Reads the screen's private videoPlayer field by reflection.
		return org.robolectric.util.ReflectionHelpers.getField(watch, "videoPlayer");
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling the main looper runs the click's handlers before the caller asserts.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static int followIcon(LiveWatchFinishActivity summary) {
		// Returns the resource id the follow image's drawable was created from, which the tests
		// compare with btn_attent_add or btn_attent_ok.
		return shadowOf(((ImageView) summary.findViewById(R.id.live_watch_finish_attent_img)).getDrawable()).getCreatedFromResId();
	}

	private static String rowText(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		StringBuilder b = new StringBuilder();
		for (int id : new int[] { R.id.comment_item_nick, R.id.comment_item_content }) {
			// Nick then content, each followed by a space, e.g. "Viewer Ben Nice view! ".
			b.append(((TextView) row.findViewById(id)).getText()).append(' ');
		}
		return b.toString();
	}

	/** A member of a live's chat room, as another phone's app would be. */
	static class RoomClient extends WebSocketClient {
		/**
		 * Messages arrive on the socket's own thread; a CopyOnWriteArrayList lets waitFor iterate
		 * while they are added.
		 */
		final List<String> received = new CopyOnWriteArrayList<String>();

		RoomClient(URI uri) {
			super(uri, new Draft_17());
		}

		static RoomClient join(String token, String videoId) throws Exception {
			RoomClient c = new RoomClient(new URI(server.wsUrl() + "?token=" + token + "&videoId=" + videoId));
			// connectBlocking waits for the handshake; a false result fails the test at once.
			assertTrue(c.connectBlocking());
			return c;
		}

		void waitFor(final String flag, final String part) {
			// Polls for up to 10 seconds. Each pass first idles the main looper so the app's
			// posted work can send, then looks for a message with that flag that also contains the
			// part. It sleeps 20 ms between passes and, on timeout, fails with every message
			// received.
			long end = System.currentTimeMillis() + 10000;
			while (System.currentTimeMillis() < end) {
				shadowOf(android.os.Looper.getMainLooper()).idle();
				for (String m : received) {
					if (m.contains("\"flag\":\"" + flag + "\"") && m.contains(part)) {
						return;
					}
				}
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
			}
			throw new AssertionError("no " + flag + " with " + part + " in " + received);
		}

		@Override
		public void onOpen(ServerHandshake handshake) {
		}

		@Override
		public void onMessage(String message) {
			// Every message is kept and none are removed, so waitFor also matches messages that
			// arrived before it was called.
			received.add(message);
		}

		@Override
		public void onClose(int code, String reason, boolean remote) {
		}

		@Override
		public void onError(Exception ex) {
		}
	}
}
