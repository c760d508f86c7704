// Stand-in for the Umeng social SDK's service configuration: the platforms of the SDK's own share
// panel and the registered sign-on handlers, neither of which the stand-in has use for.
package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

public class SocializeConfig {
	/** Drops platforms from the SDK's own share panel, which the stand-in never shows. */
	public void removePlatform(SHARE_MEDIA... platforms) {
	}

	/** Registers a sign-on handler; the stand-in starts no platform app for it to wait on. */
	public void setSsoHandler(UMSsoHandler handler) {
	}

	/**
	 * The handler waiting for a platform app's result under this request code. The stand-in never
	 * starts a platform app, so no request code belongs to a handler.
	 */
	public UMSsoHandler getSsoHandler(int requestCode) {
		return null;
	}
}
