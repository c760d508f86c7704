package com.bratanor.liveshare.customeView;

import android.content.Context;
import android.util.AttributeSet;

import com.bratanor.liveshare.gif.GifView;

/**
 * Gif view of a screen (welcome, live index): setResourceAndSize gives it a fixed size in pixels
 * and plays the gif stretched to that size, looping.
 */
public class MyGifViewScreen extends GifView {

	private int screenWidth;
	private int screenHeight;

	public MyGifViewScreen(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setResourceAndSize(float width, float height, int resId) {
		// Sizes are truncated, not rounded: 719.9 gives 719 px.
		screenWidth = (int) width;
		screenHeight = (int) height;
		// FIT_XY makes GifView stretch each side on its own, ignoring the gif's aspect ratio.
		setScaleType(ScaleType.FIT_XY);
		setGifImage(resId);
		setLoopAnimation();
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Until a size is given, GifView measures as usual.
		if (screenWidth > 0 && screenHeight > 0) {
			setMeasuredDimension(screenWidth, screenHeight);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
