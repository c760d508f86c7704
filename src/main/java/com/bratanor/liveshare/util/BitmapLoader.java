/*
 * Decodes the praise-on drawable into a new Bitmap on every call, so callers that draw it often
 * should keep the result.
 */
package com.bratanor.liveshare.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bratanor.liveshare.activity.R;

/**
 * 点赞飘心动画使用的图片
 */
public class BitmapLoader {

	public static Bitmap loadBitmap(Context context) {
		return BitmapFactory.decodeResource(context.getResources(),
				R.drawable.btn_live_praise_on);
	}
}
