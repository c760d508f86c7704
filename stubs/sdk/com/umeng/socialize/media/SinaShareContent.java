// Stand-in for the Umeng social SDK's Sina share content (title, text, link, picture).
package com.umeng.socialize.media;

public class SinaShareContent extends UMediaObject {
}
