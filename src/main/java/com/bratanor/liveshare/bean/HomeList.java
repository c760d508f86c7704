/*
 * Carries the two Video lists for the home screen; each list is set and read whole through its own
 * accessor pair, with no copying or null checks.
 */
package com.bratanor.liveshare.bean;

import java.util.List;

/**
 * 首页推荐的视频列表
 */
public class HomeList {
	
	private List<Video> my;
	private List<Video> now;
	
	public HomeList(){
		super();
	}
	
	/** 自己预约的直播视频 */
	public List<Video> getMy() {
		return my;
	}
	public void setMy(List<Video> my) {
		this.my = my;
	}
	
	/** 正在直播的视频 */
	public List<Video> getNow() {
		return now;
	}
	public void setNow(List<Video> now) {
		this.now = now;
	}
	
	@Override
	public String toString() {
		return "HomeList [my=" + my + ", now=" + now + "]";
	}

}
