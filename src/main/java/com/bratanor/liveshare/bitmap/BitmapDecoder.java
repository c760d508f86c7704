package com.bratanor.liveshare.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;

/**
 * Reads picture files for cropping.
 */
public class BitmapDecoder {

	/**
	 * Decodes the picture at path.
	 *
	 * @param quality share of the full size to decode, in percent: 100 is full size, 50 half the
	 *            width and height, and so on (the decoder halves in steps, so the size is never
	 *            below the share asked for)
	 * @param lowMemory true to decode with 16 bits a pixel (no alpha) instead of 32
	 * @return the picture, or null if the file cannot be read as one
	 */
	public static Bitmap decodeFile(String path, int quality, boolean lowMemory) {
		if (path == null) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		int sampleSize = 1;
		// Doubles sampleSize while the next halving still keeps at least the share asked for:
		// quality 30 gives 2 (50%), quality 25 gives 4 (25%). A quality of 0, below 0, or 100 and
		// above decodes full size.
		if (quality > 0 && quality < 100) {
			while (sampleSize * 2 * quality <= 100) {
				sampleSize *= 2;
			}
		}
		options.inSampleSize = sampleSize;
		// RGB_565 has no alpha, so transparent parts come out opaque.
		options.inPreferredConfig = lowMemory ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * Turns the picture the way the file's EXIF orientation says, so it shows upright.
	 *
	 * @return the turned picture (the given one is recycled), or the given one when it needs no
	 *         turn or the file has no readable EXIF data
	 */
	public static Bitmap processExifTransform(String path, Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int orientation;
		try {
			ExifInterface exif = new ExifInterface(path);
			orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
		} catch (IOException e) {
			return bitmap;
		}

		Matrix matrix = new Matrix();
		switch (orientation) {
		case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
			matrix.setScale(-1, 1);
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			matrix.setRotate(180);
			break;
		case ExifInterface.ORIENTATION_FLIP_VERTICAL:
			matrix.setScale(1, -1);
			break;
		case ExifInterface.ORIENTATION_TRANSPOSE:
			// postScale mirrors after the turn; the order matters, and mirroring first gives a
			// different result.
			matrix.setRotate(90);
			matrix.postScale(-1, 1);
			break;
		case ExifInterface.ORIENTATION_ROTATE_90:
			matrix.setRotate(90);
			break;
		case ExifInterface.ORIENTATION_TRANSVERSE:
			matrix.setRotate(-90);
			matrix.postScale(-1, 1);
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			matrix.setRotate(-90);
			break;
		default:
			return bitmap;
		}

		Bitmap turned = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
				matrix, true);
		// createBitmap may return the same object when no change is needed; recycling it then
		// would break the returned picture.
		if (turned != bitmap) {
			bitmap.recycle();
		}
		return turned;
	}
}
