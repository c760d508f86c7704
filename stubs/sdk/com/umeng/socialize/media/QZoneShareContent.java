// Stand-in for the Umeng social SDK's QZone share content (title, text, link, picture).
package com.umeng.socialize.media;

public class QZoneShareContent extends UMediaObject {
}
