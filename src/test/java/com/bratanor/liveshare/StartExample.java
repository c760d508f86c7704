/*
 * Drives the app as a launcher and a user would and prints what each step shows instead of
 * asserting it. It seeds the server replacement, resolves the launcher activity from the app's
 * manifest, and waits until Welcome either finishes or shows a dialog. It then swipes every guide
 * page, taps the guide's OK, and prints Desktop's tab texts and each Home feed row. Two helpers do
 * the reading: one gets a list's own rows past any header wrapper, and one gathers visible texts
 * from a view tree depth first.
 */
package com.bratanor.liveshare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bratanor.liveshare.activity.Desktop;
import com.bratanor.liveshare.activity.HelpActivity;
import com.bratanor.liveshare.activity.Home;
import com.bratanor.liveshare.activity.R;
import com.bratanor.liveshare.activity.Welcome;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start example, not a test (surefire runs only *Test): starts the server replacement with a
 * few users and lives, opens the app as the launcher does and goes through it as a user would,
 * printing what each screen shows. Run it with
 * mvn -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
public class StartExample extends AppTestBase {

	@Test
	public void startTheApp() {
		server.seed();
		say("Server replacement at " + server.baseUrl() + " (websocket " + server.wsUrl() + ")");

		// The launcher: the activity that answers MAIN/LAUNCHER in the app's manifest.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app().getPackageName());
		// Only the first match is used; if the manifest declared no launcher activity,
		// found.get(0) would throw instead of opening anything.
		List<ResolveInfo> found = app().getPackageManager().queryIntentActivities(launcher, 0);
		// Naming the class makes the intent explicit so launch builds exactly that activity,
		// started in a new task as a launcher starts it.
		launcher.setClassName(app(), found.get(0).activityInfo.name).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		say("\n== Launcher opens " + found.get(0).activityInfo.name);
		final Welcome welcome = launch(launcher, Welcome.class);
		waitFor("the welcome screen to move on", new Callable<Boolean>() {
			public Boolean call() {
				// Either outcome ends the wait: Welcome finishing means it moved on, while a
				// dialog means it stopped to tell the user something; neither within 10 seconds
				// fails with a timeout.
				return welcome.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		// Welcome did not move on, so only its dialog is worth showing; the rest of the walk needs
		// the guide and is skipped.
		if (!welcome.isFinishing()) {
			say("Dialog: " + dialogMessage(ShadowAlertDialog.getLatestAlertDialog()));
			return;
		}
		say("Welcome asked sys/init: restUrl " + VideoApplication.restUrl + ", picUrl " + VideoApplication.picUrl
				+ ", socket " + app().socketUrl + ", token " + app().token);

		HelpActivity help = follow(HelpActivity.class);
		ViewPager pager = (ViewPager) help.findViewById(R.id.help_viewPager);
		int pages = pager.getAdapter().getCount();
		say("\n== First-start guide: " + pages + " pages");
		// Each page is set in turn and the looper idled so the pager builds it before the next
		// swipe; guideOk then confirms the last page and finds its button.
		for (int i = 0; i < pages; i++) {
			pager.setCurrentItem(i);
			shadowOf(android.os.Looper.getMainLooper()).idle();
			say("  swiped to page " + (i + 1));
		}
		View ok = guideOk(help);
		say("  the last page shows the button \"" + ok.getContentDescription() + "\"; tap it");
		ok.performClick();

		Desktop desktop = follow(Desktop.class);
		say("\n== Desktop, tabs: " + visibleTexts(desktop.findViewById(R.id.desktop_btn_rl)));
		final Home home = (Home) desktop.getLocalActivityManager().getActivity("home");
		final ListView list = ((PullToRefreshListView) home.findViewById(R.id.home_listview)).getRefreshableView();
		waitFor("the home feed", new Callable<Boolean>() {
			public Boolean call() {
				// The feed counts as loaded once it has at least one row of its own or the
				// no-content view shows, so an empty server does not time out.
				return rows(list).getCount() > 0 || home.findViewById(R.id.home_nocontent).getVisibility() == View.VISIBLE;
			}
		});
		say("Home tab, its feed:");
		Adapter rows = rows(list);
		for (int i = 0; i < rows.getCount(); i++) {
			// A null convertView makes the adapter build a fresh row view, so every row is printed
			// even if the list has not laid it out.
			say("  row " + (i + 1) + ": " + visibleTexts(rows.getView(i, null, list)));
		}
		if (rows.getCount() == 0) {
			say("  (no content)");
		}
	}

	/**
	 * When the list has header or footer views its adapter is a HeaderViewListAdapter; unwrapping
	 * it gives the feed's own rows, so index 0 is the first item, not the header.
	 */
	private static Adapter rows(ListView list) {
		Adapter a = list.getAdapter();
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	/** The texts a user sees in a view, in order, joined with " | ". */
	private static String visibleTexts(View v) {
		List<String> out = new ArrayList<String>();
		collect(v, out);
		return String.join(" | ", out);
	}

	private static void collect(View v, List<String> out) {
		// A view that is not VISIBLE hides its whole subtree, so its children are not walked
		// either.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// TextView is checked before ViewGroup, and empty texts are skipped so the joined output
		// has no blank " | " entries.
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.length() > 0) {
				out.add(t.toString());
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	/**
	 * Standard output is the example's only result, since it asserts nothing.
	 */
	private static void say(String s) {
		System.out.println(s);
	}
}
