/*
 * Drives the Home feed's share popup against the test server. A click on the first row's share
 * count opens a popup, and a click on each of its five platform entries records one share; the
 * test then waits until the server's shareCount and the row's label both read 5. The second case
 * removes the active network before the click and expects a dialog instead of a popup, with no
 * share recorded. The helpers unwrap the pull-to-refresh feed and poll until the row has drawn and
 * the AsyncTask pool is idle.
 */
package com.bratanor.liveshare.customeView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bratanor.liveshare.AppTestBase;
import com.bratanor.liveshare.activity.Home;
import com.bratanor.liveshare.activity.R;
import com.bratanor.liveshare.bean.Video;

import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class CustomSharePopupTest extends AppTestBase {

	private ListView feed(Home home) {
		return ((com.handmark.pulltorefresh.library.PullToRefreshListView) home.findViewById(R.id.home_listview))
				.getRefreshableView();
	}

	/** The share button of the Home feed's first row, once both parts of the feed have come in. */
	private View shareButton(final Home home) {
		final ListView list = feed(home);
		// The poll needs the share view to exist and be visible, and no AsyncTask to be running,
		// so that both parts of the feed have arrived before the row is used.
		waitFor("the feed", new Callable<Boolean>() {
			public Boolean call() {
				View b = list.findViewById(R.id.home_item_share_num);
				return b != null && b.getVisibility() == View.VISIBLE
						&& ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0;
			}
		});
		// The view is looked up again because the callable's own reference does not outlive the
		// poll.
		return list.findViewById(R.id.home_item_share_num);
	}

	private int sharesOnServer(String videoId) throws Exception {
		return api("live/detail", "videoId", videoId).getAsJsonObject().get("shareCount").getAsInt();
	}

	@Test
	public void aBookedLiveIsSharedToTheFivePlatformsAndCounted() throws Exception {
		String owner = server.createUser("13900000071", "123456", "Pat");
		server.createLive(owner, "Evening concert", false);
		openApp();
		final Home home = launch(Home.class);
		final TextView count = (TextView) shareButton(home);
		// The content description holds the row's adapter position, and adding the header count
		// turns it into a ListView position; with one header, position 0 becomes row 1.
		int row = Integer.parseInt(count.getContentDescription().toString()) + feed(home).getHeaderViewsCount();
		final String videoId = ((Video) feed(home).getItemAtPosition(row)).getVideoId();
		assertEquals("0", count.getText().toString());
		count.performClick();
		// Robolectric records the last popup the application showed, which is the one this click
		// opened.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		int[] platforms = { R.id.share_item_weibo, R.id.share_item_qq, R.id.share_item_weixin,
				R.id.share_item_pengyouquan, R.id.share_item_qzone };
		for (int platform : platforms)
			popup.getContentView().findViewById(platform).performClick();
		waitFor("five shares counted", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Both values are fetched again on every poll, since the row can be redrawn once
				// the count changes.
				return sharesOnServer(videoId) == 5 && "5".equals(((TextView) shareButton(home)).getText().toString());
			}
		});
		// The Qzone entry is the last one clicked, so its toast is the latest one.
		assertEquals("Qzone share succeeded", latestToast());
		for (int mark : new int[] { R.id.share_item_weibo_select, R.id.share_item_qzone_select })
			assertEquals(View.VISIBLE, popup.getContentView().findViewById(mark).getVisibility());
	}

	@Test
	public void withoutANetworkSharingSaysSo() throws Exception {
		String owner = server.createUser("13900000072", "123456", "Quinn");
		String videoId = server.createLive(owner, "Morning run", false);
		openApp();
		Home home = launch(Home.class);
		View share = shareButton(home);
		ConnectivityManager cm = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the device look offline to the app.
		shadowOf(cm).setActiveNetworkInfo(null);
		share.performClick();
		assertEquals(home.getString(R.string.network_invalide), dialogMessage(waitForDialog()));
		// No popup has been shown in this test, so the dialog took its place.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
		assertEquals(0, sharesOnServer(videoId));
	}
}
