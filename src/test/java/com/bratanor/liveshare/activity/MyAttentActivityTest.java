/*
 * Checks the Following list reached from My. Twelve followed users load as a page of ten and then
 * two more on a pull up, unfollowing one reloads the first page, and the count handed back to My
 * drops from 12 to 11. My is reached through Desktop's Recommend tab, and the list screen's result
 * is delivered back to it by hand.
 */
package com.bratanor.liveshare.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bratanor.liveshare.AppTestBase;
import com.bratanor.liveshare.VideoApplication;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;

public class MyAttentActivityTest extends AppTestBase {

	@Test
	public void myFollowedUsersComeInPagesAndTheirCountGoesBackToMy() throws Exception {
		String me = server.createUser("13877770000", "123456", "Follower");
		List<String> stars = new ArrayList<String>();
		for (int i = 0; i < 12; i++) {
			// Each followed user gets a distinct phone: i = 0 gives "13877700001" and i = 11 gives
			// "13877700012", none equal to the follower's number.
			stars.add(server.createUser(String.format("138777%05d", i + 1), "123456", "Star " + i));
			server.follow(me, stars.get(i));
		}
		login("13877770000", "123456");
		final My my = openMy();
		waitForText(my, R.id.my_user_attent_count, "12");
		click(my, R.id.my_user_attent_ll);
		// The intent My started is kept, because it is reused as the request when the result is
		// fed back.
		Intent request = nextStarted();
		final MyAttentActivity attent = launch(request, MyAttentActivity.class);
		assertEquals("Following", text(attent, R.id.head_title_txt));
		final ListView list = ((PullToRefreshListView) attent.findViewById(R.id.user_listview)).getRefreshableView();
		waitForRows(list, 10);
		// The pull-up handler is called directly, with no view, to load the second page.
		attent.onPullUpToRefresh(null);
		waitForRows(list, 12);

		// Tapping the add button on a followed user's row unfollows them. The list then reloads
		// page one, which is 10 of the 11 users left.
		row(list, "Star 0").findViewById(R.id.user_item_add).performClick();
		waitFor("page 1 again, without Star 0", new Callable<Boolean>() {
			public Boolean call() {
				return rows(list) == 10 && row(list, "Star 0") == null && row(list, "Star 1") != null;
			}
		});
		assertEquals(stars.subList(1, 12), myFollowList());
		assertFalse(listed(app().url_account_fansList, stars.get(0)).contains(me));

		click(attent, R.id.head_back);
		// The finished screen's result intent is handed to My by hand, and My shows the new count
		// from it.
		shadowOf(my).receiveResult(request, Activity.RESULT_OK, shadowOf(attent).getResultIntent());
		assertEquals("11", text(my, R.id.my_user_attent_count));
	}

	/** Desktop's Recommend tab, then its header avatar. */
	private My openMy() {
		// My is opened only after the followed ids have loaded.
		waitFor("my followed ids", new Callable<Boolean>() {
			public Boolean call() {
				return VideoApplication.myAttentionOwlIds != null;
			}
		});
		click(tab(launchDesktop(), R.id.tab_recommend_btn), R.id.user_head_img);
		return follow(My.class);
	}

	private void waitForText(final Activity screen, final int id, final String value) {
		waitFor(value, new Callable<Boolean>() {
			public Boolean call() {
				return value.equals(text(screen, id));
			}
		});
	}

	/**
	 * Leaves out the adapter's header and footer views, so only user rows count, and gives 0
	 * before any adapter is set.
	 */
	private static int rows(ListView list) {
		return list.getAdapter() == null ? 0
				: list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/**
	 * Looks only at the child views currently attached, so a row scrolled out of sight is not
	 * found. Returns null when no nickname matches.
	 */
	private static View row(ListView list, String name) {
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView nick = (TextView) list.getChildAt(i).findViewById(R.id.user_item_nick);
			if (nick != null && name.equals(nick.getText().toString())) {
				return list.getChildAt(i);
			}
		}
		return null;
	}
}
