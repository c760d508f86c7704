/*
 * Holds the same four reminder settings as RemindSetting, but as Strings, with plain accessors and
 * no checks or defaults. Moving values to RemindSetting means parsing each one to Integer and
 * pairing subscribeLive with its subcribeLive by hand.
 */
package com.bratanor.liveshare.bean;

public class Setting {
	private String newFans;
	private String followedLive;
	private String followedSubscribeLive;
	private String subscribeLive;
	public String getNewFans() {
		return newFans;
	}
	public void setNewFans(String newFans) {
		this.newFans = newFans;
	}
	public String getFollowedLive() {
		return followedLive;
	}
	public void setFollowedLive(String followedLive) {
		this.followedLive = followedLive;
	}
	public String getFollowedSubscribeLive() {
		return followedSubscribeLive;
	}
	public void setFollowedSubscribeLive(String followedSubscribeLive) {
		this.followedSubscribeLive = followedSubscribeLive;
	}
	public String getSubscribeLive() {
		return subscribeLive;
	}
	public void setSubscribeLive(String subscribeLive) {
		this.subscribeLive = subscribeLive;
	}
	@Override
	public String toString() {
		return "Setting [newFans=" + newFans + ", followedLive=" + followedLive
				+ ", followedSubscribeLive=" + followedSubscribeLive
				+ ", subscribeLive=" + subscribeLive + "]";
	}
}
