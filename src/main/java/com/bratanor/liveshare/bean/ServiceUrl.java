/*
 * Read-only system configuration covering service endpoints, a token, live settings, end-page
 * texts and update fields. Every field has a getter and none has a setter, so instances are only
 * ever read once built.
 */
package com.bratanor.liveshare.bean;

/**
 * sys/init 返回的系统配置：服务地址、令牌、直播参数、结束页文字、欢迎页广告和升级信息
 */
public class ServiceUrl {
	private String restUrl;
	private String picUrl;
	private String wsUrl;
	private String token;
	/** 预约直播可提前/推后开播的秒数 */
	private Integer liveTimeScale;
	private String performance;
	private String frame;
	private String bitrate_3;
	private String bitrate_4;
	private String viewer;
	private String point;
	private String linkUrl;
	private String sourceUrl;
	/** 1 为强制升级 */
	private Integer forceUpdate;
	private String downloadUrl;
	/**
	 * Also boxed, so check for null before comparing it numerically with the local version code.
	 */
	private Integer versionCode;

	public String getRestUrl() {
		return restUrl;
	}
	public String getPicUrl() {
		return picUrl;
	}
	public String getWsUrl() {
		return wsUrl;
	}
	public String getToken() {
		return token;
	}
	public Integer getLiveTimeScale() {
		return liveTimeScale;
	}
	public String getPerformance() {
		return performance;
	}
	public String getFrame() {
		return frame;
	}
	public String getBitrate_3() {
		return bitrate_3;
	}
	public String getBitrate_4() {
		return bitrate_4;
	}
	public String getViewer() {
		return viewer;
	}
	public String getPoint() {
		return point;
	}
	public String getLinkUrl() {
		return linkUrl;
	}
	public String getSourceUrl() {
		return sourceUrl;
	}
	public Integer getForceUpdate() {
		return forceUpdate;
	}
	public String getDownloadUrl() {
		return downloadUrl;
	}
	public Integer getVersionCode() {
		return versionCode;
	}

	/**
	 * Prints only the three URLs, liveTimeScale, forceUpdate and versionCode, so logging this
	 * object never shows the token.
	 */
	@Override
	public String toString() {
		return "ServiceUrl [restUrl=" + restUrl + ", picUrl=" + picUrl
				+ ", wsUrl=" + wsUrl + ", liveTimeScale=" + liveTimeScale
				+ ", forceUpdate=" + forceUpdate + ", versionCode=" + versionCode + "]";
	}
}
