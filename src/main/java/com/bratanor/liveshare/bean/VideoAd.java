package com.bratanor.liveshare.bean;

/**
 * 首页专题（HomeHotSpot.topicList 的元素）
 */
public class VideoAd {
}
