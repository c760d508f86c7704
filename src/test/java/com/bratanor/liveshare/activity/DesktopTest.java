/*
 * Tests Desktop, the tab host: which tab shows and which icons are lit, that back on another tab
 * returns Home, that two backs on Home quit the process with status 0 after a shutdown report, and
 * that the device "open" report is sent only once per install. Reports are read from the server
 * replacement and filtered by the app's token, because the server lives for the whole test class.
 * Quitting is caught with a temporary SecurityManager so System.exit does not end the test JVM.
 */
package com.bratanor.liveshare.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.LocalActivityManager;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ImageButton;
import android.widget.ViewFlipper;

import com.bratanor.liveshare.AppTestBase;
import com.bratanor.liveshare.VideoApplication;
import com.bratanor.liveshare.util.AppDefaultUtil;
import com.bratanor.liveshare.util.PreferenceUtil;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;

public class DesktopTest extends AppTestBase {

	private void back(Desktop desktop) {
		// Both down and up are sent, as a real key press would be, and the looper is then idled so
		// anything Desktop posts in reaction has run before the test checks.
		desktop.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		desktop.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The tab shown in the flipper, checked against the tab manager's current one. */
	private String shownTab(Desktop desktop) {
		LocalActivityManager tabs = desktop.getLocalActivityManager();
		ViewFlipper flipper = (ViewFlipper) desktop.findViewById(R.id.desktop_vf);
		// The flipper must show the decor view of the manager's current activity, so the id
		// returned is the tab the user actually sees.
		assertSame(tabs.getCurrentActivity().getWindow().getDecorView(), flipper.getCurrentView());
		return tabs.getCurrentId();
	}

	private int icon(Desktop desktop, int id) {
		// getCreatedFromResId gives the resource the icon was loaded from, so icons can be
		// compared with R.drawable ids.
		return shadowOf(((ImageButton) desktop.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** This install's device reports of the event. */
	private List<Map<String, String>> reports(String event) {
		List<Map<String, String>> mine = new ArrayList<Map<String, String>>();
		for (Map<String, String> r : server.deviceReports()) {
			// The server keeps reports from every test in the class, so only those carrying this
			// run's token count.
			if (event.equals(r.get("event")) && app().token.equals(r.get("token"))) {
				mine.add(r);
			}
		}
		return mine;
	}

	/** Until the device report is on the server and the app has noted that it was sent. */
	private void waitForTheOpenReport() {
		final String[] keys = app().getResources().getStringArray(R.array.share_perference_key);
		waitFor("the device report", new Callable<Boolean>() {
			public Boolean call() {
				// Both must hold: the server has exactly one report and the app's preference,
				// under the first key of share_perference_key, records isReport.
				return reports("open").size() == 1 && PreferenceUtil.getInstance(app(), keys[0]).getBoolean("isReport", false);
			}
		});
	}

	@Test
	public void tabsSwitchAndBackOnAnotherTabReturnsHome() throws Exception {
		Desktop desktop = startToDesktop();
		// Desktop ends the app when it is destroyed, so turning the phone must not recreate it
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, desktop.getPackageManager().getActivityInfo(desktop.getComponentName(), 0).screenOrientation);
		assertEquals("home", shownTab(desktop));
		assertEquals(R.drawable.tab_home_on, icon(desktop, R.id.tab_home_btn));
		click(desktop, R.id.tab_recommend_btn);
		assertEquals("recommend", shownTab(desktop));
		assertTrue(desktop.getLocalActivityManager().getCurrentActivity() instanceof RecommendActivity);
		assertEquals(R.drawable.tab_home_off, icon(desktop, R.id.tab_home_btn));
		assertEquals(R.drawable.tab_recommend_on, icon(desktop, R.id.tab_recommend_btn));
		click(desktop, R.id.tab_live_btn);
		// The Live tab starts a separate activity instead of embedding one in the flipper.
		assertEquals(LiveIndexActivity.class.getName(), nextStarted().getComponent().getClassName());
		back(desktop);
		assertEquals("home", shownTab(desktop));
		assertEquals(R.drawable.tab_home_on, icon(desktop, R.id.tab_home_btn));
		assertFalse(desktop.isFinishing());
	}

	@Test
	public void backTwiceOnHomeQuitsAfterTheShutdownReport() {
		Desktop desktop = startToDesktop();
		waitForTheOpenReport();
		back(desktop);
		// The first back on Home only shows the quit hint; the second one, below, ends the app.
		assertEquals(desktop.getString(R.string.show_msg_quit), latestToast());
		final int[] exit = { -1 };
		SecurityManager before = System.getSecurityManager();
		// checkPermission allows everything else, so only exit is intercepted; checkExit records
		// the status and throws so the JVM keeps running.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				exit[0] = status;
				throw new SecurityException("the app quits");
			}
		});
		try {
			// The SecurityException is how the intercepted exit shows up here, so it is expected
			// and ignored; the old manager is always restored.
			back(desktop);
		} catch (SecurityException quits) {
		} finally {
			System.setSecurityManager(before);
		}
		assertEquals(0, exit[0]);
		assertEquals(1, reports("shutdown").size());
		// Quitting clears the app's start state as well as sending the shutdown report.
		assertFalse(AppDefaultUtil.getInstance(app(), app()).getAppStartState());
	}

	@Test
	public void theDeviceIsReportedOnce() throws Exception {
		startToDesktop();
		waitForTheOpenReport();
		Map<String, String> open = reports("open").get(0);
		assertEquals(app().token, open.get("token"));
		assertEquals(VideoApplication.TERMINALTYPE, open.get("terminalType"));
		assertEquals(VideoApplication.hardware, open.get("hardware"));
		assertFalse(open.get("pushToken").isEmpty());
		// A later start's Desktop.
		launch(Desktop.class);
		// Queuing a task after the app's own waits until any report task the second Desktop queued
		// has run, so the count of 1 is not read too early.
		waitForQueuedTasks();
		assertEquals(1, reports("open").size());
	}
}
