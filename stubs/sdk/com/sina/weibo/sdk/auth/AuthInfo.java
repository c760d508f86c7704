// Stand-in for the Sina Weibo SDK's app registration data: app key, redirect address and scope.
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class AuthInfo {

	/** No Weibo server is reached, so the registration data is not kept. */
	public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
	}
}
