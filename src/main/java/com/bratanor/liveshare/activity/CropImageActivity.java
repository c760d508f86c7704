/*
 * Lets the user place a crop frame over an image and save the crop as a JPEG, handing its file Uri
 * back to the caller. The static start methods put the image Uri and mode extras (square, 4:3
 * rectangle, circle, expected width) into an Intent, and onCreate reads them through readIntent.
 * Decoding the image and sizing the frame wait for the first window-focus change, when the preview
 * view has its laid-out size. Commit saves through the preview view at cropWidth and sets
 * RESULT_OK; cancel finishes without setting a result.
 */
package com.bratanor.liveshare.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.bratanor.liveshare.bitmap.BitmapDecoder;
import com.bratanor.liveshare.customeView.ScaleImageView;

import java.io.File;

public class CropImageActivity extends Activity {

	/**
	 * Used by start and startSquare; the other start methods take the request code from the
	 * caller.
	 */
	public final static int REQUEST_CODE = 1201;

	/**
	 * Key for the source image in the launching Intent and for the saved crop in the result
	 * Intent.
	 */
	public final static String extraImageUri = "extra_image_uri";
	public final static String extraExpectedCropImageWidth= "extra_expected_crop_image_width";
	
	/**
	 * Default target size; loadBitmap resets the height to this value for every non-square crop
	 * whatever the image orientation, and keeps the width readIntent read (the caller's, else 640).
	 */
	public final static int defaultWidth = 640;
	public final static int defaultHeight = 640;
	private Uri imageUri;
	private Bitmap bitmap;
	private ScaleImageView previewView;
	private View cancelButton;
	private View commitButton;

