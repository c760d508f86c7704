/*
 * Tests the personal data screen opened from the avatar on My. A picked and cropped avatar is
 * uploaded, stored on the server and shown from the image cache, an upload the server refuses
 * shows the failure text, and the nickname and password rows open their screens. A separate test
 * starts CropImageActivity directly and checks the width of the saved image.
 */
package com.bratanor.liveshare.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

import com.bratanor.liveshare.AppTestBase;
import com.bratanor.liveshare.crop.Crop;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.Test;

public class MyDataActivityTest extends AppTestBase {

	/**
	 * Creates a user named Gina with the given phone, logs in through the app and follows the
	 * avatar tap on My to this screen.
	 */
	private MyDataActivity openMyData(String phone) {
		server.createUser(phone, "123456", "Gina");
		openApp();
		login(phone, "123456");
		click(openMyPage(), R.id.my_user_head_img);
		return follow(MyDataActivity.class);
	}

	@Test
	public void avatarIsUploadedAndShownAndTheRowsOpenNickAndPassword() throws Exception {
		final MyDataActivity data = openMyData("13900000011");
		assertEquals("Gina", text(data, R.id.my_data_nick_tv));
		assertEquals(app().owlId, text(data, R.id.my_data_owl_tv));
		click(data, R.id.my_data_head_rl);
		// pickAndCrop returns the cropped file, whose bytes are expected to match exactly what was
		// uploaded.
		File cropped = pickAndCrop(data);
		waitFor("the new avatar", new Callable<Boolean>() {
			public Boolean call() {
				return data.getString(R.string.my_data_upload_success).equals(shownMessage())
						&& ((ImageView) data.findViewById(R.id.my_data_head_img)).getDrawable() != null;
			}
		});
		// The figure path is read from the server's account record and must match the copy the app
		// keeps.
		String path = api("account/home", "owlId", app().owlId).getAsJsonObject().get("figureUrl").getAsString();
		assertEquals(path, app().figureUrl);
		byte[] sent = Files.readAllBytes(cropped.toPath());
		assertArrayEquals(sent, served(path));
		// The disc cache key is the picture host plus the path, so this file holds what the screen
		// downloaded.
		File shown = ImageLoader.getInstance().getDiscCache().get(server.picUrl() + path);
		assertArrayEquals(sent, Files.readAllBytes(shown.toPath()));

		click(data, R.id.my_data_nick_rl);
		assertNotNull(follow(NickActivity.class));
		click(data, R.id.my_data_pwd_rl);
		assertNotNull(follow(ResetPwdActivity.class));
	}

	@Test
	public void anUploadTheServerRefusesSaysItFailed() throws Exception {
		final MyDataActivity data = openMyData("13900000012");
		// The password is changed on another phone, which ends this session on the server.
		api("account/update_pwd", "token", app().token, "oldPasswd", "123456", "newPasswd", "654321");
		// With its token ended, the app's upload gets a refusal and figureUrl stays empty.
		click(data, R.id.my_data_head_rl);
		pickAndCrop(data);
		waitFor("the upload's answer", new Callable<Boolean>() {
			public Boolean call() {
				return data.getString(R.string.my_data_upload_fail).equals(shownMessage());
			}
		});
		assertEquals("", app().figureUrl);
	}

	/** A crop started for a width is saved that wide. */
	@Test
	public void aCropAskedForAWidthIsSavedThatWide() throws Exception {
		HelpActivity host = launch(HelpActivity.class);
		File photo = new File(host.getFilesDir(), "photo.png");
		// An 800 by 600 blank PNG in the app's files is the source image.
		ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "png", photo);
		CropImageActivity.startWithWidth(host, Uri.fromFile(photo), 7, 320);
		CropImageActivity crop = follow(CropImageActivity.class);
		// Window focus is given by hand before the crop is committed.
		crop.onWindowFocusChanged(true);
		click(crop, R.id.crop_commit);
		String saved = Crop.getOutput(shadowOf(crop).getResultIntent()).getPath();
		// The saved image is decoded from the path in the result intent, and it must be 320 pixels
		// wide.
		assertEquals(320, BitmapFactory.decodeFile(saved).getWidth());
	}
}
