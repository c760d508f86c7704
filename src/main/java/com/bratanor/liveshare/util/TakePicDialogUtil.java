package com.bratanor.liveshare.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.bratanor.liveshare.activity.R;

import java.io.File;

/**
 * Asks where a picture comes from. The activity gets the answer in onActivityResult: a photo
 * with REQUEST_CAMERA, written to photoUri; a gallery pick with REQUEST_GALLERY, its Uri in the
 * result's data.
 */
public class TakePicDialogUtil {

	/**
	 * The activity matches these numbers in onActivityResult. They must stay distinct from its
	 * other request codes.
	 */
	private static final int REQUEST_CAMERA = 30001;
	private static final int REQUEST_GALLERY = 9162;

	/**
	 * Folder, under external storage, of the photos taken and the crops.
	 */
	private static final String PICTURE_FOLDER = "img";

	/**
	 * The file the camera was last asked to write; null until a photo is asked for.
	 */
	public static Uri photoUri;

	private Activity activity;
	private Dialog dialog;

	public TakePicDialogUtil(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Shows the choice: gallery, camera or cancel.
	 */
	public void show() {
		// The dialog is built once and reused by later calls.
		if (dialog == null) {
			dialog = new Dialog(activity);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_fix_pic);
			Window window = dialog.getWindow();
			window.setGravity(Gravity.BOTTOM);
			window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			dialog.findViewById(R.id.fromfile).setOnClickListener(clickListener);
			dialog.findViewById(R.id.fromcamer).setOnClickListener(clickListener);
			dialog.findViewById(R.id.imgdestroy).setOnClickListener(clickListener);
		}
		dialog.show();
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Dismissed first, so the cancel button (imgdestroy) only closes it.
			dialog.dismiss();
			switch (v.getId()) {
			case R.id.fromcamer:
				takePhoto();
				break;
			case R.id.fromfile:
				pickPicture();
				break;
			default:
				break;
			}
		}
	};

	private void takePhoto() {
		// A time-based name each time, so an earlier photo is not overwritten. photoUri is set
		// even when starting the camera then fails.
		photoUri = getFileUri(null);
		if (photoUri == null) {
			// No folder to write the photo in: the camera is not started.
			BaseTools.showMessage(R.string.upload_no_pic, activity);
			return;
		}
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// With EXTRA_OUTPUT the camera writes to this file, and the result's data may be empty, so
		// the activity reads photoUri instead.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
		try {
			activity.startActivityForResult(intent, REQUEST_CAMERA);
		} catch (RuntimeException e) {
			// No camera app, or the system cannot hand the photo file to one (it asks the media
			// provider for that): no photo can be taken.
			BaseTools.showMessage(R.string.upload_no_pic, activity);
		}
	}

	private void pickPicture() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		try {
			activity.startActivityForResult(intent, REQUEST_GALLERY);
		} catch (ActivityNotFoundException e) {
			BaseTools.showMessage(R.string.upload_no_pic, activity);
		}
	}

	/**
	 * The Uri of a new picture file in the picture folder (the file itself is not made).
	 *
	 * @param name the file name; null for a new name from the current time
	 * @return null if the folder cannot be made
	 */
	public Uri getFileUri(String name) {
		File folder = new File(Environment.getExternalStorageDirectory(), PICTURE_FOLDER);
		// The exists() check comes first because mkdirs() returns false for a folder that already
		// exists.
		if (!folder.exists() && !folder.mkdirs()) {
			return null;
		}
		if (name == null) {
			// For example, "pic_" + the millisecond count + ".jpg". Two calls in the same
			// millisecond get the same name.
			name = "pic_" + System.currentTimeMillis() + ".jpg";
		}
		return Uri.fromFile(new File(folder, name));
	}
}
