// Stand-in for the Umeng social SDK's single-sign-on handler base. No platform app is ever opened
// by the stand-in, so there is no sign-on result to hand back and registering changes nothing.
package com.umeng.socialize.sso;

import android.content.Intent;

public class UMSsoHandler {

	/** Registers the handler's platform with the share service; nothing to do here. */
	public void addToSocialSDK() {
	}

	/** Receives a platform app's result from onActivityResult; the stand-in starts none. */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
