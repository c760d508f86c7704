// Stand-in for the Umeng social SDK's Qzone sign-on handler.
package com.umeng.socialize.sso;

import android.app.Activity;

public class QZoneSsoHandler extends UMSsoHandler {

	public QZoneSsoHandler(Activity activity, String appId, String appKey) {
	}

	/** The link a Qzone share points to; no share reaches Qzone. */
	public void setTargetUrl(String targetUrl) {
	}
}
