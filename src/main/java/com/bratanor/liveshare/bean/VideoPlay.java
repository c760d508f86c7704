/*
 * Adds playback and display fields to Video: a play URL, a tag name with its URL, and two viewer
 * counts. The counts are kept as strings, so they are stored and shown as text with no numeric
 * check.
 */
package com.bratanor.liveshare.bean;

public class VideoPlay extends Video {

	private String playUrl;
	private String tagName;
	private String tagUrl;
	private String viewerCount;
	private String onlineViewer;

	public String getPlayUrl() {
		return playUrl;
	}

	public void setPlayUrl(String playUrl) {
		this.playUrl = playUrl;
	}

	public String getTagName() {
		return tagName;
	}

	public void setTagName(String tagName) {
		this.tagName = tagName;
	}

	public String getTagUrl() {
		return tagUrl;
	}

	public void setTagUrl(String tagUrl) {
		this.tagUrl = tagUrl;
	}

	public String getViewerCount() {
		return viewerCount;
	}

	public void setViewerCount(String viewerCount) {
		this.viewerCount = viewerCount;
	}

	public String getOnlineViewer() {
		return onlineViewer;
	}

	public void setOnlineViewer(String onlineViewer) {
		this.onlineViewer = onlineViewer;
	}

	/**
	 * Prints only the five fields declared here; nothing inherited from Video appears in the
	 * output.
	 */
	@Override
	public String toString() {
		return "VideoPlay [playUrl=" + playUrl + ", tagName=" + tagName
				+ ", tagUrl=" + tagUrl + ", viewerCount=" + viewerCount
				+ ", onlineViewer=" + onlineViewer + "]";
	}

}
