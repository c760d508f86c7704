package com.bratanor.liveshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;
import com.bratanor.liveshare.activity.Desktop;
import com.bratanor.liveshare.activity.HelpActivity;
import com.bratanor.liveshare.activity.LoginActivity;
import com.bratanor.liveshare.activity.R;
import com.bratanor.liveshare.activity.Welcome;
import com.bratanor.liveshare.customeView.CommentPopup;
import com.bratanor.liveshare.customeView.UserHomePagePopup;
import com.bratanor.liveshare.service.UpdateService;
import com.bratanor.liveshare.util.AppDefaultUtil;
import com.bratanor.liveshare.util.NetLocation;
import com.bratanor.liveshare.util.ShareUtil;
import com.bratanor.liveshare.util.SummaryCache;

import java.util.concurrent.Callable;

import liveserver.LiveServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the app under Robolectric against the server replacement, which each test class starts on
 * a free port; the app's first address setting points at it before the app is created.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static LiveServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system pick a free port, so test classes do not clash; baseUrl reports
		// the port it chose.
		server = new LiveServer(0);
		server.setLogging(false);
		server.start();
		// Set here, in BeforeClass, so it is in place before Robolectric creates the application
		// for any test of the class.
		System.setProperty("liveshare.server", server.baseUrl());
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** The app keeps singletons for the life of its process; each test is a new process. */
	@After
	public void forgetProcess() throws Exception {
		// Only static, non-final reference fields are nulled: final ones cannot be set this way
		// and primitives keep their values, so those are reset by hand below and in asOnAPhone.
		for (Class<?> c : new Class<?>[] { AppDefaultUtil.class, CommentPopup.class, UserHomePagePopup.class, SummaryCache.class,
				NetLocation.class, ShareUtil.class, Desktop.class }) {
			for (java.lang.reflect.Field f : c.getDeclaredFields()) {
				int m = f.getModifiers();
				if (java.lang.reflect.Modifier.isStatic(m) && !java.lang.reflect.Modifier.isFinal(m)
						&& !f.getType().isPrimitive()) {
					f.setAccessible(true);
					// A static field takes a null receiver.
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
		// setup() takes the screen through create, start and resume, so it is showing when
		// returned.
		return controller.setup().get();
	}

	/** Follows the screen the app started last, as Android would, and checks which it is. */
	protected <T extends Activity> T follow(Class<T> screen) {
		// getNextStartedActivity takes the intent off the queue, so each started screen can be
		// followed only once.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("no screen was started; expected " + screen.getSimpleName(), next);
		// Comparing class names makes a wrong screen fail here rather than in the launch.
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return launch(next, screen);
	}

	protected Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Lets the main looper and the app's background work run until the condition holds. */
	protected void waitFor(String what, Callable<Boolean> condition) {
		// The bound is ten seconds of real time. Each round runs the main looper and then sleeps
		// 20 ms so background threads can post their results.
		long end = System.currentTimeMillis() + 10000;
		try {
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				if (Boolean.TRUE.equals(condition.call()))
					return;
				Thread.sleep(20);
			}
		} catch (Exception e) {
			// An exception from the condition fails the test at once, with what as its message.
			throw new AssertionError(what, e);
		}
		fail("timed out waiting for " + what);
	}

	/** Waits, with a bound, for what the screen shows once its own clock has run on. */
	protected void waitOnClock(String what, final Callable<Boolean> shown) {
		waitFor(what, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Each round also moves the fake clock 100 ms, so delayed posts come due without
				// real waiting.
				shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
				return shown.call();
			}
		});
	}

	/** Until the list shows n rows of its own, its header and footer rows left out. */
	protected void waitForRows(final android.widget.ListView list, final int n) {
		waitFor(n + " rows", new Callable<Boolean>() {
			public Boolean call() {
				// The adapter counts header and footer rows as well; with 1 header, 5 rows and 1
				// footer it reports 7, and 5 is compared with n.
				return list.getAdapter() != null && list.getAdapter().getCount() - list.getHeaderViewsCount()
						- list.getFooterViewsCount() == n;
			}
		});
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
		// String.valueOf turns a missing message into "null" instead of throwing.
		return String.valueOf(shadowOf(dialog).getMessage());
	}

	protected String latestToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected void click(Activity screen, int id) {
		View v = screen.findViewById(id);
		assertNotNull("no view " + id, v);
		v.performClick();
		// Idles so that whatever the click posted has run before the next step.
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

	/**
	 * Types as a user does, into a field that takes the focus (screens hide its keyboard on
	 * submit); Robolectric's getCurrentFocus reports only what the test sets.
	 */
	protected void typeInFocus(Activity screen, int id, String text) {
		View field = screen.findViewById(id);
		field.requestFocus();
		shadowOf(screen).setCurrentFocus(field);
		type(screen, id, text);
	}

	/** Opens Desktop on its own (asOnAPhone lets it embed its tabs). */
	protected Desktop launchDesktop() {
		return launch(Desktop.class);
	}

	/** Taps a Desktop tab button and returns the screen the tab embeds. */
	protected Activity tab(Desktop desktop, int button) {
		click(desktop, button);
		return desktop.getLocalActivityManager().getCurrentActivity();
	}

	/** The popup window shown last (UserHomePagePopup, ...). */
	protected android.widget.PopupWindow latestPopup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** The owlIds the server lists at url (a paged user list) for owlId, asked as the app asks. */
	protected java.util.List<String> listed(String url, String owlId) throws Exception {
		java.util.Map<String, Object> map = new java.util.HashMap<String, Object>();
		map.put("owlId", owlId);
		// One page of up to 100 entries; a longer list would be cut at 100.
		map.put("pageSize", "100");
		map.put("pageNum", "1");
		java.util.List<String> ids = new java.util.ArrayList<String>();
		for (com.google.gson.JsonElement u : ask(url, map).getAsJsonObject().getAsJsonArray("list")) {
			ids.add(u.getAsJsonObject().get("owlId").getAsString());
		}
		return ids;
	}

	/** account/myFollowList of the signed-in user. */
	protected java.util.List<String> myFollowList() throws Exception {
		java.util.List<String> ids = new java.util.ArrayList<String>();
		for (com.google.gson.JsonElement id : ask(app().url_account_myFollowList, new java.util.HashMap<String, Object>())
				.getAsJsonArray()) {
			ids.add(id.getAsString());
		}
		return ids;
	}

	/** The data of a server reply, asked with the app's own request code and token. */
	protected com.google.gson.JsonElement ask(String url, java.util.Map<String, Object> params) throws Exception {
		// The token is put into the caller's map, so that map is changed.
		params.put("token", app().token);
		// The request goes through app().downloadInstance, so a replacement such as
		// failSecondPageOnce's applies here too.
		String json = (String) app().downloadInstance.download(url, params,
				com.bratanor.liveshare.httprequest.HttpRequestType.Post, null);
		return com.google.gson.JsonParser.parseString(json).getAsJsonObject().get("data");
	}

	/** The text of the app's last toast, also when it is BaseActivity's custom-view toast. */
	protected String shownMessage() {
		android.widget.Toast toast = ShadowToast.getLatestToast();
		if (toast == null)
			return null;
		// BaseActivity's toast shows its text in a custom view's toast_tv. A plain toast has no
		// such view, so ShadowToast's text is used.
		View v = toast.getView() == null ? null : toast.getView().findViewById(R.id.toast_tv);
		return v instanceof TextView ? ((TextView) v).getText().toString() : ShadowToast.getTextOfLatestToast();
	}

	/** Asks the server replacement directly, as another client would; returns the reply's data. */
	protected com.google.gson.JsonElement api(String path, String... keyValues) throws Exception {
		StringBuilder body = new StringBuilder();
		// Keys and values come in pairs, and a trailing key without a value is dropped. Only
		// values are URL-encoded.
		for (int i = 0; i + 1 < keyValues.length; i += 2)
			body.append(i == 0 ? "" : "&").append(keyValues[i]).append('=')
					.append(java.net.URLEncoder.encode(keyValues[i + 1], "UTF-8"));
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(server.baseUrl() + path).openConnection();
		// With output enabled, HttpURLConnection sends a POST.
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		c.getOutputStream().write(body.toString().getBytes("UTF-8"));
		// Reading the reply sends the request; an error status throws an IOException here.
		String reply = new String(c.getInputStream().readAllBytes(), "UTF-8");
		return com.google.gson.JsonParser.parseString(reply).getAsJsonObject().get("data");
	}

	/**
	 * On a screen showing TakePicDialogUtil's choice, picks a picture from the gallery and crops
	 * it on CropImageActivity. The host has no gallery app, so the pick's result (a picture file
	 * under the app's files) is handed back as the gallery would. Returns the crop's file.
	 */
	protected java.io.File pickAndCrop(Activity screen) throws Exception {
		org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.fromfile).performClick();
		Intent pick = nextStarted();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		java.io.File photo = new java.io.File(screen.getFilesDir(), "photo.png");
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(800, 600, java.awt.image.BufferedImage.TYPE_INT_RGB);
		img.getGraphics().fillRect(100, 100, 400, 300);
		javax.imageio.ImageIO.write(img, "png", photo);
		// pick is the intent the screen started, which receiveResult uses to find the request
		// code.
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(photo)));
		com.bratanor.liveshare.activity.CropImageActivity crop = follow(com.bratanor.liveshare.activity.CropImageActivity.class);
		// Window focus is handed in by hand, as a device would give it once the screen shows.
		crop.onWindowFocusChanged(true);
		click(crop, R.id.crop_commit);
		Intent cropped = shadowOf(crop).getResultIntent();
		// crop.getIntent() is the very intent the screen started, since follow launches with it,
		// so the result reaches the right request.
		shadowOf(screen).receiveResult(crop.getIntent(), shadowOf(crop).getResultCode(), cropped);
		return new java.io.File(com.bratanor.liveshare.crop.Crop.getOutput(cropped).getPath());
	}

	/** The bytes the server replacement serves for a picture path it handed out. */
	protected byte[] served(String picPath) throws Exception {
		return new java.net.URL(server.picUrl() + picPath).openStream().readAllBytes();
	}

	/** Starts the app from its launcher as on a first start: Welcome fetches sys/init, then the guide. */
	protected HelpActivity openApp() {
		final Activity welcome = launch(Welcome.class);
		waitFor("the guide", new Callable<Boolean>() {
			public Boolean call() {
				// Welcome finishes once sys/init has answered and it has started the guide.
				return welcome.isFinishing();
			}
		});
		return follow(HelpActivity.class);
	}

	/** The personal page as the user reaches it: the avatar in the Recommend tab's header. */
	protected com.bratanor.liveshare.activity.My openMyPage() {
		Activity recommend = launch(com.bratanor.liveshare.activity.RecommendActivity.class);
		click(recommend, R.id.user_head_img);
		return follow(com.bratanor.liveshare.activity.My.class);
	}

	/**
	 * Each test as a fresh install on a phone: the screen is in touch mode, no update was asked about
	 * yet and Desktop starts on Home. Desktop embeds its tabs through LocalActivityManager, whose launch (with this flag
	 * on) asks a system package manager Robolectric lacks whether a tab is a sandboxed SDK's; none is.
	 */
	@Before
	public void asOnAPhone() {
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		// UpdateService.flag and currFocusId are primitives, which forgetProcess leaves as they
		// are, so both are reset here.
		UpdateService.flag = false;
		ReflectionHelpers.setStaticField(Desktop.class, "currFocusId", 0);
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(new FeatureFlagsImpl());
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		// Replaces the flags object that Flags reads statically, so every later check sees the
		// sandbox flag off.
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
	}

	/** The last page of the first-start guide, swiped to; its OK button shows. */
	protected View guideOk(HelpActivity help) {
		ViewPager pager = (ViewPager) help.findViewById(R.id.help_viewPager);
		// The last page is count - 1: with 4 pages, item 3.
		pager.setCurrentItem(pager.getAdapter().getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		// The pager's children can include neighbouring pages in any order, so the visible OK is
		// searched for rather than taken by index.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View ok = pager.getChildAt(i).findViewById(R.id.help_ok);
			if (ok.getVisibility() == View.VISIBLE) {
				return ok;
			}
		}
		throw new AssertionError("no OK on the guide's last page");
	}

	/** Opens the app from Welcome (after sys/init) through the first-start guide to Desktop. */
	protected Desktop startToDesktop() {
		guideOk(openApp()).performClick();
		return follow(Desktop.class);
	}

	/** Until the app's AsyncTasks queued so far are done (a task queued after them is) and posted. */
	protected void waitForQueuedTasks() throws Exception {
		// AsyncTask runs tasks one at a time by default, so this empty task ends only after those
		// queued before it. get() blocks until then, and the idle runs their onPostExecute.
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... none) {
				return null;
			}
		}.execute().get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A video as the server holds it now (state, paused, counts...), or null. */
	protected com.google.gson.JsonObject video(String videoId) {
		for (com.google.gson.JsonObject v : server.videos())
			if (v.get("videoId").getAsString().equals(videoId))
				return v;
		return null;
	}

	/** Starts the app from the launcher as a first-time user would, through the guide to Home. */
	protected com.bratanor.liveshare.activity.Home openHome() {
		// "home" is the id under which Desktop embeds the Home tab.
		return (com.bratanor.liveshare.activity.Home) startToDesktop().getLocalActivityManager().getActivity("home");
	}

	/** From here the app's request for page 2 of path fails once, as on a lost network; returns what it shows. */
	protected String failSecondPageOnce(final String path) {
		app().downloadInstance = new com.bratanor.liveshare.httprequest.DownloadStrategy(app(), app()) {
			// Kept per instance, so only the first matching request fails; a retry of page 2 goes
			// through.
			boolean failed;

			@Override
			public Object download(String url, java.util.Map<String, Object> params,
					com.bratanor.liveshare.httprequest.HttpRequestType type, Object resultType) throws java.io.IOException,
					com.bratanor.liveshare.error.ErrorCodeException, org.json.JSONException {
				// pageNum must be the string "2"; a number in the map would not match.
				if (url.endsWith(path) && "2".equals(params.get("pageNum")) && !failed) {
					failed = true;
					throw new java.io.IOException();
				}
				return super.download(url, params, type, resultType);
			}
		};
		// Any IOException maps to the same text, so a test can compare what the screen shows with
		// this.
		return app().errorCodeInstance.getErrorString(new java.io.IOException());
	}
}
