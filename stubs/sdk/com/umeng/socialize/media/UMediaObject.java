// Stand-in for the Umeng social SDK's share-content base type: the title, text, link and picture
// of one platform's share. No platform is reached, so they are not kept.
package com.umeng.socialize.media;

public abstract class UMediaObject {

	public void setTitle(String title) {
	}

	public void setShareContent(String shareContent) {
	}

	public void setTargetUrl(String targetUrl) {
	}

	public void setShareImage(UMImage shareImage) {
	}
}
