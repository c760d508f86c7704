/*
 * Checks Home's feed as shown inside the desktop. A live on air comes first, then the booked lives
 * in time order, then the two other lives showing the wait text. A server with no lives shows the
 * no-content view until a pull refresh finds a new live. rows waits for the wrapped adapter to
 * hold the wanted count and renders each row as a "title / time or viewers" string, while pull
 * feeds the list a synthetic drag.
 */
package com.bratanor.liveshare.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bratanor.liveshare.AppTestBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import liveserver.LiveServer;

import org.junit.Test;

public class HomeTest extends AppTestBase {

	private Home home(Desktop desktop) {
		// Home runs as a child activity of Desktop's LocalActivityManager under the id "home".
		return (Home) desktop.getLocalActivityManager().getActivity("home");
	}

	/** The rows the feed shows once it has this many: title, and the time or viewer count. */
	private List<String> rows(Home home, final int count) {
		final ListView list = ((PullToRefreshListView) home.findViewById(R.id.home_listview)).getRefreshableView();
		// The pull-to-refresh list wraps its adapter with header support, so the row adapter is
		// taken from inside the HeaderViewListAdapter.
		final Adapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		waitFor(count + " rows", new Callable<Boolean>() {
			public Boolean call() {
				return rows.getCount() == count;
			}
		});
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < count; i++) {
			// Each row is built fresh by getView with no view to reuse, so the strings come from
			// the adapter's data rather than from what is on screen.
			View row = rows.getView(i, null, list);
			TextView time = (TextView) row.findViewById(R.id.home_item_time);
			TextView viewers = (TextView) row.findViewById(R.id.home_item_play_num);
			shown.add(((TextView) row.findViewById(R.id.home_item_title)).getText() + " / "
					+ (time.getVisibility() == View.VISIBLE ? "at " + time.getText() : viewers.getText() + " watching"));
		}
		return shown;
	}

	/** A user's pull down on the list, far enough to refresh. */
	private void pull(Home home) {
		View list = home.findViewById(R.id.home_listview);
		// Every event shares one timestamp; only the y coordinate changes between them.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		// Moves run from y 120 to 880 in steps of 40, which is 20 moves, before the release at 900
		// ends an 800-pixel drag from the down point at 100.
		for (int y = 120; y <= 900; y += 40) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 900, 0));
		// Runs the work posted by the release before the caller reads the list.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theFeedListsLivesNowAndBookedFromHomeOneThenOthersAndReplaysFromHomeTwo() {
		String me = server.createUser("13600000001", "123456", "Me");
		String friend = server.createUser("13600000002", "123456", "Friend");
		String host = server.createUser("13600000003", "123456", "Host");
		String stranger = server.createUser("13600000004", "123456", "Stranger");
		server.follow(me, friend);
		server.createLive(stranger, "Yesterday", true);
		server.stopLive(server.createLive(stranger, "Last night", true));
		server.createLive(host, "On air", true);
		server.createLive(friend, "Friend's show", "2099-01-02 20:00");
		server.createLive(stranger, "Stranger's show", "2099-01-03 20:00");
		login("13600000001", "123456");
		Home home = home(startToDesktop());
		// Booked times show as month-day hour:minute, so "2099-01-02 20:00" appears as "01-02
		// 20:00".
		assertEquals(Arrays.asList("On air / 0 watching", "Friend's show / at 01-02 20:00",
				"Stranger's show / at 01-03 20:00", "Last night / at " + home.getString(R.string.home_play_wait),
				"Yesterday / at " + home.getString(R.string.home_play_wait)), rows(home, 5));
		assertEquals(View.GONE, home.findViewById(R.id.home_nocontent).getVisibility());
	}

	@Test
	public void anEmptyServerShowsNoContentUntilAPullFindsTheNewLive() throws Exception {
		LiveServer empty = new LiveServer(0);
		empty.setLogging(false);
		empty.start();
		try {
			// The app's first address, as its setting would give it.
			app().updateUrl(empty.baseUrl(), empty.baseUrl(), null);
			final Home home = home(startToDesktop());
			waitFor("the no-content view", new Callable<Boolean>() {
				public Boolean call() {
					return home.findViewById(R.id.home_nocontent).getVisibility() == View.VISIBLE;
				}
			});
			// The live is created only after this wait, so the first load cannot have seen it and
			// its row must come from the pull.
			waitForQueuedTasks();
			empty.createLive(empty.createUser("13600000009", "123456", "Early"), "First live", true);
			pull(home);
			assertEquals(Arrays.asList("First live / 0 watching"), rows(home, 1));
			assertEquals(View.GONE, home.findViewById(R.id.home_nocontent).getVisibility());
		} finally {
			empty.stop();
		}
	}
}
