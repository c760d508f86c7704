package com.bratanor.liveshare.crop;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.bratanor.liveshare.activity.CropImageActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Starts the crop screen (CropImageActivity) for a picture:
 * {@code new Crop(source).output(uri).asSquare().withMaxSize(w, h).start(activity)}. The result
 * comes back to the activity's onActivityResult with request code REQUEST_CROP: RESULT_OK and the
 * cropped file in getOutput, RESULT_CANCELED when the user cancels, a 404 result and getError on
 * failure.
 */
public class Crop {

	/**
	 * onActivityResult must check this code; any other request using the same value would be read
	 * as a crop.
	 */
	public static final int REQUEST_CROP = 6709;

	/**
	 * Extra holding the Throwable of a failed crop.
	 */
	public static final String EXTRA_ERROR = "error";

	/**
	 * Extra of CropImageActivity that asks for a frame with equal sides.
	 */
	private static final String EXTRA_SQUARE = "is_square_rect";

	/**
	 * File a picture from a content provider is copied to, so the crop screen can read it by path.
	 */
	private static final String SOURCE_COPY = "crop_source";

	private Uri source;
	private Uri output;
	private boolean square;
	private int maxWidth;

	public Crop(Uri source) {
		this.source = source;
	}

	/**
	 * Where the caller would like the crop written; handed to the crop screen as
	 * MediaStore.EXTRA_OUTPUT. The crop screen writes its own file and returns that one, which
	 * getOutput reads.
	 */
	public Crop output(Uri output) {
		this.output = output;
		return this;
	}

	/**
	 * A crop frame with equal sides.
	 */
	public Crop asSquare() {
		square = true;
		return this;
	}

	/**
	 * Size of the saved crop: it is scaled to width pixels wide (the height follows the frame; a
	 * square crop is width by width).
	 */
	public Crop withMaxSize(int width, int height) {
		// height is not used: only the width goes to the crop screen.
		maxWidth = width;
		return this;
	}

	public void start(Activity activity) {
		Intent intent = new Intent(activity, CropImageActivity.class);
		intent.putExtra(CropImageActivity.extraImageUri, readableSource(activity));
		intent.putExtra(EXTRA_SQUARE, square);
		if (output != null) {
			intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
		}
		if (maxWidth > 0) {
			intent.putExtra(CropImageActivity.extraExpectedCropImageWidth, maxWidth);
		}
		activity.startActivityForResult(intent, REQUEST_CROP);
	}

	/**
	 * The file Uri of the cropped picture, from a RESULT_OK result.
	 */
	public static Uri getOutput(Intent result) {
		// result must not be null; an activity that is cancelled may deliver null data.
		return result.getParcelableExtra(CropImageActivity.extraImageUri);
	}

	/**
	 * What went wrong, from a 404 result.
	 */
	public static Throwable getError(Intent result) {
		// Null when the result holds no error extra.
		return (Throwable) result.getSerializableExtra(EXTRA_ERROR);
	}

	/**
	 * The crop screen reads its picture by file path, so a content Uri (a gallery pick) is copied
	 * to a file of the app first. If that fails, the Uri is passed on as it is.
	 */
	private Uri readableSource(Activity activity) {
		if (source == null || !ContentResolver.SCHEME_CONTENT.equals(source.getScheme())) {
			return source;
		}
		// Fixed name in the cache directory: each start overwrites the copy made by the one
		// before.
		File copy = new File(activity.getCacheDir(), SOURCE_COPY);
		InputStream in = null;
		OutputStream out = null;
		try {
			in = activity.getContentResolver().openInputStream(source);
			// openInputStream may return null, e.g. when the provider has crashed; the Uri is then
			// passed on as it is.
			if (in == null) {
				return source;
			}
			out = new FileOutputStream(copy);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			// The finally block closes out before the caller gets this Uri, so the copy is
			// complete when the crop screen opens it.
			return Uri.fromFile(copy);
		} catch (IOException e) {
			// A copy that failed midway is not used.
			return source;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
			}
		}
	}
}
