package com.bratanor.liveshare.bean;

/**
 * 预约的直播（HomeHotSpot / HomeRelation 的 subList 元素）
 */
public class VideoSub {
}
