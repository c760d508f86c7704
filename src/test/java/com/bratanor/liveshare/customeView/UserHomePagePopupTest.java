/*
 * Exercises the user page popup that an avatar in Home's feed opens: its fan and follow counts,
 * the follow button, the fan and followed lists held in fragments, paging of a long fan list, and
 * the redirect to login for a guest. Users, follows and lives are created on the test server
 * first, and the app reads them back over HTTP, so most checks poll with waitFor. The helpers find
 * a row by the text of its nickname view among the list's drawn children, and read a TextView by
 * id.
 */
package com.bratanor.liveshare.customeView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bratanor.liveshare.AppTestBase;
import com.bratanor.liveshare.VideoApplication;
import com.bratanor.liveshare.activity.Desktop;
import com.bratanor.liveshare.activity.HelpActivity;
import com.bratanor.liveshare.activity.LoginActivity;
import com.bratanor.liveshare.activity.R;
import com.bratanor.liveshare.activity.Welcome;
import com.bratanor.liveshare.fragment.FansFragment;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.Test;

public class UserHomePagePopupTest extends AppTestBase {

	@Test
	public void aHomeAvatarOpensTheUsersPageWhereOneFollowsAndSeesTheirLists() throws Exception {
		// Cal follows Bea and Bea follows Cal, so her page starts at one fan and one followed.
		final String bea = server.createUser("13899990001", "123456", "Bea Live");
		String cal = server.createUser("13899990002", "123456", "Cal");
		String me = server.createUser("13899990000", "123456", "Viewer");
		server.follow(cal, bea);
		server.follow(bea, cal);
		server.createLive(bea, "Street food", true);
		String max = server.createUser("13899990003", "123456", "Max Live");
		server.createLive(max, "Harbour", true);
		// The eleven fans get the numbers 13899990100 to 13899990110, because %04d of 100 to 110
		// gives "0100" to "0110". That is one more than the ten rows of the first page.
		for (int i = 0; i < 11; i++) {
			server.follow(server.createUser(String.format("1389999%04d", 100 + i), "123456", "Fan " + i), max);
		}
		login("13899990000", "123456");
		waitFor("my followed ids", new Callable<Boolean>() {
			public Boolean call() {
				return VideoApplication.myAttentionOwlIds != null;
			}
		});
		// The ids are cleared only after the load has finished, so the page must cope with having
		// no followed ids.
		VideoApplication.myAttentionOwlIds = null; // as when their load failed
		Desktop desktop = launchDesktop();
		View page = openFromHome(desktop, "Bea Live");
		waitForText(page, R.id.my_home_fans_count, "1");
		assertEquals("1", text(page, R.id.my_home_attent_count));

		ImageButton followButton = (ImageButton) page.findViewById(R.id.my_home_attent_img);
		followButton.performClick();
		waitForText(page, R.id.my_home_fans_count, "2");
		// The button's drawable has switched to the followed image.
		assertEquals(R.drawable.btn_attent_ok, shadowOf(followButton.getDrawable()).getCreatedFromResId());
		assertEquals(Arrays.asList(bea), myFollowList());
		// The follow shows up both in the app's own list and on the server's lists.
		assertEquals(Arrays.asList(bea), listed(app().url_account_followList, me));
		assertEquals(Arrays.asList(cal, me), listed(app().url_account_fansList, bea));

		// Max's fans paged on to the second page, also after a pull-up without network; the next
		// user's list starts at the first.
		page.findViewById(R.id.my_home_close).performClick();
		// The close button dismisses the popup.
		assertFalse(latestPopup().isShowing());
		page = openFromHome(desktop, "Max Live");
		page.findViewById(R.id.my_home_fans_ll).performClick();
		final ListView maxFans = list(page, R.id.my_home_fans_fragment);
		waitForRows(maxFans, 10);
		// The fragment sits in the current child activity of Desktop's LocalActivityManager.
		FansFragment maxPages = (FansFragment) desktop.getLocalActivityManager().getCurrentActivity()
				.getFragmentManager().findFragmentById(R.id.my_home_fans_fragment);
		String fansList = app().url_account_fansList;
		// With the fans address pointed at port 1 on loopback, the first pull-up fails. The later
		// pull-up with the real address must still bring the eleventh row, so the failure must not
		// skip a page.
		app().url_account_fansList = "http://127.0.0.1:1/";
		maxPages.onPullUpToRefresh(null);
		// The failed request finishes before the real address is restored.
		waitForQueuedTasks();
		app().url_account_fansList = fansList;
		maxPages.onPullUpToRefresh(null);
		waitForRows(maxFans, 11);
		page.findViewById(R.id.my_home_fans_ll).performClick();
		page.findViewById(R.id.my_home_close).performClick();

		// Shown again: Bea's fans, my own entry offering no follow, then the ones Bea follows.
		page = openFromHome(desktop, "Bea Live");
		// The count is still 2 from the follow made earlier.
		waitForText(page, R.id.my_home_fans_count, "2");
		page.findViewById(R.id.my_home_fans_ll).performClick();
		assertEquals(View.VISIBLE, page.findViewById(R.id.my_home_list).getVisibility());
		final ListView fans = list(page, R.id.my_home_fans_fragment);
		waitFor("Bea's fans", new Callable<Boolean>() {
			public Boolean call() {
				return fans.isShown() && row(fans, "Cal") != null && row(fans, "Viewer") != null;
			}
		});
		// The viewer's own row has no follow button, while Cal's row does.
		assertEquals(View.GONE, row(fans, "Viewer").findViewById(R.id.user_item_add).getVisibility());
		assertEquals(View.VISIBLE, row(fans, "Cal").findViewById(R.id.user_item_add).getVisibility());
		page.findViewById(R.id.my_home_attent_ll).performClick();
		final ListView followed = list(page, R.id.my_home_attent_fragment);
		waitFor("the list Bea follows", new Callable<Boolean>() {
			public Boolean call() {
				// The fans list being hidden shows that the two tabs replace each other.
				return followed.isShown() && !fans.isShown() && row(followed, "Cal") != null;
			}
		});

		// The button from the first opening is clicked again, and the test expects the page shown
		// now to drop back to one fan.
		followButton.performClick();
		waitForText(page, R.id.my_home_fans_count, "1");
		assertEquals(Collections.emptyList(), myFollowList());
		assertEquals(Arrays.asList(cal), listed(app().url_account_fansList, bea));
	}

