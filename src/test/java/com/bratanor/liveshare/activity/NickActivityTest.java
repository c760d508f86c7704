/*
 * Drives the nickname editor through the app's own screens against the test server, and checks the
 * saved values through the account/home API. The first test reaches NickActivity from Recommend
 * through My and MyDataActivity. It keeps My's controller so My can be stopped while the editor is
 * on top and brought back afterwards to show the new title. The second test launches the editor
 * directly and submits it empty.
 */
package com.bratanor.liveshare.activity;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.bratanor.liveshare.AppTestBase;
import com.google.gson.JsonObject;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class NickActivityTest extends AppTestBase {

	/**
	 * Reads the account of the app's current owlId, so it gives the logged-in user only after
	 * login has set that id.
	 */
	private JsonObject me() throws Exception {
		return api("account/home", "owlId", app().owlId).getAsJsonObject();
	}

	@Test
	public void newNicknameIsSavedAndSeenOnMyPage() throws Exception {
		server.createUser("13900000021", "123456", "Hank");
		openApp();
		login("13900000021", "123456");
		// A profile is set beforehand so the later check can show that saving the nickname leaves
		// the profile as it was.
		api("account/update_userInfo", "token", app().token, "userProfile", "Bass player");
		click(launch(RecommendActivity.class), R.id.user_head_img);
		// Built from the intent the avatar tap started, so the test holds the controller and can
		// drive My's lifecycle itself.
		ActivityController<My> my = Robolectric.buildActivity(My.class, nextStarted()).setup();
		click(my.get(), R.id.my_user_head_img);
		click(follow(MyDataActivity.class), R.id.my_data_nick_rl);
		// My is paused and stopped as if the editor covered it; the restart, start and resume
		// below are when its title must pick up the new nickname.
		my.pause().stop();
		final NickActivity nick = follow(NickActivity.class);
		type(nick, R.id.et_nick_name, "Hank the Bassist");
		click(nick, R.id.head_right_txt);
		waitFor("the nickname saved", new Callable<Boolean>() {
			public Boolean call() {
				return nick.isFinishing();
			}
		});
		assertEquals("Hank the Bassist", me().get("name").getAsString());
		assertEquals("Bass player", me().get("userProfile").getAsString());
		my.restart().start().resume();
		assertEquals("Hank the Bassist", text(my.get(), R.id.head_title_txt));
	}

	@Test
	public void anEmptyNicknameShowsItsMessage() throws Exception {
		server.createUser("13900000022", "123456", "Ivy");
		openApp();
		login("13900000022", "123456");
		NickActivity nick = launch(NickActivity.class);
		click(nick, R.id.head_right_txt);
		assertEquals(View.VISIBLE, nick.findViewById(R.id.tv_eidt_prompts).getVisibility());
		assertEquals(nick.getString(R.string.my_user_summary_edit_null), text(nick, R.id.tv_eidt_prompts));
		// The refused submit leaves the server-side name as the user was created with.
		assertEquals("Ivy", me().get("name").getAsString());
	}
}
