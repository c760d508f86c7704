/*
 * Drives the login screen through the phone form, its input checks, its links to the
 * forgotten-password and register screens, and the Weibo, QQ and WeChat buttons. The results are
 * checked on the application object and on the test server. The phone and platform tests wait
 * until LoginActivity is finishing before they read the login fields, because the answer comes
 * back after the click returns.
 */
package com.bratanor.liveshare.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.pm.ActivityInfo;

import com.bratanor.liveshare.AppTestBase;
import com.bratanor.liveshare.activity.wxapi.WXEntryActivity;
import com.bratanor.liveshare.util.AppDefaultUtil;

import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;

public class LoginActivityTest extends AppTestBase {

	/** A logged-out user taps the avatar on My and logs in with phone and password. */
	@Test
	public void phoneLoginSavesTheUserAndCloses() {
		// createUser returns the id the server assigns, which is later compared both with
		// app().owlId and with the owner of the stored token.
		String owlId = server.createUser("13900000001", "secret1", "Ann");
		My my = launch(My.class);
		click(my, R.id.my_user_head_img);
		final LoginActivity login = follow(LoginActivity.class);
		type(login, R.id.et_login_name, "13900000001");
		type(login, R.id.et_password, "secret1");
		click(login, R.id.bt_login);
		// The login fields are read only once the screen starts finishing, which the test takes as
		// the sign that the answer was handled.
		waitFor("the login", new Callable<Boolean>() {
			public Boolean call() {
				return login.isFinishing();
			}
		});
		assertEquals(1, app().loginState);
		assertEquals(1, app().loginType);
		assertEquals(owlId, app().owlId);
		assertEquals("Ann", app().nickName);
		assertTrue(app().phoneBind);
		// The token kept by the app has to belong to the same user on the server.
		assertEquals(owlId, server.owlIdOf(app().token));
		// after a log out, the next visit shows the last login name
		AppDefaultUtil.getInstance(app(), app()).logout(null);
		// After the logout, a fresh login screen comes up prefilled with the phone number used
		// last.
		assertEquals("13900000001", text(launch(LoginActivity.class), R.id.et_login_name));
	}

	@Test
	public void emptyFieldsAndAWrongPasswordShowTheirMessage() {
		server.createUser("13900000002", "secret2", null);
		LoginActivity login = launch(LoginActivity.class);
		type(login, R.id.et_login_name, "");
		click(login, R.id.bt_login);
		// An empty name is caught first, so the name is filled in before the password message can
		// show.
		assertEquals(login.getString(R.string.login_name_alert), latestToast());
		type(login, R.id.et_login_name, "13900000002");
		click(login, R.id.bt_login);
		assertEquals(login.getString(R.string.login_password_alert), latestToast());
		type(login, R.id.et_password, "wrong99");
		click(login, R.id.bt_login);
		// A wrong password does reach the server, and its error text is shown in a dialog while
		// loginState stays 0.
		assertEquals("Wrong phone number or password", dialogMessage(waitForDialog()));
		assertEquals(0, app().loginState);
	}

	@Test
	public void forgotAndRegisterOpenTheirScreens() {
		LoginActivity login = launch(LoginActivity.class);
		click(login, R.id.tv_forget_password);
		follow(ForgetPasswordActivity.class);
		click(login, R.id.head_right_txt);
		follow(PhoneRegister.class);
		// After the header's right text opens registration, the login screen itself is finishing.
		assertTrue(login.isFinishing());
	}

	/** Weibo, QQ and WeChat each log in a user of their own, bound to that platform. */
	@Test
	public void weiboQqAndWechatLogIn() throws Exception {
		int[] buttons = { R.id.sina_microblog, R.id.tencent_qq, R.id.wechat };
		// types and status are indexed like buttons: Weibo gives loginType 3 and status "1,0,0,0",
		// QQ gives 2 and "0,0,1,0", WeChat gives 4 and "0,1,0,0".
		int[] types = { 3, 2, 4 };
		String[] status = { "1,0,0,0", "0,0,1,0", "0,1,0,0" };
		for (int i = 0; i < 3; i++) {
			final LoginActivity login = launch(LoginActivity.class);
			click(login, buttons[i]);
			waitFor("login " + i, new Callable<Boolean>() {
				public Boolean call() {
					return login.isFinishing();
				}
			});
			assertEquals(types[i], app().loginType);
			Map<String, String> account = server.account(server.owlIdOf(app().token));
			assertEquals(status[i], account.get("accountStatus"));
			// A platform login saves no login name. The logout closing each pass lets the next
			// platform start from a guest.
			assertEquals("", AppDefaultUtil.getInstance(app(), app()).getLoginName());
			AppDefaultUtil.getInstance(app(), app()).logout(null);
		}
		// WeChat answers through the app's registered callback screen
		ActivityInfo info = app().getPackageManager()
				.getActivityInfo(new ComponentName(app(), WXEntryActivity.class), 0);
		// The WeChat callback activity must be declared and exported for another app to start it.
		assertNotNull(info);
		assertTrue(info.exported);
	}
}
