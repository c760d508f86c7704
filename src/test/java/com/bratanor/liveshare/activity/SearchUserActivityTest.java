/*
 * Tests the user search screen opened from the Recommend tab's search icon. Before any search a
 * list of recommended users shows; find types a keyword, taps search and returns the ListView
 * inside the pull-to-refresh results. Rows are found by the shown nickname, and a follow is
 * confirmed both through the app's followed-id set and through the row icon's resource. The second
 * test pages through results, makes one page fail, and checks the no-results and blank-keyword
 * states.
 */
package com.bratanor.liveshare.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

public class SearchUserActivityTest extends AppTestBase {

	@Test
	public void findUsersByNameFollowOneAndOpenAnother() throws Exception {
		// Two of these names contain "anna", so the lower-case search finds exactly those two rows
		// and not the third user.
		String anna = server.createUser("13855550001", "123456", "Anna Lee");
		server.createUser("13855550002", "123456", "Annabel");
		final String bob = server.createUser("13855550003", "123456", "Bob");
		server.createUser("13855550000", "123456", "Searcher");
		final SearchUserActivity search = openSearch("13855550000");
		final ListView recommended = (ListView) search.findViewById(R.id.recommend_listview);
		waitFor("the recommended users", new Callable<Boolean>() {
			public Boolean call() {
				// The adapter is checked for null first, since the recommended list has none until
				// its load returns.
				return recommended.getAdapter() != null && recommended.getAdapter().getCount() >= 3;
			}
		});
		// a follow from the users recommended before a search shows on their row
		row(recommended, "Bob").findViewById(R.id.user_item_add).performClick();
		waitFor("Bob followed", new Callable<Boolean>() {
			public Boolean call() {
				return VideoApplication.myAttentionOwlIds.contains(bob)
						&& shadowOf(((ImageView) row(recommended, "Bob").findViewById(R.id.user_item_add)).getDrawable())
								.getCreatedFromResId() == R.drawable.attention_del;
			}
		});

		final ListView results = find(search, "anna");
		waitForRows(results, 2);
		final ImageView add = (ImageView) row(results, "Anna Lee").findViewById(R.id.user_item_add);
		add.performClick();
		waitFor("Anna followed", new Callable<Boolean>() {
			public Boolean call() {
				return VideoApplication.myAttentionOwlIds.contains(anna)
						&& shadowOf(((ImageView) row(results, "Anna Lee").findViewById(R.id.user_item_add)).getDrawable())
								.getCreatedFromResId() == R.drawable.attention_del;
			}
		});
		// The server's follow list holds both users in the order they were followed.
		assertEquals(Arrays.asList(bob, anna), myFollowList());

		// A tap on the avatar opens that user's page in a popup, which waitForPage reads.
		row(results, "Anna Lee").findViewById(R.id.user_item_head_poster).performClick();
		waitForPage("Anna Lee");
		// a tap on the row's body opens that row's user
		View annabel = row(results, "Annabel");
		results.performItemClick(annabel, results.getPositionForView(annabel), 0);
		waitForPage("Annabel");
	}

	private void waitForPage(final String name) {
		final PopupWindow popup = latestPopup();
		assertTrue(popup.isShowing());
		waitFor(name + "'s page", new Callable<Boolean>() {
			public Boolean call() {
				// The nick field is polled because the popup can show before the page's data has
				// filled it.
				return name.equals(((TextView) popup.getContentView().findViewById(R.id.my_home_nick)).getText().toString());
			}
		});
	}

	@Test
	public void eachSearchStartsAtItsFirstPageAndAnEmptyKeywordBringsBackTheRecommendedUsers() {
		// Twelve users share the keyword, so the results come as a first page of 10 and a second
		// page of 2.
		for (int i = 0; i < 12; i++) {
			server.createUser(String.format("138666%05d", i), "123456", "Walker " + i);
		}
		server.createUser("13866690000", "123456", "Zed");
		server.createUser("13866680000", "123456", "Pager");
		final SearchUserActivity search = openSearch("13866680000");
		PullToRefreshListView pages = (PullToRefreshListView) search.findViewById(R.id.search_listview);
		final ListView recommended = (ListView) search.findViewById(R.id.recommend_listview);
		waitFor("the recommended users", new Callable<Boolean>() {
			public Boolean call() {
				return recommended.getAdapter() != null && recommended.getAdapter().getCount() > 0;
			}
		});

		ListView results = find(search, "walker");
		waitForRows(results, 10);
		// the next page fails once, and the next pull brings it
		final String error = failSecondPageOnce("account/search");
		search.onRefresh(pages);
		waitFor("the failure told", new Callable<Boolean>() {
			public Boolean call() {
				return error.equals(shownMessage());
			}
		});
		// The retry after the failure asks for the same second page, bringing the rows to 10 + 2 =
		// 12.
		search.onRefresh(pages);
		waitForRows(results, 12);

		// A new search starts again at its first page, so the single match replaces the 12 rows.
		find(search, "zed");
		waitForRows(results, 1);
		assertNotNull(row(results, "Zed"));

		// With no match the no-results view shows and the results list is hidden.
		find(search, "nobody");
		waitFor("no users found", new Callable<Boolean>() {
			public Boolean call() {
				return search.findViewById(R.id.search_no_content).getVisibility() == View.VISIBLE;
			}
		});
		assertEquals(View.GONE, pages.getVisibility());

		// A keyword of spaces counts as empty: the screen switches back to the recommended users
		// at once, with no wait.
		find(search, "  ");
		assertEquals(View.VISIBLE, search.findViewById(R.id.recommend_listview).getVisibility());
		assertEquals(View.GONE, search.findViewById(R.id.search_no_content).getVisibility());
		assertEquals(View.GONE, pages.getVisibility());
	}

	/** Signs in, opens the Recommend tab and taps its search icon. */
	private SearchUserActivity openSearch(String phone) {
		login(phone, "123456");
		// Waiting for the followed ids first keeps the later contains checks on myAttentionOwlIds
		// from meeting null.
		waitFor("my followed ids", new Callable<Boolean>() {
			public Boolean call() {
				return VideoApplication.myAttentionOwlIds != null;
			}
		});
		click(tab(launchDesktop(), R.id.tab_recommend_btn), R.id.head_right_img);
		return follow(SearchUserActivity.class);
	}

	private ListView find(SearchUserActivity search, String keyword) {
		type(search, R.id.search_head_edit, keyword);
		click(search, R.id.search_head_right);
		return ((PullToRefreshListView) search.findViewById(R.id.search_listview)).getRefreshableView();
	}

	/** The shown row of the user with this name. */
	private static View row(ListView list, String name) {
		// Only the ListView's current children are searched, so a row scrolled out of view returns
		// null.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView nick = (TextView) list.getChildAt(i).findViewById(R.id.user_item_nick);
			if (nick != null && name.equals(nick.getText().toString())) {
				return list.getChildAt(i);
			}
		}
		return null;
	}
}
