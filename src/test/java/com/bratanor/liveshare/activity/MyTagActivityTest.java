package com.bratanor.liveshare.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.bratanor.liveshare.AppTestBase;
import com.google.gson.JsonObject;

import org.junit.Test;

public class MyTagActivityTest extends AppTestBase {

	/**
	 * Creates a user named Jo with the given phone, logs in and follows the order row on My to the
	 * tag screen.
	 */
	private MyTagActivity openTag(String phone) {
		server.createUser(phone, "123456", "Jo");
		openApp();
		login(phone, "123456");
		click(openMyPage(), R.id.my_order_rl);
		return follow(MyTagActivity.class);
	}

	private JsonObject me() throws Exception {
		return api("account/home", "owlId", app().owlId).getAsJsonObject();
	}

	@Test
	public void tagIsSavedWithTheSchemeAddedToItsLink() throws Exception {
		final MyTagActivity tag = openTag("13900000031");
		type(tag, R.id.et_my_tag_name, "My band");
		type(tag, R.id.et_my_tag_url, " band.example.org/jo ");
		click(tag, R.id.head_right_txt);
		AlertDialog done = waitForDialog();
		assertEquals(tag.getString(R.string.my_user_tag_success), dialogMessage(done));
		assertEquals("My band", me().get("tagName").getAsString());
		assertEquals("http://band.example.org/jo", me().get("tagUrl").getAsString());
		done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The main looper is run until idle so that the finish triggered by the dialog button
		// takes effect.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(tag.isFinishing());
	}

	@Test
	public void theTagRulesShowTheirPromptAndSendNothing() throws Exception {
		MyTagActivity tag = openTag("13900000032");
		// Each case holds a name, a link and the resource name of the expected prompt: a blank
		// name, an empty link, and two links that are only a scheme.
		String[][] cases = { { " ", "x.org", "my_user_tag_name_null" }, { "Band", "", "my_user_tag_url_null" },
				{ "Band", "https://", "my_user_tag_url_error2" }, { "Band", "http://", "my_user_tag_url_error2" } };
		for (String[] c : cases) {
			type(tag, R.id.et_my_tag_name, c[0]);
			type(tag, R.id.et_my_tag_url, c[1]);
			click(tag, R.id.head_right_txt);
			// The prompt's resource name is turned into its id at run time.
			int prompt = tag.getResources().getIdentifier(c[2], "string", tag.getPackageName());
			assertEquals(tag.getString(prompt), text(tag, R.id.tv_eidt_prompts));
		}
		// After all the cases, the account still has no tagName.
		assertFalse(me().has("tagName"));
	}
}
