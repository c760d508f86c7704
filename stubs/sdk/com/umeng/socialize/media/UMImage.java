// Stand-in for the Umeng social SDK's share picture, made from the picture's address.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {

	public UMImage(Context context, String url) {
	}
}
