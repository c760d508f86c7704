/*
 * Logs in a user who has one follow and one subscription, exits through My and its settings
 * screen, and checks that the old session and the cached follow and subscribe ids are gone. It
 * also checks that a new guest token replaces the old one and that My then sends both the settings
 * row and the avatar to login.
 */
package com.bratanor.liveshare.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bratanor.liveshare.AppTestBase;
import com.bratanor.liveshare.VideoApplication;
import com.bratanor.liveshare.util.StringUtil;

import java.util.concurrent.Callable;

import org.junit.Test;

public class LogoutTest extends AppTestBase {

	/** Log out in the settings: the session ends and My asks for a login again. */
	@Test
	public void logOutEndsTheSession() throws Exception {
		String me = server.createUser("13977770001", "secret1", null);
		String other = server.createUser("13977770002", "secret1", null);
		server.follow(me, other);
		// The subscription is made through the API with the user's own token before the app logs
		// in.
		api("live/subscribe", "token", server.loginToken(me), "videoId", server.createLive(other, "Rooftop", false));
		login("13977770001", "secret1");
		// The caches must be filled before the exit, or the later check that they are empty would
		// prove nothing.
		waitFor("the user's follows and subscriptions", new Callable<Boolean>() {
			public Boolean call() {
				return VideoApplication.myAttentionOwlIds != null && VideoApplication.myAttentionOwlIds.contains(other)
						&& VideoApplication.mySubscribeIds != null && !VideoApplication.mySubscribeIds.isEmpty();
			}
		});
		final String oldToken = app().token;
		My my = launch(My.class);
		click(my, R.id.my_setting_rl);
		MySettingsActivity settings = follow(MySettingsActivity.class);
		click(settings, R.id.btn_my_exit);
		assertTrue(settings.isFinishing());
		// A token that is not blank and differs from the old one marks the end of the exit.
		waitFor("the exit", new Callable<Boolean>() {
			public Boolean call() {
				return !oldToken.equals(app().token) && StringUtil.isNotBlank(app().token);
			}
		});
		assertEquals(0, app().loginState);
		// the guest sees none of them marked
		assertTrue(VideoApplication.myAttentionOwlIds.isEmpty() && VideoApplication.mySubscribeIds.isEmpty());
		assertNull(server.owlIdOf(oldToken));
		// The guest token that replaced the session belongs to no user on the server.
		assertNull(server.owlIdOf(app().token));
		click(my, R.id.my_setting_rl);
		follow(LoginActivity.class);
		click(my, R.id.my_user_head_img);
		follow(LoginActivity.class);
	}
}
