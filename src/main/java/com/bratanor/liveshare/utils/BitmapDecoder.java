package com.bratanor.liveshare.utils;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes pictures to files.
 */
public class BitmapDecoder {

	/**
	 * JPEG quality of saved pictures.
	 */
	private static final int JPEG_QUALITY = 90;

	/**
	 * Saves bitmap at path, as PNG if the name ends in ".png" and as JPEG otherwise; missing
	 * folders are made.
	 *
	 * @param recycle true to recycle bitmap once it is written
	 * @return true if the file was written
	 */
	public static boolean saveBitmap(Bitmap bitmap, String path, boolean recycle) {
		// With no bitmap or no path nothing is written and the bitmap is not recycled, even when
		// recycle is true.
		if (bitmap == null || path == null) {
			return false;
		}
		File file = new File(path);
		File folder = file.getParentFile();
		// A folder that cannot be made means no file, so false is returned before any stream is
		// opened.
		if (folder != null && !folder.exists() && !folder.mkdirs()) {
			return false;
		}
		Bitmap.CompressFormat format = path.toLowerCase().endsWith(".png")
				? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
		FileOutputStream out = null;
		boolean saved = false;
		try {
			out = new FileOutputStream(file);
			// Android ignores the quality for PNG, which is lossless; it only affects JPEG.
			saved = bitmap.compress(format, JPEG_QUALITY, out);
			out.flush();
		} catch (IOException e) {
			saved = false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					saved = false;
				}
			}
			// Recycled in finally, so this happens even when writing fails; the caller must not
			// use the bitmap afterwards.
			if (recycle) {
				bitmap.recycle();
			}
		}
		return saved;
	}
}
