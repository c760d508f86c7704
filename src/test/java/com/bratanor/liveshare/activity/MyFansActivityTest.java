/*
 * Exercises the fans list opened from My. It covers following a fan back, the guard against a
 * double tap, and opening a fan's page in a popup with the list of users that fan follows. It also
 * checks that a page which failed to load comes with the next pull. Counts go back to My through
 * the result intent delivered by hand, and the server's follow and fan lists are read to confirm
 * each change.
 */
package com.bratanor.liveshare.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bratanor.liveshare.AppTestBase;
import com.bratanor.liveshare.VideoApplication;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowInstrumentation;

public class MyFansActivityTest extends AppTestBase {

	@Test
	public void myFansCanBeFollowedBackAndOpenedAndTheirCountGoesBackToMy() throws Exception {
		String me = server.createUser("13888880000", "123456", "Idol");
		final String ann = server.createUser("13888880001", "123456", "Fan Ann");
		String ben = server.createUser("13888880002", "123456", "Fan Ben");
		server.follow(ann, me);
		server.follow(ben, me);
		login("13888880000", "123456");
		// My is opened only after the followed ids have loaded.
		waitFor("my followed ids", new Callable<Boolean>() {
			public Boolean call() {
				return VideoApplication.myAttentionOwlIds != null;
			}
		});
		click(tab(launchDesktop(), R.id.tab_recommend_btn), R.id.user_head_img);
		final My my = follow(My.class);
		waitFor("my fans count", new Callable<Boolean>() {
			public Boolean call() {
				return "2".equals(text(my, R.id.my_user_fans_count));
			}
		});
		click(my, R.id.my_user_fans_ll);
		Intent request = nextStarted();
		final MyFansActivity fans = launch(request, MyFansActivity.class);
		final ListView list = ((PullToRefreshListView) fans.findViewById(R.id.user_listview)).getRefreshableView();
		waitFor("two fans", new Callable<Boolean>() {
			public Boolean call() {
				return row(list, "Fan Ann") != null && row(list, "Fan Ben") != null;
			}
		});

		// A second tap while the first follow is still on its way is refused.
		View follow = row(list, "Fan Ann").findViewById(R.id.user_item_add);
		// Both taps happen before the first request can be answered.
		follow.performClick();
		follow.performClick();
		assertEquals(fans.getString(R.string.operate_often), shownMessage());
		// Following back shows when the button image switches to attention_del.
		waitFor("Ann followed back", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(((ImageView) row(list, "Fan Ann").findViewById(R.id.user_item_add)).getDrawable())
						.getCreatedFromResId() == R.drawable.attention_del;
			}
		});
		assertEquals(fans.getString(R.string.attention_success), shownMessage());
		// Only Ann is followed; Ben is left as he was.
		assertEquals(Arrays.asList(ann), myFollowList());
		assertTrue(listed(app().url_account_fansList, ann).contains(me));

		// Ben's page is opened only to check that it shows, then it is closed.
		openBensPage(fans).dismiss();

		click(fans, R.id.head_back);
		shadowOf(my).receiveResult(request, Activity.RESULT_OK, shadowOf(fans).getResultIntent());
		// Following a fan back changes my follows, not my fans, so the count stays 2.
		assertEquals("2", text(my, R.id.my_user_fans_count));
		// Both fans remain, listed Ann then Ben.
		assertEquals(Arrays.asList(ann, ben), listed(app().url_account_fansList, me));

		// once that screen is destroyed, the fans screen opened anew opens a fan's page and its lists
		ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(fans);
		View page = openBensPage(launch(request, MyFansActivity.class)).getContentView();
		// The follows row on Ben's page shows a list in the popup. The wait needs that list
		// visible and holding Idol, the one user Ben follows.
		page.findViewById(R.id.my_home_attent_ll).performClick();
		final ListView followed = ((PullToRefreshListView) page.findViewById(R.id.my_home_attent_fragment))
				.getRefreshableView();
		waitFor("the one Ben follows", new Callable<Boolean>() {
			public Boolean call() {
				return followed.isShown() && row(followed, "Idol") != null;
			}
		});
	}

	/** Taps Ben's head in the screen's list; returns his page once it shows him. */
	private PopupWindow openBensPage(MyFansActivity fans) {
		final ListView list = ((PullToRefreshListView) fans.findViewById(R.id.user_listview)).getRefreshableView();
		waitFor("Ben listed", new Callable<Boolean>() {
			public Boolean call() {
				return row(list, "Fan Ben") != null;
			}
		});
		// Tapping the fan's poster opens the page as a popup, which is taken right after the tap.
		row(list, "Fan Ben").findViewById(R.id.user_item_head_poster).performClick();
		final PopupWindow popup = latestPopup();
		// The popup shows before its data arrives, so the wait lasts until the nickname reads Fan
		// Ben.
		waitFor("Ben's page", new Callable<Boolean>() {
			public Boolean call() {
				return "Fan Ben".equals(((TextView) popup.getContentView().findViewById(R.id.my_home_nick)).getText()
						.toString());
			}
		});
		return popup;
	}

	@Test
	public void aPageThatFailedComesWithTheNextPull() throws Exception {
		String me = server.createUser("13888890000", "123456", "Star");
		// Twelve fans fill a page of ten and two more; i = 1 gives phone "13888890001".
		for (int i = 1; i <= 12; i++) {
			server.follow(server.createUser(String.format("1388889%04d", i), "123456", "Fan " + i), me);
		}
		login("13888890000", "123456");
		// Makes the next second-page fansList request fail once, and gives the error text that the
		// screen is expected to show.
		final String error = failSecondPageOnce("account/fansList");
		MyFansActivity fans = launch(MyFansActivity.class);
		ListView list = ((PullToRefreshListView) fans.findViewById(R.id.user_listview)).getRefreshableView();
		waitForRows(list, 10);
		// The first pull fails and the list stays at 10. The second pull asks for the same page
		// again and reaches 12.
		fans.onPullUpToRefresh(null);
		waitFor("the failure told", new Callable<Boolean>() {
			public Boolean call() {
				return error.equals(shownMessage());
			}
		});
		fans.onPullUpToRefresh(null);
		waitForRows(list, 12);
	}

	/**
	 * Looks only at attached child views, and returns null when no nickname matches.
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