	/**
	 * Mode flags from the extras; onWindowFocusChanged checks squareRect before circle, and
	 * rectangle only matters when squareRect is set.
	 */
	private boolean rectangle;
	private boolean squareRect;
	private boolean circle;
	private int cropWidth = defaultWidth;
	private int cropHeight = defaultHeight;
	/**
	 * onWindowFocusChanged runs on every focus gain, so this flag keeps decoding and frame sizing
	 * to the first one.
	 */
	private boolean imageLoaded = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crop_image);

		readIntent(getIntent());

		initViews();
	}

	private void initViews() {
		previewView = (ScaleImageView) findViewById(R.id.crop_preview);
		cancelButton = findViewById(R.id.crop_cancel);
		cancelButton.setOnClickListener(clickListener);
		commitButton = findViewById(R.id.crop_commit);
		commitButton.setOnClickListener(clickListener);
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.crop_cancel) {
				finish();
			} else if (id == R.id.crop_commit) {
				// 保存裁剪后的图片
				saveCrop();
			}
		}
	};
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if (!imageLoaded) {
			loadBitmap(imageUri);
			imageLoaded = true;
			
			// The minus one keeps the frame inside the view; for a 1080x1500 preview the side is
			// 1079, and in rectangle mode the frame is 1079x809 (1079 * 3 / 4 truncated).
			if (squareRect) {
				// 裁剪框边长取预览区域宽高的较小值
				if (rectangle) {
					//Scale图片预览宽度 = 4 / 3 ScaleImage预览高度
					int cropSize = Math.min(previewView.getWidth() - 1, previewView.getHeight()-1);
					previewView.setCropSize(cropSize, cropSize * 3 / 4);
				} else {
					int cropSize = Math.min(previewView.getWidth() - 1, previewView.getHeight()-1);
					previewView.setCropSize(cropSize, cropSize);
				}
				
			} else if (circle) {
				// 裁剪框 一个正方形的最大宽度
				previewView.setSquareCropSize(Math.min(previewView.getWidth() - 1,previewView.getHeight()-1));
			} else {

				int width, height;
				// 计算一下比例
				if (cropWidth * previewView.getHeight() > cropHeight* previewView.getWidth()) {
					// 要裁减的区域比较“扁平”
					width = previewView.getWidth();
					height = previewView.getWidth() * cropHeight / cropWidth;
				} else {
					height = previewView.getHeight();
					width = previewView.getHeight() * cropWidth / cropHeight;
				}				
	
				previewView.setCropSize(width - 1, height - 1);
			}
			
			// 显示图像
			previewView.setImageBitmap(bitmap);
			imageLoaded = true;
		}
	}

	private void loadBitmap(Uri imageUri) {
		// Asks for a collection before the large decode.
		System.gc();
		// Retries only on OutOfMemoryError, each time at half the size; every other path returns. A
		// decode that runs out of memory even at 1% leaves no picture.
		for (int quality = 100; quality > 0; quality /= 2) {
			// Integer halving gives 100, 50, 25, 12, 6, 3, 1, so at most seven attempts before
			// quality reaches 0.
			try {
				bitmap = BitmapDecoder.decodeFile(imageUri.getPath(), quality, false);
				if (bitmap != null) {
					// The transformed bitmap replaces the decoded one; a null here leaves bitmap
					// null for the preview.
					bitmap = BitmapDecoder.processExifTransform(imageUri.getPath(), bitmap);
					if (bitmap != null) {

						if (!squareRect) {
							if (bitmap.getWidth() > bitmap.getHeight()) {
								cropHeight = defaultHeight;
							} else {
								cropHeight = defaultHeight;
							}
						}						
					} else {
						Toast.makeText(this, "CropImageActivity:: processExifTransform failed, bitmap is null", Toast.LENGTH_SHORT).show();
						Log.i("CropImageActivity", "processExifTransform failed, bitmap is null");
					}
					// Returns after a failed transform too, so only an OutOfMemoryError leads to
					// another attempt.
					return;
				} else {
					Toast.makeText(this, "CropImageActivity:: decode from file failed, bitmap is null", Toast.LENGTH_SHORT).show();
					Log.i("CropImageActivity", "decode from file failed, bitmap is null");
					return;
				}

			} catch (OutOfMemoryError o) {
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void readIntent(Intent intent) {
		imageUri = intent.getParcelableExtra(extraImageUri);
		rectangle = intent.getBooleanExtra("isrectangle", false);
		squareRect = intent.getBooleanExtra("is_square_rect",false);
		circle = intent.getBooleanExtra("is_circle", false);
		// start, startSquare, startForResult and startFromFragment put no width extra, so
		// cropWidth stays 640 for them.
		cropWidth = intent.getIntExtra(extraExpectedCropImageWidth, defaultWidth);
		
		// finish only schedules the close; onCreate still goes on to initViews.
		if (imageUri == null) {
			finish(); // 没有相片
		}
	}

	public static void start(Activity c, Uri imageUri) {
		Intent intent = new Intent(c, CropImageActivity.class);
		intent.putExtra(extraImageUri, imageUri);
		c.startActivityForResult(intent, REQUEST_CODE);
	}
	
	 /**
	  * The comparison is on the exact runtime class, so only a LiveOrderActivity caller, not a
	  * subclass, gets the 4:3 frame.
	  */
	 public static void startSquare(Activity c, Uri imageUri) {
		Intent intent = new Intent(c, CropImageActivity.class);
		if(c.getClass() == LiveOrderActivity.class){
			intent.putExtra("isrectangle", true);
		}
		intent.putExtra(extraImageUri, imageUri);
		//宽高相等
		intent.putExtra("is_square_rect", true);
		intent.putExtra("is_circle", false);
		c.startActivityForResult(intent, REQUEST_CODE);
	}
	
	/**
	 * With both flags true the square frame is used, since squareRect is checked first.
	 */
	public static void startForResult(Activity c, Uri imageUri, boolean ifSquare, boolean ifCircle, int requestCode) {
		Intent intent = new Intent(c, CropImageActivity.class);
		intent.putExtra(extraImageUri, imageUri);
		intent.putExtra("is_square_rect", ifSquare);
		intent.putExtra("is_circle", ifCircle);
		c.startActivityForResult(intent, requestCode);
	}	
	
	/**
	 * Same extras as startForResult, but the result is delivered to the Fragment's
	 * onActivityResult.
	 */
	public static void startFromFragment(Fragment f, Uri imageUri, boolean ifSquare, boolean ifCircle, int requestCode) {
		Intent intent = new Intent(f.getActivity(), CropImageActivity.class);
		intent.putExtra(extraImageUri, imageUri);
		intent.putExtra("is_square_rect", ifSquare);
		intent.putExtra("is_circle", ifCircle);
		f.startActivityForResult(intent, requestCode);
	}	
	
	/**
	 * Sets neither square nor circle, so the frame takes the third branch, sized to expectedWidth
	 * : 640.
	 */
	public static void startWithWidth(Activity c, Uri imageUri,int requestCode,int expectedWidth) {
		Intent intent = new Intent(c, CropImageActivity.class);
		intent.putExtra(extraImageUri, imageUri);
		// Widths below 100 fall back to 640. readIntent reads the extra as the saved crop's width;
		// a frame that is not square is that wide against the default height.
		if(expectedWidth < 100){
			expectedWidth = defaultWidth;
		}
		intent.putExtra(extraExpectedCropImageWidth,expectedWidth);
		c.startActivityForResult(intent, requestCode);
	}
	
	/**
	 * 完成裁剪，保存裁剪图
	 */
	final void saveCrop() {
		// The path is fixed, so each save replaces the previous crop file.
		String file = Environment.getExternalStorageDirectory().getAbsolutePath() + "/img/crop_" + ".jpg";
		// When saving fails the screen stays open with no result set.
		if (previewView.saveScaledCrop(file, cropWidth)) {
			Intent intent = new Intent();
			intent.putExtra(extraImageUri, Uri.fromFile(new File(file)));
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}
}
