package com.bratanor.liveshare.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bratanor.liveshare.AppTestBase;
import com.bratanor.liveshare.VideoApplication;
import com.bratanor.liveshare.util.AppDefaultUtil;

import java.util.concurrent.Callable;

import org.junit.Test;

public class WelcomeTest extends AppTestBase {

	@Test
	public void firstStartFetchesAddressesAndOpensTheGuide() {
		final Welcome welcome = launch(Welcome.class);
		waitFor("the guide", new Callable<Boolean>() {
			public Boolean call() {
				return welcome.isFinishing();
			}
		});
		follow(HelpActivity.class);
		assertEquals(server.baseUrl(), VideoApplication.restUrl);
		assertEquals(server.baseUrl() + "live/home_one", app().url_live_home_one);
		assertTrue(app().socketUrl.startsWith("ws://127.0.0.1:"));
		String token = AppDefaultUtil.getInstance(app(), app()).getToken();
		assertFalse(token.isEmpty());
	}
}
