/*
 * Exercises the subscribe control on Home's live cards against the test server. A helper opens
 * Home either as a guest or after a login once the user's subscription ids are loaded. Cards are
 * found by their title text, and each click is judged by the message shown and by the server's
 * subscribeCount. The tests cover subscribing and cancelling on another user's booked live, a
 * guest being sent to login, the owner being refused, and the owner starting a booked live whose
 * time is near.
 */
package com.bratanor.liveshare.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratanor.liveshare.AppTestBase;
import com.bratanor.liveshare.VideoApplication;
import com.bratanor.liveshare.bean.Video;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.Test;

public class HomeSubscribeTest extends AppTestBase {

	private Home openHomeAs(String phone) {
		openApp();
		if (phone != null) {
			login(phone, "123456");
			// After login the test waits until the static mySubscribeIds is set, so Home is
			// launched only once the user's subscriptions are known; a guest skips this wait.
			waitFor("the subscriptions", new Callable<Boolean>() {
				public Boolean call() {
					return VideoApplication.mySubscribeIds != null;
				}
			});
		}
		return launch(Home.class);
	}

	/** The card of the live with this title, once Home has listed it. */
	private View card(final Home home, final String title) {
		// A one-element array lets the anonymous Callable hand back the found view, since it can
		// capture only final locals.
		final View[] card = new View[1];
		waitFor("the card of " + title, new Callable<Boolean>() {
			public Boolean call() {
				ViewGroup list = (ViewGroup) home.findViewById(android.R.id.list);
				// Scans every list child and keeps the last one whose title matches. Children with
				// no title view are passed over by the null check.
				for (int i = 0; i < list.getChildCount(); i++) {
					TextView t = (TextView) list.getChildAt(i).findViewById(R.id.home_item_title);
					if (t != null && title.equals(t.getText().toString()))
						card[0] = list.getChildAt(i);
				}
				return card[0] != null;
			}
		});
		return card[0];
	}

	private void clickSubscribeAndWait(final Home home, View card, final int message) {
		// The subscriber count view is itself the control that is clicked.
		card.findViewById(R.id.home_item_subscibe_num).performClick();
		waitFor("the subscription reply", new Callable<Boolean>() {
			public Boolean call() {
				// Compares the shown message with the expected one, so the wait ends only on that
				// reply and not on any other message.
				return home.getString(message).equals(shownMessage());
			}
		});
	}

	@Test
	public void subscribeAndUnsubscribeAnotherUsersBookedLive() {
		String owner = server.createUser("13900000031", "123456", "Bob");
		server.createUser("13900000032", "123456", "Cat");
		String videoId = server.createLive(owner, "Piano night", false);
		Home home = openHomeAs("13900000032");
		clickSubscribeAndWait(home, card(home, "Piano night"), R.string.subscribe_success);
		assertEquals("1", text(card(home, "Piano night"), R.id.home_item_subscibe_num));
		assertEquals(1, video(videoId).get("subscribeCount").getAsInt());

		clickSubscribeAndWait(home, card(home, "Piano night"), R.string.subscribe_cancel_success);
		assertEquals("0", text(card(home, "Piano night"), R.id.home_item_subscibe_num));
		assertEquals(0, video(videoId).get("subscribeCount").getAsInt());
	}

	private String text(View card, int id) {
		return ((TextView) card.findViewById(id)).getText().toString();
	}

	@Test
	public void subscribingNeedsALoginAndAnotherUsersLive() {
		String owner = server.createUser("13900000033", "123456", "Dan");
		String videoId = server.createLive(owner, "Guitar hour", false);
		Home home = openHomeAs(null);
		// A guest's tap opens the login screen instead of subscribing.
		card(home, "Guitar hour").findViewById(R.id.home_item_subscibe_num).performClick();
		follow(LoginActivity.class);

		// The owner then logs in, and the tap on the owner's own live gets the self-subscribe tip
		// while the count stays 0.
		home = openHomeAs("13900000033");
		clickSubscribeAndWait(home, card(home, "Guitar hour"), R.string.subscribe_self_tip);
		assertEquals(0, video(videoId).get("subscribeCount").getAsInt());
	}

	@Test
	public void startOwnBookedLiveWhenItsTimeHasCome() {
		String owner = server.createUser("13900000034", "123456", "Eve");
		// The start time is formatted to the minute, 120000 ms (two minutes) ahead, so it is still
		// in the future yet near enough for the play button to show.
		String soon = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(System.currentTimeMillis() + 120000));
		String videoId = server.createLive(owner, "Cooking soon", soon);
		Home home = openHomeAs("13900000034");
		View play = card(home, "Cooking soon").findViewById(R.id.home_item_play_btn);
		assertEquals(View.VISIBLE, play.getVisibility());
		// The time left counts down from the first start on.
		final TextView left = (TextView) card(home, "Cooking soon").findViewById(R.id.home_item_time);
		final String first = left.getText().toString();
		// The first reading of the time left is kept, so the wait ends only once the countdown has
		// changed the text.
		waitOnClock("the countdown", () -> !first.equals(left.getText().toString()));
		play.performClick();
		Intent record = nextStarted();
		assertEquals(LiveRecordActivity.class.getName(), record.getComponent().getClassName());
		Video video = (Video) record.getSerializableExtra("live_object_key");
		assertEquals(videoId, video.getVideoId());
		// The booked live reaches the camera screen with live type 2; a live started at once in
		// LiveIndexActivityTest carries 1.
		assertEquals(Integer.valueOf(2), video.getLiveType());
	}
}
