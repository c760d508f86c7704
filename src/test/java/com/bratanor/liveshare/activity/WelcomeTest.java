package com.bratanor.liveshare.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratanor.liveshare.AppTestBase;
import com.bratanor.liveshare.VideoApplication;
import com.bratanor.liveshare.util.AppDefaultUtil;
import com.bratanor.liveshare.util.PreferenceUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

public class WelcomeTest extends AppTestBase {

	@After
	public void plainServer() {
		server.setLatestVersion(1, "1.0", false);
		server.setAd(null, null);
	}

	private Welcome start() {
		final Welcome welcome = launch(Welcome.class);
		waitFor("the welcome screen to move on", new Callable<Boolean>() {
			public Boolean call() {
				return welcome.isFinishing();
			}
		});
		return welcome;
	}

	@Test
	public void firstStartFetchesAddressesShowsTheAdAndOpensTheGuide() throws Exception {
		server.setAd(Files.readAllBytes(new File("src/main/res/drawable/def_home.png").toPath()), "http://127.0.0.1/ad");
		Welcome welcome = start();
		follow(HelpActivity.class);
		assertEquals(server.baseUrl(), VideoApplication.restUrl);
		assertEquals(server.baseUrl() + "live/home_one", app().url_live_home_one);
		assertTrue(app().socketUrl.startsWith("ws://127.0.0.1:"));
		String token = AppDefaultUtil.getInstance(app(), app()).getToken();
		assertFalse(token.isEmpty());
		assertEquals("#viewers", VideoApplication.viewerStr);
		final ImageView ad = (ImageView) welcome.findViewById(R.id.welcome_ad_img);
		waitFor("the ad image", new Callable<Boolean>() {
			public Boolean call() {
				return ad.getDrawable() instanceof BitmapDrawable;
			}
		});
		// A tap on the ad opens its link in a browser; this phone has none but the stock one.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1/ad"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "org.example.browser";
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(link, browser);
		shadowOf(app()).checkActivities(true);
		ad.performClick();
		assertTrue(link.filterEquals(nextStarted()));
	}

	@Test
	public void withoutNetworkTheDialogSaysSoAndOkClosesTheApp() {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		Welcome welcome = launch(Welcome.class);
		AlertDialog dialog = waitForDialog();
		assertEquals(welcome.getString(R.string.network_invalide), dialogMessage(dialog));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(welcome.isFinishing());
		assertEquals(null, nextStarted());
	}

	@Test
	public void aFailingSysInitShowsItsErrorAndOkClosesTheApp() throws Exception {
		ServerSocket closed = new ServerSocket(0);
		String nobody = "http://127.0.0.1:" + closed.getLocalPort() + "/";
		closed.close();
		app().updateUrl(nobody, nobody, null);
		Welcome welcome = launch(Welcome.class);
		AlertDialog dialog = waitForDialog();
		assertEquals("Network error, please check your connection", dialogMessage(dialog));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(welcome.isFinishing());
		assertEquals(null, nextStarted());
		// A server that answers with an empty reply
		HttpServer blank = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		blank.createContext("/", ex -> { ex.sendResponseHeaders(200, -1); ex.close(); });
		blank.start();
		nobody = "http://127.0.0.1:" + blank.getAddress().getPort() + "/";
		app().updateUrl(nobody, nobody, null);
		launch(Welcome.class);
		assertEquals("The data received could not be read", dialogMessage(waitForDialog()));
		blank.stop(0);
	}

	@Test
	public void aForcedUpdateDownloadsWithItsNotificationAndOpensTheInstaller() throws Exception {
		server.setLatestVersion(2, "2.0", true);
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		// Created only, so that the main looper runs one message at a time from here.
		Robolectric.buildActivity(Welcome.class, new Intent(app(), Welcome.class)).create();
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		String progress = null;
		Intent installer = null;
		long end = System.currentTimeMillis() + 10000;
		// The notification shows the progress until the download is done, then goes.
		while (installer == null && System.currentTimeMillis() < end) {
			if (looper.isIdle()) {
				Thread.sleep(10);
			} else {
				looper.runOneTask();
			}
			for (Notification n : shadowOf(nm).getAllNotifications()) {
				View v = n.contentView.apply(app(), new FrameLayout(app()));
				progress = ((TextView) v.findViewById(R.id.n_text)).getText().toString();
			}
			for (Intent i = nextStarted(); i != null; i = nextStarted()) {
				if (Intent.ACTION_VIEW.equals(i.getAction())) {
					installer = i;
				}
			}
		}
		assertNotNull("the installer was not opened", installer);
		assertEquals("Downloaded 100% ", progress);
		assertEquals("application/vnd.android.package-archive", installer.getType());
		// in the app's own files, which no other app can replace before the install
		assertEquals(app().getFilesDir().getPath(), new File(installer.getData().getPath()).getParent());
		String apk = new String(Files.readAllBytes(new File(installer.getData().getPath()).toPath()), "ISO-8859-1");
		assertTrue(apk, apk.startsWith("PK\u0003\u0004liveshare 2.0 (2)"));
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
	}

	@Test
	public void anExpiredLoginIsLoggedOutAndSysInitIsFetchedAgain() {
		startWithAnExpiredLogin("13700000001", "Lin");
		// Only a new sys/init can bring this to the app now.
		server.setLatestVersion(3, "3.0", true);
		// The guide loads the saved login; its calls are answered with 10001.
		follow(HelpActivity.class);
		waitFor("the logout and the new sys/init", new Callable<Boolean>() {
			public Boolean call() {
				return app().loginState == 0 && app().version != null && app().version.verCode == 3;
			}
		});
		assertEquals("", app().owlId);
		String[] keys = app().getResources().getStringArray(R.array.share_perference_key);
		assertEquals(0, PreferenceUtil.getInstance(app(), keys[0]).getInt("loginState", -1));
	}

	@Test
	public void aSysInitWithNoDataAfterAnExpiredLoginKeepsTheAddresses() throws Exception {
		startWithAnExpiredLogin("13700000002", "Mo");
		// A sys/init that answers success with no data, as sys/device_shutdown answers.
		app().url_sys_init = server.baseUrl() + "sys/device_shutdown";
		follow(HelpActivity.class);
		waitFor("the new sys/init", new Callable<Boolean>() {
			public Boolean call() {
				return !server.deviceReports().isEmpty();
			}
		});
		waitForQueuedTasks();
		assertEquals(0, app().loginState);
		assertEquals(server.baseUrl(), VideoApplication.restUrl);
	}

	/** A user logs in, the server forgets the login's token, and the app is started again. */
	private void startWithAnExpiredLogin(String phone, String name) {
		server.createUser(phone, "123456", name);
		login(phone, "123456");
		waitFor("the login's fetches", new Callable<Boolean>() {
			public Boolean call() {
				return VideoApplication.mySubscribeIds != null && VideoApplication.myAttentionOwlIds != null
						&& VideoApplication.setting != null;
			}
		});
		server.expireToken(app().token);
		start();
	}
}
