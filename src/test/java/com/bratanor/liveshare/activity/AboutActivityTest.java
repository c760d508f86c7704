/*
 * Tests the About screen against the server replacement, reaching it as a user does through the
 * guide, the personal page and its About row. With a newer server version, the screen shows both
 * versions, an offer dialog appears, and accepting it ends in a package installer intent. With no
 * newer version, or with a server that sends an empty reply, the new-version text stays empty and
 * no dialog appears. A last test follows the WeChat page, which copies the account to the
 * clipboard, and the agreement page, which loads its web address.
 */
package com.bratanor.liveshare.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.bratanor.liveshare.AppTestBase;
import com.bratanor.liveshare.service.UpdateService;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class AboutActivityTest extends AppTestBase {

	/** UpdateService remembers an offer for the life of the process; each test is a new one. */
	@Before
	@After
	public void noUpdateOfferedYet() {
		// Running before and after each test keeps an earlier offer from silencing the next test,
		// and leaves the server offering version 1 ("1.0"), the same as the installed "Version
		// 1.0", so nothing is offered by default.
		UpdateService.flag = false;
		server.setLatestVersion(1, "1.0", false);
	}

	private AboutActivity openAbout() {
		openApp();
		click(openMyPage(), R.id.my_about_rl);
		return follow(AboutActivity.class);
	}

	@Test
	public void aNewerVersionIsShownOfferedAndDownloaded() {
		server.setLatestVersion(2, "2.0", false);
		final AboutActivity about = openAbout();
		// The offer appears only after the check answers, so the test waits for it before reading
		// the screen's version texts.
		AlertDialog offer = waitForDialog();
		assertEquals("New version: 2.0", text(about, R.id.my_about_version_new));
		assertEquals("Version 1.0", text(about, R.id.my_about_version_now));
		assertEquals("New version: 2.0\nWhat is new: Version 2.0", dialogMessage(offer));
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A one-slot array lets the anonymous Callable hand the started intent back, since it can
		// only capture effectively final locals.
		final Intent[] installer = new Intent[1];
		waitFor("the installer", new Callable<Boolean>() {
			public Boolean call() {
				installer[0] = nextStarted();
				return installer[0] != null;
			}
		});
		assertEquals(Intent.ACTION_VIEW, installer[0].getAction());
		assertEquals("application/vnd.android.package-archive", installer[0].getType());
	}

	@Test
	public void withNoNewerVersionNothingIsOffered() throws Exception {
		final AboutActivity about = openAbout();
		// The check counts as done once its progress bar is no longer visible; the same condition
		// is reused for the second check.
		Callable<Boolean> checked = new Callable<Boolean>() {
			public Boolean call() {
				return about.findViewById(R.id.my_about_version_pb).getVisibility() != android.view.View.VISIBLE;
			}
		};
		waitFor("the version check", checked);
		assertEquals("", text(about, R.id.my_about_version_new));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// Asked again of a server that answers with an empty reply
		HttpServer blank = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A length of -1 tells HttpServer to send no body, so the app's check receives a 200 reply
		// that is empty.
		blank.createContext("/", ex -> { ex.sendResponseHeaders(200, -1); ex.close(); });
		blank.start();
		String empty = "http://127.0.0.1:" + blank.getAddress().getPort() + "/";
		app().updateUrl(empty, empty, null);
		// Tapping the current version starts another check, this time against the blank server.
		click(about, R.id.my_about_version_now);
		waitFor("the second check", checked);
		assertEquals("", text(about, R.id.my_about_version_new));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// A delay of 0 stops the server at once; it is local to this test, unlike the shared
		// server replacement.
		blank.stop(0);
	}

	@Test
	public void weChatAccountIsCopiedAndTheAgreementOpens() {
		AboutActivity about = openAbout();
		click(about, R.id.my_about_weixin_rl);
		AboutWeiChat weChat = follow(AboutWeiChat.class);
		click(weChat, R.id.iv_dimensional_code);
		ClipboardManager clipboard = (ClipboardManager) weChat.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(weChat.getString(R.string.weixin_number), clipboard.getText().toString());
		assertEquals(weChat.getString(R.string.copy_success), shownMessage());

		// The About screen is still alive under Robolectric after following WeChat, so its
		// agreement row can be tapped directly.
		click(about, R.id.my_about_pact_rl);
		UserProtocolActivity agreement = follow(UserProtocolActivity.class);
		assertEquals(agreement.getString(R.string.user_protocol), text(agreement, R.id.head_title_txt));
		String page = shadowOf((WebView) agreement.findViewById(R.id.userprotocol)).getLastLoadedUrl();
		assertEquals("http://www.liveapp.example/app/agreement.html", page);
	}
}
