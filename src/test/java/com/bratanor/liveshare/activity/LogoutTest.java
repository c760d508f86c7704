package com.bratanor.liveshare.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bratanor.liveshare.AppTestBase;
import com.bratanor.liveshare.util.StringUtil;

import java.util.concurrent.Callable;

import org.junit.Test;

public class LogoutTest extends AppTestBase {

	/** Log out in the settings: the session ends and My asks for a login again. */
	@Test
	public void logOutEndsTheSession() {
		server.createUser("13977770001", "secret1", null);
		login("13977770001", "secret1");
		final String oldToken = app().token;
		My my = launch(My.class);
		click(my, R.id.my_setting_rl);
		MySettingsActivity settings = follow(MySettingsActivity.class);
		click(settings, R.id.btn_my_exit);
		assertTrue(settings.isFinishing());
		waitFor("the exit", new Callable<Boolean>() {
			public Boolean call() {
				return !oldToken.equals(app().token) && StringUtil.isNotBlank(app().token);
			}
		});
		assertEquals(0, app().loginState);
		assertNull(server.owlIdOf(oldToken));
		assertNull(server.owlIdOf(app().token));
		click(my, R.id.my_setting_rl);
		follow(LoginActivity.class);
		click(my, R.id.my_user_head_img);
		follow(LoginActivity.class);
	}
}
