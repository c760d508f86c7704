/*
 * Covers the settings screen reached from My. Its notification switches are saved to the server
 * and restored after a simulated new process, the Weibo, QQ and WeChat rows bind and unbind, and
 * the platform used to log in cannot be unbound. The helpers read the saved settings and the
 * account status back through the API, so the checks compare against the server and not just the
 * screen.
 */
package com.bratanor.liveshare.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ToggleButton;

import com.bratanor.liveshare.AppTestBase;
import com.bratanor.liveshare.VideoApplication;

import java.util.concurrent.Callable;

import org.junit.Test;

public class MySettingsActivityTest extends AppTestBase {

	/**
	 * After one click on each, the first switch ends on and the other three end off.
	 */
	private static final int[] SWITCHES = { R.id.my_settings_fans_tb, R.id.my_settings_follow_live_tb,
			R.id.my_settings_follow_order_tb, R.id.my_settings_subscribe_live_tb };

	private MySettingsActivity openSettings() {
		// The settings screen is opened only after VideoApplication.setting has loaded.
		waitFor("the settings", new Callable<Boolean>() {
			public Boolean call() {
				return VideoApplication.setting != null;
			}
		});
		click(openMyPage(), R.id.my_setting_rl);
		return follow(MySettingsActivity.class);
	}

	private String onServer() throws Exception {
		return api("account/setting_get", "token", app().token).toString();
	}

	private String accountStatus() throws Exception {
		return api("account/home", "token", app().token).getAsJsonObject().get("accountStatus").getAsString();
	}

	private boolean on(MySettingsActivity settings, int id) {
		return ((ToggleButton) settings.findViewById(id)).isChecked();
	}

	@Test
	public void switchesKeepTheirStateAcrossARestart() throws Exception {
		server.createUser("13900000061", "123456", "Nia");
		openApp();
		login("13900000061", "123456");
		MySettingsActivity settings = openSettings();
		// Location starts on. Its single click turns it off, and it is not among the values sent
		// to the server.
		assertTrue(on(settings, R.id.my_settings_location_tb));
		for (int id : SWITCHES)
			click(settings, id);
		click(settings, R.id.my_settings_location_tb);
		// After one click each, newFans is "1" and the other three are "0".
		final String expected = "{\"newFans\":\"1\",\"followedLive\":\"0\",\"followedSubscribeLive\":\"0\",\"subscribeLive\":\"0\"}";
		waitFor("the switches saved", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return expected.equals(onServer());
			}
		});
		// A new process: the session comes back from what the app saved, the settings from the server.
		forgetProcess();
		// isLocation is set to true before reopening, yet the switch must still come up off.
		app().isLocation = true;
		openApp();
		settings = openSettings();
		assertFalse(on(settings, R.id.my_settings_location_tb));
		assertTrue(on(settings, R.id.my_settings_fans_tb));
		for (int i = 1; i < SWITCHES.length; i++)
			assertFalse(on(settings, SWITCHES[i]));
	}

	@Test
	public void weiboQqAndWechatAreBoundAndUnbound() throws Exception {
		server.createUser("13900000062", "123456", "Oli");
		openApp();
		login("13900000062", "123456");
		final MySettingsActivity settings = openSettings();
		final int[] buttons = { R.id.my_settings_bind_weibo, R.id.my_settings_bind_qq, R.id.my_settings_bind_weixin };
		final int[] marks = { R.id.my_settings_bind_weibo_select, R.id.my_settings_bind_qq_select,
				R.id.my_settings_bind_weixin_select };
		// Two passes over the same buttons: in the first, each click binds and shows the
		// platform's mark; in the second, each click unbinds and hides it.
		for (final int visibility : new int[] { View.VISIBLE, View.GONE }) {
			for (int i = 0; i < buttons.length; i++) {
				final int mark = marks[i];
				click(settings, buttons[i]);
				waitFor("the platform's mark", new Callable<Boolean>() {
					public Boolean call() {
						return settings.findViewById(mark).getVisibility() == visibility;
					}
				});
			}
			boolean bound = visibility == View.VISIBLE;
			// With all three bound the status is "1,1,1,1"; with all unbound it is "0,0,0,1".
			assertEquals(bound ? "1,1,1,1" : "0,0,0,1", accountStatus());
			assertEquals(bound, app().weiboBind && app().qqBind && app().weixinBind);
		}
	}

	@Test
	public void thePlatformLoggedInWithOnlyShowsAMessage() throws Exception {
		openApp();
		// The user here logs in through Weibo alone, with no phone account.
		click(launch(LoginActivity.class), R.id.sina_microblog);
		waitFor("the Weibo login", new Callable<Boolean>() {
			public Boolean call() {
				return app().loginState == 1;
			}
		});
		MySettingsActivity settings = openSettings();
		assertEquals(View.VISIBLE, settings.findViewById(R.id.my_settings_bind_weibo_select).getVisibility());
		click(settings, R.id.my_settings_bind_weibo);
		// Unbinding that platform is refused with a message, and the status on the server is
		// unchanged.
		assertEquals(settings.getString(R.string.my_settings_unbind_weibo), shownMessage());
		assertEquals("1,0,0,0", accountStatus());
	}
}
