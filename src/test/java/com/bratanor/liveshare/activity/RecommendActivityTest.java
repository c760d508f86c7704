/*
 * Tests the Recommend tab's user cards, which fill two LinearLayout columns and carry each user's
 * owlId as their tag. cards sums both columns and card finds one card by its tag. pagesAsked wraps
 * the app's download strategy to record each page number sent to account/topList, so the order of
 * page requests can be asserted. The tests cover paging with an offline pull-up, following and
 * unfollowing from a card, a guest's follow leading to login, and a failed load that a fresh tab
 * retries.
 */
package com.bratanor.liveshare.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bratanor.liveshare.AppTestBase;
import com.bratanor.liveshare.VideoApplication;
import com.bratanor.liveshare.error.ErrorCodeException;
import com.bratanor.liveshare.httprequest.DownloadStrategy;
import com.bratanor.liveshare.httprequest.HttpRequestType;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.junit.Test;

public class RecommendActivityTest extends AppTestBase {

	@Test
	public void topUsersComeTwentyAPageUntilTheLastAndTheAvatarOpensMy() throws Exception {
		// 24 users plus the logged-in one make the top list longer than one page of 20 but no
		// longer than two.
		for (int i = 0; i < 24; i++) {
			server.createUser(String.format("139000%05d", i), "123456", "Top " + i);
		}
		String me = server.createUser("13811110000", "123456", "Me");
		login("13811110000", "123456");
		Map<String, Object> firstPage = new HashMap<String, Object>();
		firstPage.put("pageSize", "20");
		firstPage.put("pageNum", "1");
		// The total comes from the server itself, so the card count after the second page is the
		// server's figure and not a guess.
		int total = ask(app().url_account_topList, firstPage).getAsJsonObject().get("total").getAsInt();
		assertTrue(total > 20 && total <= 40);
		// Installed before the tab opens, so the first page's request is recorded too.
		final List<String> pages = pagesAsked();
		final RecommendActivity rec = (RecommendActivity) tab(launchDesktop(), R.id.tab_recommend_btn);
		waitForCards(rec, 20);
		// offline, a pull-up ends at once, and its page waits for the network
		ConnectivityManager cm = (ConnectivityManager) rec.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		PullToRefreshScrollView pull = (PullToRefreshScrollView) rec.findViewById(R.id.recommend_scrollview);
		// The view is put into its refreshing state first, so the assertion below shows that the
		// offline pull-up ended it.
		pull.setRefreshing(false);
		rec.onPullUpToRefresh(pull);
		assertFalse(pull.isRefreshing());
		shadowOf(cm).setActiveNetworkInfo(network);
		// With the network back, this pull-up loads page 2; a null view is passed since the
		// handler is called directly.
		rec.onPullUpToRefresh(null);
		waitForCards(rec, total);
		// My own card offers no follow.
		assertEquals(View.GONE, card(rec, me).findViewById(R.id.recommend_item_add).getVisibility());
		// A pull-up past the last page records no request; the pull-down then asks for page 1
		// again and the columns drop back to 20 cards.
		rec.onPullUpToRefresh(null);
		rec.onPullDownToRefresh(null);
		waitFor("the reload", new Callable<Boolean>() {
			public Boolean call() {
				return pages.size() >= 3 && cards(rec) == 20;
			}
		});
		// Exactly three requests in this order show that neither the offline pull-up nor the one
		// past the last page sent a request.
		assertEquals(Arrays.asList("1", "2", "1"), pages);

		click(rec, R.id.user_head_img);
		follow(My.class);
	}

	@Test
	public void aCardFollowsAndUnfollows() throws Exception {
		final String bea = server.createUser("13822220001", "123456", "Bea");
		final String me = server.createUser("13822220000", "123456", "Cardholder");
		login("13822220000", "123456");
		waitForFollowIds();
		// as before my followed ids have come
		VideoApplication.myAttentionOwlIds = null;
		final RecommendActivity rec = (RecommendActivity) tab(launchDesktop(), R.id.tab_recommend_btn);
		waitFor("Bea's card", new Callable<Boolean>() {
			public Boolean call() {
				return card(rec, bea) != null;
			}
		});
		final ImageView add = (ImageView) card(rec, bea).findViewById(R.id.recommend_item_add);
		// The first tap follows: the icon turns to attention_del, the server lists the follow both
		// ways, and the id set cleared above exists again and holds her.
		add.performClick();
		waitForIcon(add, R.drawable.attention_del);
		assertEquals(Arrays.asList(bea), myFollowList());
		assertTrue(listed(app().url_account_fansList, bea).contains(me));
		assertTrue(VideoApplication.myAttentionOwlIds.contains(bea));

		// A second tap on the same icon undoes the follow on both server lists.
		add.performClick();
		waitForIcon(add, R.drawable.attention_add);
		assertTrue(myFollowList().isEmpty());
		assertFalse(listed(app().url_account_fansList, bea).contains(me));
	}