	@Test
	public void aGuestWhoTapsFollowIsSentToLogin() {
		String dee = server.createUser("13899980001", "123456", "Dee Live");
		server.createLive(dee, "Sunset", true);
		final Welcome welcome = launch(Welcome.class);
		waitFor("the guide", new Callable<Boolean>() {
			public Boolean call() {
				// Welcome finishing marks the move on to the guide.
				return welcome.isFinishing();
			}
		});
		follow(HelpActivity.class);
		View page = openFromHome(launchDesktop(), "Dee Live");
		waitForText(page, R.id.my_home_nick, "Dee Live");
		page.findViewById(R.id.my_home_attent_img).performClick();
		follow(LoginActivity.class);
		// The popup is closed once login is started.
		assertFalse(latestPopup().isShowing());
	}

	/** Taps the avatar of the user's live in Home's list; returns the popup's page. */
	private View openFromHome(Desktop desktop, final String name) {
		// The feed is the one in Desktop's current child activity.
		final ListView feed = ((PullToRefreshListView) desktop.getLocalActivityManager().getCurrentActivity()
				.findViewById(R.id.home_listview)).getRefreshableView();
		waitFor(name + "'s live", new Callable<Boolean>() {
			public Boolean call() {
				return row(feed, R.id.home_item_nick, name) != null;
			}
		});
		row(feed, R.id.home_item_nick, name).findViewById(R.id.home_item_head_poster).performClick();
		PopupWindow popup = latestPopup();
		assertTrue(popup.isShowing());
		return popup.getContentView();
	}

	private void waitForText(final View page, final int id, final String value) {
		waitFor(value, new Callable<Boolean>() {
			public Boolean call() {
				return value.equals(text(page, id));
			}
		});
	}

	private static String text(View page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	private static ListView list(View page, int fragment) {
		return ((PullToRefreshListView) page.findViewById(fragment)).getRefreshableView();
	}

	private static View row(ListView list, String name) {
		return row(list, R.id.user_item_nick, name);
	}

	/**
	 * Only drawn children are searched, so rows scrolled out of view are not found; the method
	 * returns null when no nickname matches.
	 */
	private static View row(ListView list, int nickId, String name) {
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView nick = (TextView) list.getChildAt(i).findViewById(nickId);
			if (nick != null && name.equals(nick.getText().toString())) {
				return list.getChildAt(i);
			}
		}
		return null;
	}
}
