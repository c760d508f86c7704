/*
 * Serializable holder for one home-page payload: a list of VideoAd topics, a list of VideoPlay
 * live entries and a list of VideoSub entries. Each getter returns the stored list itself, which
 * is null until its setter runs.
 */
package com.bratanor.liveshare.bean;

import java.io.Serializable;
import java.util.List;

public class HomeHotSpot implements Serializable {

	private List<VideoAd> topicList;
	private List<VideoPlay> livingList;
	private List<VideoSub> subList;

	public List<VideoAd> getTopicList() {
		return topicList;
	}

	public void setTopicList(List<VideoAd> topicList) {
		this.topicList = topicList;
	}

	public List<VideoPlay> getLivingList() {
		return livingList;
	}

	public void setLivingList(List<VideoPlay> livingList) {
		this.livingList = livingList;
	}

	public List<VideoSub> getSubList() {
		return subList;
	}

	public void setSubList(List<VideoSub> subList) {
		this.subList = subList;
	}

	@Override
	public String toString() {
		return "HomeHotSpotTask [topicList=" + topicList + ", livingList="
				+ livingList + ", subList=" + subList + "]";
	}

}
