/*
 * Read-only pair of end-of-live figures, both held as strings, so a caller must parse viewers
 * before doing arithmetic.
 */
package com.bratanor.liveshare.bean;

/**
 * 直播结束：总观众数 viewers（整数字符串）、本次获得的积分 points
 */
public class LiveFinish {
	private String viewers;
	private String points;

	public String getViewers() {
		return viewers;
	}
	public String getPoints() {
		return points;
	}

	@Override
	public String toString() {
		return "LiveFinish [viewers=" + viewers + ", points=" + points + "]";
	}
}
