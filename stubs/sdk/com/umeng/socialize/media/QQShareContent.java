// Stand-in for the Umeng social SDK's QQ share content (title, text, link, picture).
package com.umeng.socialize.media;

public class QQShareContent extends UMediaObject {
}
