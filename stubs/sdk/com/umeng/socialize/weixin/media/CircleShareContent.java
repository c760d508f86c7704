// Stand-in for the Umeng social SDK's Circle (WeChat) share content (title, text, link, picture).
package com.umeng.socialize.weixin.media;

import com.umeng.socialize.media.UMediaObject;

public class CircleShareContent extends UMediaObject {
}
