/*
 * Tests My, the personal page. It covers the profile header and counts, the rows that open each
 * screen when logged in or send a guest to login, editing the profile text in place including the
 * empty case, and uploading a header background. Results are checked on the server through the API
 * as well as on screen, and pictures are compared byte for byte from the cropped file to what the
 * server serves and what the image loader cached.
 */
package com.bratanor.liveshare.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.bratanor.liveshare.AppTestBase;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class MyTest extends AppTestBase {

	/**
	 * Reads the userProfile field of the user's account record on the server.
	 */
	private String profileOnServer(String owlId) throws Exception {
		return api("account/home", "owlId", owlId).getAsJsonObject().get("userProfile").getAsString();
	}

	/** Edits the profile in place: the pen, the text, then a touch outside the field. */
	private void editProfile(My my, String text) {
		click(my, R.id.my_user_detail_profile_iv);
		View field = my.findViewById(R.id.my_user_detail_profile_et);
		assertEquals(View.VISIBLE, field.getVisibility());
		// Focus is set on both the view and the shadow activity, so My sees the field as its
		// current focus when the touch arrives.
		field.requestFocus();
		shadowOf(my).setCurrentFocus(field);
		type(my, R.id.my_user_detail_profile_et, text);
		long now = SystemClock.uptimeMillis();
		// A press at x 5, y 1500 falls outside the field, which ends the edit.
		my.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 1500, 0));
	}

	@Test
	public void showsProfileAndCountsAndOpensItsScreens() {
		String me = server.createUser("13900000001", "123456", "Alice");
		String bob = server.createUser("13900000002", "123456", "Bob");
		// A mutual follow gives both the fans count and the follows count a value of 1.
		server.follow(me, bob);
		server.follow(bob, me);
		openApp();
		login("13900000001", "123456");
		final My my = openMyPage();
		waitFor("the counts", new Callable<Boolean>() {
			public Boolean call() {
				return "1".equals(text(my, R.id.my_user_fans_count));
			}
		});
		assertEquals("Alice", text(my, R.id.head_title_txt));
		assertEquals("1", text(my, R.id.my_user_attent_count));
		assertEquals("0", text(my, R.id.my_user_detail_point));
		// rows and screens pair by index, and each click's started intent must target the paired
		// screen.
		int[] rows = { R.id.my_user_head_img, R.id.my_user_attent_ll, R.id.my_user_fans_ll, R.id.my_order_rl,
				R.id.my_setting_rl, R.id.my_feedback_rl, R.id.my_about_rl };
		Class<?>[] screens = { MyDataActivity.class, MyAttentActivity.class, MyFansActivity.class, MyTagActivity.class,
				MySettingsActivity.class, FeedbackActivity.class, AboutActivity.class };
		for (int i = 0; i < rows.length; i++) {
			click(my, rows[i]);
			assertEquals(screens[i].getName(), nextStarted().getComponent().getClassName());
		}
	}

	@Test
	public void loggedOutTheAvatarAndAccountRowsAskForLogin() {
		openApp();
		My my = openMyPage();
		assertEquals(my.getString(R.string.my_user_login), text(my, R.id.my_user_detail_profile_tv));
		// For a guest, the avatar, follows, order, settings and profile pen rows all lead to
		// login, while feedback opens directly.
		for (int row : new int[] { R.id.my_user_head_img, R.id.my_user_attent_ll, R.id.my_order_rl,
				R.id.my_setting_rl, R.id.my_user_detail_profile_iv }) {
			click(my, row);
			assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
		}
		click(my, R.id.my_feedback_rl);
		assertEquals(FeedbackActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void profileTextIsEditedInPlace() throws Exception {
		final String me = server.createUser("13900000003", "123456", "Carol");
		openApp();
		login("13900000003", "123456");
		final My my = openMyPage();
		editProfile(my, "Sunsets and street food");
		waitFor("the saved profile", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return "Sunsets and street food".equals(profileOnServer(me))
						&& my.findViewById(R.id.my_user_detail_profile_tv).getVisibility() == View.VISIBLE;
			}
		});
		assertEquals("Sunsets and street food", text(my, R.id.my_user_detail_profile_tv));
		assertEquals("Sunsets and street food", app().userProfile);
	}

	@Test
	public void anEmptyProfileAsksBeforeSendingTheDefault() throws Exception {
		final String me = server.createUser("13900000004", "123456", "Dan");
		openApp();
		login("13900000004", "123456");
		final My my = openMyPage();
		editProfile(my, "");
		AlertDialog ask = waitForDialog();
		assertEquals(my.getString(R.string.my_user_summary_null_tip), dialogMessage(ask));
		// Cancelling sends nothing, so the profile on the server stays empty.
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals("", profileOnServer(me));
		editProfile(my, "");
		// Confirming sends the default profile text, which then becomes both the app's and the
		// server's profile.
		waitForDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		final String byDefault = my.getString(R.string.my_user_userProfile);
		waitFor("the default profile", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return byDefault.equals(app().userProfile);
			}
		});
		assertEquals(byDefault, profileOnServer(me));
	}

	@Test
	public void headerBackgroundIsPickedCroppedUploadedAndShownFromTheServer() throws Exception {
		final String me = server.createUser("13900000005", "123456", "Eve");
		openApp();
		login("13900000005", "123456");
		final My my = openMyPage();
		click(my, R.id.my_user_bg_upload);
		File cropped = pickAndCrop(my);
		waitFor("the new background", new Callable<Boolean>() {
			public Boolean call() {
				// The header counts as loaded once its background is a BitmapDrawable.
				return my.findViewById(R.id.my_user_detail_rl).getBackground() instanceof BitmapDrawable;
			}
		});
		assertEquals(my.getString(R.string.my_data_upload_success), shownMessage());
		String path = api("account/home", "owlId", me).getAsJsonObject().get("backgroundUrl").getAsString();
		assertEquals(path, app().backgroundUrl);
		byte[] sent = Files.readAllBytes(cropped.toPath());
		assertArrayEquals(sent, served(path));
		// What the header shows was fetched from the server's picture address.
		File fetched = ImageLoader.getInstance().getDiscCache().get(my.getImageUrl(path));
		// getImageUrl puts the server's picture address in front of the stored path.
		assertTrue(my.getImageUrl(path).startsWith(server.picUrl()));
		assertArrayEquals(sent, Files.readAllBytes(fetched.toPath()));
	}

	@Test
	public void withoutACameraAppTheCameraChoiceSaysNoPicture() {
		server.createUser("13900000006", "123456", "Finn");
		openApp();
		login("13900000006", "123456");
		My my = openMyPage();
		// Starting an activity that nothing can resolve now fails, as it would with no camera app.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		click(my, R.id.my_user_bg_upload);
		// The camera choice in the picker dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.fromcamer).performClick();
		assertEquals(my.getString(R.string.upload_no_pic), shownMessage());
		// No intent is started, and the background address stays empty.
		assertNull(nextStarted());
		assertEquals("", app().backgroundUrl);
	}
}