	@Test
	public void aGuestsFollowOpensLogin() {
		final String cy = server.createUser("13833330001", "123456", "Cy");
		final RecommendActivity rec = (RecommendActivity) tab(guestDesktop(), R.id.tab_recommend_btn);
		waitFor("Cy's card", new Callable<Boolean>() {
			public Boolean call() {
				return card(rec, cy) != null;
			}
		});
		// A guest has no login, so the follow tap opens LoginActivity instead of sending a follow.
		card(rec, cy).findViewById(R.id.recommend_item_add).performClick();
		follow(LoginActivity.class);
	}

	@Test
	public void aFailedLoadIsToldAndShowingTheTabAgainReloads() {
		server.createUser("13844440001", "123456", "Dee");
		Desktop desktop = guestDesktop();
		// The app's addresses are pointed somewhere the tab's load fails, which makes the tab show
		// its network error.
		app().updateUrl("http://127.0.0.1:1/", "http://127.0.0.1:1/", null);
		final RecommendActivity failed = (RecommendActivity) tab(desktop, R.id.tab_recommend_btn);
		// The expected text is what the app's error-code mapping gives for a plain IOException.
		final String networkError = app().errorCodeInstance.getErrorString(new IOException());
		waitFor("the error message", new Callable<Boolean>() {
			public Boolean call() {
				return networkError.equals(shownMessage());
			}
		});
		assertEquals(0, cards(failed));

		app().updateUrl(server.baseUrl(), server.picUrl(), server.wsUrl());
		tab(desktop, R.id.tab_home_btn);
		// Leaving and coming back to the tab gives a new RecommendActivity, and this new instance
		// loads the cards again.
		final RecommendActivity again = (RecommendActivity) tab(desktop, R.id.tab_recommend_btn);
		assertNotSame(failed, again);
		waitFor("the cards", new Callable<Boolean>() {
			public Boolean call() {
				return cards(again) > 0;
			}
		});
	}

	/** A guest as the first start leaves the app: Welcome, the guide, then Desktop. */
	private Desktop guestDesktop() {
		final Welcome welcome = launch(Welcome.class);
		waitFor("the guide", new Callable<Boolean>() {
			public Boolean call() {
				return welcome.isFinishing();
			}
		});
		follow(HelpActivity.class);
		// Welcome finishes and starts the guide; Desktop is then launched the way the guide would
		// lead on.
		return launchDesktop();
	}

	/**
	 * The login's fetch fills myAttentionOwlIds; the follow test waits for it before clearing it.
	 */
	private void waitForFollowIds() {
		waitFor("my followed ids", new Callable<Boolean>() {
			public Boolean call() {
				return VideoApplication.myAttentionOwlIds != null;
			}
		});
	}

	/**
	 * Compares the resource id the shown drawable was created from, as recorded by Robolectric's
	 * shadow, since the ImageView holds no resource id itself.
	 */
	private void waitForIcon(final ImageView view, final int drawable) {
		waitFor("icon " + drawable, new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(view.getDrawable()).getCreatedFromResId() == drawable;
			}
		});
	}

	private void waitForCards(final RecommendActivity rec, final int n) {
		waitFor(n + " cards", new Callable<Boolean>() {
			public Boolean call() {
				return cards(rec) == n;
			}
		});
	}

	/**
	 * Counts cards across both columns, e.g. 10 in each gives 20.
	 */
	private static int cards(RecommendActivity rec) {
		return ((LinearLayout) rec.findViewById(R.id.recommend_ll_1)).getChildCount()
				+ ((LinearLayout) rec.findViewById(R.id.recommend_ll_2)).getChildCount();
	}

	/** A user's card; each card carries the user's owlId as its tag. */
	private static View card(RecommendActivity rec, String owlId) {
		for (int column : new int[] { R.id.recommend_ll_1, R.id.recommend_ll_2 }) {
			LinearLayout l = (LinearLayout) rec.findViewById(column);
			for (int i = 0; i < l.getChildCount(); i++) {
				if (owlId.equals(l.getChildAt(i).getTag())) {
					return l.getChildAt(i);
				}
			}
		}
		// null when no card carries that owlId yet; callers poll until it turns up.
		return null;
	}

	/** The page numbers the app asks account/topList for, in order. */
	private List<String> pagesAsked() {
		// Synchronized because the recording download may run on a thread other than the one
		// reading the list in the test.
		final List<String> pages = Collections.synchronizedList(new ArrayList<String>());
		app().downloadInstance = new DownloadStrategy(app(), app()) {
			@Override
			public Object download(String url, Map<String, Object> params, HttpRequestType type, Object resultType)
					throws IOException, ErrorCodeException, JSONException {
				if (url.endsWith("account/topList")) {
					pages.add(String.valueOf(params.get("pageNum")));
				}
				// Every call is passed on to the real download, so apart from the recording the
				// app behaves as before.
				return super.download(url, params, type, resultType);
			}
		};
		return pages;
	}
}
