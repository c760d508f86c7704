/*
 * Serializable live-video record that mixes read-only and settable fields. state and liveType are
 * boxed Integers that stay null until set, while counts and times are kept as strings.
 */
package com.bratanor.liveshare.bean;

import java.io.Serializable;

/**
 * 直播视频。state：0 预约，1 直播中，2 本人可开播（客户端设置），3 已结束；
 * liveType（客户端设置）：1 立即直播，2 预约直播。计数均为整数字符串
 */
public class Video implements Serializable {
	private static final long serialVersionUID = -4087314567792045261L;

	private String videoId;
	private String owlId;
	private String creator;
	private String figureUrl;
	private String title;
	private String poster;
	private String location;
	private String beginTime;
	/**
	 * getState returns null when this is absent, and comparing it with == against an int unboxes
	 * it and throws NullPointerException.
	 */
	private Integer state;
	/**
	 * Null until set, in the same way as state.
	 */
	private Integer liveType;
	private String subscribeCount;
	private String shareCount;
	private String viewerCount;
	private String shortUrl;
	private String pushStreamUrl;
	private String playUrl;
	private String tagName;
	private String tagUrl;

	/**
	 * Explicit no-argument constructor, kept available for code that builds an empty Video and
	 * fills it through the setters.
	 */
	public Video() {
		super();
	}

	public String getVideoId() {
		return videoId;
	}
	public void setVideoId(String videoId) {
		this.videoId = videoId;
	}
	public String getOwlId() {
		return owlId;
	}
	public String getCreator() {
		return creator;
	}
	public void setCreator(String creator) {
		this.creator = creator;
	}
	public String getFigureUrl() {
		return figureUrl;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getPoster() {
		return poster;
	}
	public void setPoster(String poster) {
		this.poster = poster;
	}
	public String getLocation() {
		return location;
	}
	public String getBeginTime() {
		return beginTime;
	}
	public void setBeginTime(String beginTime) {
		this.beginTime = beginTime;
	}
	public Integer getState() {
		return state;
	}
	/**
	 * Takes a primitive, so the state can be set here but never cleared back to null.
	 */
	public void setState(int state) {
		this.state = state;
	}
	public Integer getLiveType() {
		return liveType;
	}
	/**
	 * Primitive parameter, so liveType can be set here but not reset to null.
	 */
	public void setLiveType(int liveType) {
		this.liveType = liveType;
	}
	public String getSubscribeCount() {
		return subscribeCount;
	}
	public void setSubscribeCount(String subscribeCount) {
		this.subscribeCount = subscribeCount;
	}
	public String getShareCount() {
		return shareCount;
	}
	public void setShareCount(String shareCount) {
		this.shareCount = shareCount;
	}
	public String getViewerCount() {
		return viewerCount;
	}
	public String getShortUrl() {
		return shortUrl;
	}
	public void setShortUrl(String shortUrl) {
		this.shortUrl = shortUrl;
	}
	public String getPushStreamUrl() {
		return pushStreamUrl;
	}
	/** 观看地址（直播详情和正在直播的列表项带有） */
	public String getPlayUrl() {
		return playUrl;
	}
	public String getTagName() {
		return tagName;
	}
	public String getTagUrl() {
		return tagUrl;
	}

	/**
	 * Prints identity, title, begin time, state, type and short URL only; picture, location,
	 * counts and stream URLs are left out.
	 */
	@Override
	public String toString() {
		return "Video [videoId=" + videoId + ", owlId=" + owlId + ", creator="
				+ creator + ", title=" + title + ", beginTime=" + beginTime
				+ ", state=" + state + ", liveType=" + liveType + ", shortUrl="
				+ shortUrl + "]";
	}
}
