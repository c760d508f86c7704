// Stand-in for the Umeng social SDK's WeiXin (WeChat) share content (title, text, link, picture).
package com.umeng.socialize.weixin.media;

import com.umeng.socialize.media.UMediaObject;

public class WeiXinShareContent extends UMediaObject {
}
