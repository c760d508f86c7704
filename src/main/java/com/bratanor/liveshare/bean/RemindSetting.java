/*
 * Plain bean for four Integer reminder settings: new fans, followed live, followed subscribed live
 * and subscribed live. It has a getter and setter for each, with no validation or defaults, so any
 * field may be null.
 */
package com.bratanor.liveshare.bean;

public class RemindSetting {
	private Integer newFans;
	private Integer followedLive;
	private Integer followedSubscribeLive;
	/**
	 * The property is spelled subcribeLive here, while Setting uses subscribeLive, so mapping by
	 * property name does not pair the two.
	 */
	private Integer subcribeLive;
	public Integer getNewFans() {
		return newFans;
	}
	public void setNewFans(Integer newFans) {
		this.newFans = newFans;
	}
	public Integer getFollowedLive() {
		return followedLive;
	}
	public void setFollowedLive(Integer followedLive) {
		this.followedLive = followedLive;
	}
	public Integer getFollowedSubscribeLive() {
		return followedSubscribeLive;
	}
	public void setFollowedSubscribeLive(Integer followedSubscribeLive) {
		this.followedSubscribeLive = followedSubscribeLive;
	}
	public Integer getSubcribeLive() {
		return subcribeLive;
	}
	public void setSubcribeLive(Integer subcribeLive) {
		this.subcribeLive = subcribeLive;
	}
	@Override
	public String toString() {
		return "RemindSetting [newFans=" + newFans + ", followedLive="
				+ followedLive + ", followedSubscribeLive="
				+ followedSubscribeLive + ", subcribeLive=" + subcribeLive
				+ "]";
	}
	
}
