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

	/** A first start: the launcher screen until sys/init has handed out the addresses, then the guide. */
	protected void startApp() {
		final Activity welcome = launch(com.bratanor.liveshare.activity.Welcome.class);
		waitFor("the start", new Callable<Boolean>() {
			public Boolean call() {
				return welcome.isFinishing();
			}
		});
		follow(com.bratanor.liveshare.activity.HelpActivity.class);
	}

	/** A video as the server holds it now (state, paused, counts...), or null. */
	protected com.google.gson.JsonObject video(String videoId) {
		for (com.google.gson.JsonObject v : server.videos())
			if (v.get("videoId").getAsString().equals(videoId))
				return v;
		return null;
	}

	/** The text of the latest BaseActivity.showMessage toast (a toast with the app's own view). */
	protected String shownMessage() {
		android.widget.Toast toast = ShadowToast.getLatestToast();
		return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.toast_tv)).getText().toString();
	}
}
