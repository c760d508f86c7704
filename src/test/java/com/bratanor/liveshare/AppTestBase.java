package com.bratanor.liveshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.bratanor.liveshare.activity.Desktop;
import com.bratanor.liveshare.activity.LoginActivity;
import com.bratanor.liveshare.activity.R;
import com.bratanor.liveshare.customeView.CommentPopup;
import com.bratanor.liveshare.customeView.UserHomePagePopup;
import com.bratanor.liveshare.util.AppDefaultUtil;
import com.bratanor.liveshare.util.NetLocation;
import com.bratanor.liveshare.util.ShareUtil;

import java.util.concurrent.Callable;

import liveserver.LiveServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app under Robolectric against the server replacement, which each test class starts on
 * a free port; the app's first address setting points at it before the app is created.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static LiveServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new LiveServer(0);
		server.setLogging(false);
		server.start();
		System.setProperty("liveshare.server", server.baseUrl());
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** The app keeps singletons for the life of its process; each test is a new process. */
	@After
	public void forgetProcess() throws Exception {
		for (Class<?> c : new Class<?>[] { AppDefaultUtil.class, CommentPopup.class, UserHomePagePopup.class,
				NetLocation.class, ShareUtil.class, Desktop.class }) {
			for (java.lang.reflect.Field f : c.getDeclaredFields()) {
				int m = f.getModifiers();
				if (java.lang.reflect.Modifier.isStatic(m) && !java.lang.reflect.Modifier.isFinal(m)
						&& !f.getType().isPrimitive()) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
		VideoApplication.myAttentionOwlIds = null;
		VideoApplication.mySubscribeIds = null;
		VideoApplication.setting = null;
		VideoApplication.isHome = false;
		VideoApplication.isRecord = false;
		VideoApplication.isAppStart = false;
	}

	protected VideoApplication app() {
		return (VideoApplication) RuntimeEnvironment.getApplication();
	}

	protected <T extends Activity> T launch(Class<T> screen) {
		return launch(new Intent(RuntimeEnvironment.getApplication(), screen), screen);
	}

	protected <T extends Activity> T launch(Intent intent, Class<T> screen) {
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
		return controller.setup().get();
	}

	/** Follows the screen the app started last, as Android would, and checks which it is. */
	protected <T extends Activity> T follow(Class<T> screen) {
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("no screen was started; expected " + screen.getSimpleName(), next);
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return launch(next, screen);
	}

	protected Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Lets the main looper and the app's background work run until the condition holds. */
	protected void waitFor(String what, Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 10000;
		try {
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				if (Boolean.TRUE.equals(condition.call()))
					return;
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(what, e);
		}
		fail("timed out waiting for " + what);
	}

	protected AlertDialog waitForDialog() {
		waitFor("a dialog", new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				return d != null && d.isShowing();
			}
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected String dialogMessage(AlertDialog dialog) {
		return String.valueOf(shadowOf(dialog).getMessage());
	}

	protected String latestToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected void click(Activity screen, int id) {
		View v = screen.findViewById(id);
		assertNotNull("no view " + id, v);
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected void type(Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	protected String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Logs in through the app's login screen as a user would. */
	protected void login(final String phone, String password) {
		LoginActivity login = launch(LoginActivity.class);
		type(login, R.id.et_login_name, phone);
		type(login, R.id.et_password, password);
		click(login, R.id.bt_login);
		waitFor("login of " + phone, new Callable<Boolean>() {
			public Boolean call() {
				return app().loginState == 1;
			}
		});
	}

	/** Starts the app from the launcher as a first-time user would, through the guide to Home. */
	protected com.bratanor.liveshare.activity.Home openHome() {
		final com.bratanor.liveshare.activity.Welcome welcome = launch(com.bratanor.liveshare.activity.Welcome.class);
		waitFor("the guide", new Callable<Boolean>() {
			public Boolean call() {
				return welcome.isFinishing();
			}
		});
		com.bratanor.liveshare.activity.HelpActivity help = follow(com.bratanor.liveshare.activity.HelpActivity.class);
		android.support.v4.view.ViewPager pages = (android.support.v4.view.ViewPager) help.findViewById(R.id.help_viewPager);
		pages.setCurrentItem(pages.getAdapter().getCount() - 1, false);
		shadowOf(Looper.getMainLooper()).idle();
		visible(pages, R.id.help_ok).performClick();
		Desktop desktop = follow(Desktop.class);
		return (com.bratanor.liveshare.activity.Home) desktop.getLocalActivityManager().getActivity("home");
	}

	/** The shown view with this id (pages and list rows repeat ids). */
	protected View visible(View root, int id) {
		if (root.getId() == id && root.isShown()) {
			return root;
		}
		if (root instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) root;
			for (int i = 0; i < g.getChildCount(); i++) {
				View v = visible(g.getChildAt(i), id);
				if (v != null) {
					return v;
				}
			}
		}
		return null;
	}

	/**
	 * Desktop embeds its tabs through LocalActivityManager, whose launch (with this flag on) asks a
	 * system package manager Robolectric lacks whether the tab is a sandboxed SDK's; it is not.
	 */
	@org.junit.Before
	public void noSdkSandboxActivities() {
		com.android.sdksandbox.flags.FakeFeatureFlagsImpl flags = new com.android.sdksandbox.flags.FakeFeatureFlagsImpl(
				new com.android.sdksandbox.flags.FeatureFlagsImpl());
		flags.setFlag(com.android.sdksandbox.flags.Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		org.robolectric.util.ReflectionHelpers.setStaticField(com.android.sdksandbox.flags.Flags.class, "FEATURE_FLAGS", flags);
	}

	/** The text of the app's last toast, also when it is BaseActivity's custom-view toast. */
	protected String shownMessage() {
		android.widget.Toast toast = ShadowToast.getLatestToast();
		if (toast == null)
			return null;
		View v = toast.getView() == null ? null : toast.getView().findViewById(R.id.toast_tv);
		return v instanceof TextView ? ((TextView) v).getText().toString() : ShadowToast.getTextOfLatestToast();
	}

	/** Asks the server replacement directly, as another client would; returns the reply's data. */
	protected com.google.gson.JsonElement api(String path, String... keyValues) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i + 1 < keyValues.length; i += 2)
			body.append(i == 0 ? "" : "&").append(keyValues[i]).append('=')
					.append(java.net.URLEncoder.encode(keyValues[i + 1], "UTF-8"));
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(server.baseUrl() + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		c.getOutputStream().write(body.toString().getBytes("UTF-8"));
		String reply = new String(c.getInputStream().readAllBytes(), "UTF-8");
		return com.google.gson.JsonParser.parseString(reply).getAsJsonObject().get("data");
	}
}
