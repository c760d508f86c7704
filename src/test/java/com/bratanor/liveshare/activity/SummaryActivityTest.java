/*
 * Tests the profile setup screen that follows a registration. open makes a new user with a
 * distinct phone on each call, logs in, launches SummaryActivity and keeps the owlId for
 * server-side checks. The tests cover saving nickname and profile, the prompt for empty fields,
 * and an avatar picked from the gallery, cropped in CropImageActivity and uploaded. Activity
 * results are handed back by hand through the shadow's receiveResult.
 */
package com.bratanor.liveshare.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import com.bratanor.liveshare.AppTestBase;
import com.bratanor.liveshare.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SummaryActivityTest extends AppTestBase {

	/**
	 * Static so the count runs across all tests in the class: the first open uses 13922220001, the
	 * second 13922220002.
	 */
	private static int users;
	/**
	 * The owlId of the user made by the latest open, read by the server-side assertions.
	 */
	private String owlId;

	private SummaryActivity open() {
		String phone = "1392222000" + (++users);
		owlId = server.createUser(phone, "secret1", null);
		login(phone, "secret1");
		return launch(SummaryActivity.class);
	}

	@Test
	public void nicknameAndProfileAreSaved() {
		final SummaryActivity summary = open();
		type(summary, R.id.et_nick_name, "Bea");
		type(summary, R.id.et_my_summary, "I film the sea");
		click(summary, R.id.bt_update_nick);
		waitFor("the update", new Callable<Boolean>() {
			public Boolean call() {
				return summary.isFinishing();
			}
		});
		assertEquals("Bea", app().nickName);
		assertEquals("I film the sea", app().userProfile);
		assertEquals("Bea", server.account(owlId).get("name"));
		assertEquals("I film the sea", server.account(owlId).get("userProfile"));
	}

	@Test
	public void emptyFieldsShowTheirPrompt() {
		SummaryActivity summary = open();
		click(summary, R.id.bt_update_nick);
		assertEquals(summary.getString(R.string.my_user_summary_edit_null), text(summary, R.id.tv_eidt_prompts));
		// The prompt leaves the screen open.
		assertTrue(!summary.isFinishing());
	}

	/**
	 * A picture picked from the gallery is cropped and uploaded as the user's avatar; a small square
	 * one fills the frame whole, and the crop screen still shows it after saving.
	 */
	@Test
	public void aPickedPictureIsCroppedAndUploaded() throws Exception {
		final SummaryActivity summary = open();
		click(summary, R.id.user_image);
		// The avatar tap shows a dialog; its fromfile choice starts the gallery pick.
		ShadowDialog.getLatestDialog().findViewById(R.id.fromfile).performClick();
		Intent pick = nextStarted();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

		// A real 100×100 blue PNG is written into the app's files, so the crop has a picture it
		// can decode.
		File picture = new File(app().getFilesDir(), "beach.png");
		Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		FileOutputStream out = new FileOutputStream(picture);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// The file's URI is returned as the pick's result, as a gallery would return it.
		shadowOf(summary).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

		// The pick result starts the crop screen, launched here from that very intent.
		Intent cropping = nextStarted();
		CropImageActivity crop = launch(cropping, CropImageActivity.class);
		crop.onWindowFocusChanged(true);
		click(crop, R.id.crop_commit);
		assertTrue(crop.isFinishing());
		ImageView preview = (ImageView) crop.findViewById(R.id.crop_preview);
		assertFalse(((BitmapDrawable) preview.getDrawable()).getBitmap().isRecycled());
		// The crop screen's own result code and intent are handed back to the summary, which then
		// uploads.
		shadowOf(summary).receiveResult(cropping, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
		waitFor("the upload", new Callable<Boolean>() {
			public Boolean call() {
				// figureUrl turning non-blank marks the end of the upload.
				return StringUtil.isNotBlank(app().figureUrl);
			}
		});
		assertEquals(app().figureUrl, server.account(owlId).get("figureUrl"));
		assertEquals(summary.getString(R.string.my_data_upload_success), shownMessage());
	}
}
