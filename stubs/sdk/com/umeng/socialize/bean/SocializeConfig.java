// Stand-in for the Umeng social SDK's service configuration: which platforms the SDK's own share
// panel lists and which sign-on handlers are registered.
package com.umeng.socialize.bean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.umeng.socialize.sso.UMSsoHandler;

public class SocializeConfig {
	private final List<SHARE_MEDIA> removed = new ArrayList<SHARE_MEDIA>();
	private final List<UMSsoHandler> ssoHandlers = new ArrayList<UMSsoHandler>();

	/** Drops platforms from the SDK's own share panel (the app uses its own popups). */
	public void removePlatform(SHARE_MEDIA... platforms) {
		for (SHARE_MEDIA p : Arrays.asList(platforms)) {
			if (!removed.contains(p)) {
				removed.add(p);
			}
		}
	}

	public void setSsoHandler(UMSsoHandler handler) {
		if (!ssoHandlers.contains(handler)) {
			ssoHandlers.add(handler);
		}
	}

	/**
	 * The handler waiting for a platform app's result under this request code. The stand-in never
	 * starts a platform app, so no request code belongs to a handler.
	 */
	public UMSsoHandler getSsoHandler(int requestCode) {
		return null;
	}
}
