/*
 * Tests the profile text editor by launching it directly. Each test creates and logs in its own
 * user. The first seeds a profile on the server and in app().userProfile, edits and saves it, and
 * checks the server, the unchanged name and the app's copy. The second submits the field empty and
 * finds the server's profile still empty.
 */
package com.bratanor.liveshare.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;

import com.bratanor.liveshare.AppTestBase;

import org.junit.Test;

/** Nothing in the app opens this editor, so the test starts it as its own screen. */
public class SummaryEditActivityTest extends AppTestBase {

	/**
	 * Reads the profile back through account/home for the app's current owlId.
	 */
	private String profileOnServer() throws Exception {
		return api("account/home", "owlId", app().owlId).getAsJsonObject().get("userProfile").getAsString();
	}

	@Test
	public void profileTextIsEditedAndSaved() throws Exception {
		server.createUser("13900000041", "123456", "Kim");
		openApp();
		login("13900000041", "123456");
		api("account/update_userInfo", "token", app().token, "userProfile", "Painter");
		// The direct API call leaves the app's copy as it was, so it is set by hand; the editor's
		// field then opens with it.
		app().userProfile = "Painter";
		SummaryEditActivity edit = launch(SummaryEditActivity.class);
		assertEquals("Painter", text(edit, R.id.et_my_summary));
		type(edit, R.id.et_my_summary, "Painter and potter");
		click(edit, R.id.head_right_txt);
		AlertDialog saved = waitForDialog();
		assertEquals(edit.getString(R.string.my_data_edit_success), dialogMessage(saved));
		assertEquals("Painter and potter", profileOnServer());
		assertEquals("Kim", api("account/home", "owlId", app().owlId).getAsJsonObject().get("name").getAsString());
		assertEquals("Painter and potter", app().userProfile);
		// The negative button closes the dialog; idling the main looper runs the work it posted,
		// after which the editor is finishing.
		saved.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(edit.isFinishing());
	}

	@Test
	public void anEmptyProfileShowsItsPrompt() throws Exception {
		server.createUser("13900000042", "123456", "Lee");
		openApp();
		login("13900000042", "123456");
		SummaryEditActivity edit = launch(SummaryEditActivity.class);
		click(edit, R.id.head_right_txt);
		assertEquals(View.VISIBLE, edit.findViewById(R.id.tv_eidt_prompts).getVisibility());
		assertEquals(edit.getString(R.string.my_user_summary_edit_null), text(edit, R.id.tv_eidt_prompts));
		// The refused submit sent nothing, so the new user's profile stays empty on the server.
		assertEquals("", profileOnServer());
	}
}
