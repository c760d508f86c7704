// Stand-in for the Umeng social SDK's share-content base type: holds the title, text, link and
// picture of one platform's share.
package com.umeng.socialize.media;

public abstract class UMediaObject {
	protected String title;
	protected String shareContent;
	protected String targetUrl;
	protected UMImage shareImage;

	public void setTitle(String title) {
		this.title = title;
	}

	public void setShareContent(String shareContent) {
		this.shareContent = shareContent;
	}

	public void setTargetUrl(String targetUrl) {
		this.targetUrl = targetUrl;
	}

	public void setShareImage(UMImage shareImage) {
		this.shareImage = shareImage;
	}
}
