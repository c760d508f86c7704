// Stand-in for the Umeng social SDK's platform enum: the share and sign-in targets the app names.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	SINA, QQ, QZONE, WEIXIN, WEIXIN_CIRCLE, RENREN, TENCENT
}
