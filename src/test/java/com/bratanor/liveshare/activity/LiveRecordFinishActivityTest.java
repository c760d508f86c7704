/*
 * Opens the summary a host sees after a live, started with the live id and a viewer count of "0"
 * as extras, while a second member sits in that live's room. The test checks the host's nick,
 * points, viewer count and label. It then checks that the server's last video has reached state 3
 * and that the home button closes the screen.
 */
package com.bratanor.liveshare.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.bratanor.liveshare.AppTestBase;
import com.bratanor.liveshare.VideoApplication;
import com.google.gson.JsonObject;

import java.util.concurrent.Callable;

import org.junit.Test;

/** Nothing in the app opens this summary; it is started here as its extras say. */
public class LiveRecordFinishActivityTest extends AppTestBase {

	@Test
	public void theSummaryEndsTheLiveAndShowsViewersAndPoints() throws Exception {
		openApp();
		String owner = server.createUser("13900000071", "123456", "Ann");
		login("13900000071", "123456");
		String videoId = server.createLive(owner, "Short one", true);
		LiveRecordActivityTest.Viewer guest = new LiveRecordActivityTest.Viewer("someone", videoId);
		guest.hear("LIST");

		// The summary is launched straight from an Intent, so it is not reached by navigating
		// through the app.
		final LiveRecordFinishActivity summary = launch(new Intent(app(), LiveRecordFinishActivity.class)
				.putExtra("live_id_key", videoId).putExtra("live_viewer_count_key", "0"), LiveRecordFinishActivity.class);
		assertEquals("Ann", text(summary, R.id.live_record_finish_nick));
		waitFor("the points", new Callable<Boolean>() {
			public Boolean call() {
				// Points are polled rather than asserted once, because the text appears only after
				// the screen fills in the "#" slot of pointStr.
				return VideoApplication.pointStr.replace("#", "10").equals(text(summary, R.id.live_record_finish_points));
			}
		});
		// The test expects 1 here although the extra carried "0", so the shown count is not simply
		// that extra.
		assertEquals("1", text(summary, R.id.live_record_finish_viewers));
		assertEquals(VideoApplication.viewerStr.replace("#", ""), text(summary, R.id.live_record_finish_label));
		// Waits until the guest's room connection receives END, which happens once the screen has
		// ended the live.
		guest.hear("END");
		JsonObject video = server.videos().get(server.videos().size() - 1);
		assertEquals(3, video.get("state").getAsInt());

		click(summary, R.id.live_record_finish_home);
		assertTrue(summary.isFinishing());
	}
}
