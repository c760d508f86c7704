/*
 * Drives the feedback screen against the test server. A logged-in user's text is sent, and the
 * server's feedback list gains an entry holding that text and the user's id. Closing the thanks
 * dialog then finishes the screen. A second test shows that blank input, or the hint text itself,
 * is refused with an error prompt and nothing is sent.
 */
package com.bratanor.liveshare.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.bratanor.liveshare.AppTestBase;

import java.util.Map;

import org.junit.Test;

public class FeedbackActivityTest extends AppTestBase {

	@Test
	public void feedbackIsSentAndKeptByTheServer() {
		String me = server.createUser("13900000051", "123456", "Max");
		openApp();
		login("13900000051", "123456");
		click(openMyPage(), R.id.my_feedback_rl);
		FeedbackActivity feedback = follow(FeedbackActivity.class);
		type(feedback, R.id.feedback_content, "Please add a dark theme");
		click(feedback, R.id.head_right_txt);
		AlertDialog thanks = waitForDialog();
		assertEquals(feedback.getString(R.string.my_feedback_alert_ok), dialogMessage(thanks));
		// The newest entry is the last one in the server's feedback list, so this reads the one
		// just sent.
		Map<String, String> kept = server.feedback().get(server.feedback().size() - 1);
		assertEquals("Please add a dark theme", kept.get("content"));
		assertEquals(me, kept.get("owlId"));
		thanks.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work queued on the main looper, so the dialog's button handling is done before
		// finishing is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(feedback.isFinishing());
	}

	@Test
	public void emptyFeedbackShowsItsMessage() {
		openApp();
		FeedbackActivity feedback = launch(FeedbackActivity.class);
		int before = server.feedback().size();
		// Whitespace-only text and the field's own hint string are each tried on their own pass of
		// the loop, and both must give the empty-content prompt.
		for (String content : new String[] { "  ", feedback.getString(R.string.my_feedback_content) }) {
			type(feedback, R.id.feedback_content, content);
			click(feedback, R.id.head_right_txt);
			assertEquals(feedback.getString(R.string.my_feedback_content_null), text(feedback, R.id.tv_error_prompts));
		}
		// The server's feedback count is unchanged, so neither refused attempt reached it.
		assertEquals(before, server.feedback().size());
	}
}
