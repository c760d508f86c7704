/*
 * Read-only user profile held entirely as strings, so the counts and binding flags must be parsed
 * before use.
 */
package com.bratanor.liveshare.bean;

/**
 * 用户信息；point、followCount、fansCount 为整数字符串，accountStatus 为
 * "微博,微信,QQ,手机" 的绑定标记（1 已绑定），如 "0,0,0,1"
 */
public class User {
	private String owlId;
	private String name;
	private String userProfile;
	private String figureUrl;
	private String backgroundUrl;
	private String point;
	private String followCount;
	private String fansCount;
	private String token;
	/**
	 * Splitting "0,0,0,1" on commas gives four flags; only the fourth, the phone, equals "1".
	 */
	private String accountStatus;

	public String getOwlId() {
		return owlId;
	}
	public String getName() {
		return name;
	}
	public String getUserProfile() {
		return userProfile;
	}
	public String getFigureUrl() {
		return figureUrl;
	}
	public String getBackgroundUrl() {
		return backgroundUrl;
	}
	public String getPoint() {
		return point;
	}
	public String getFollowCount() {
		return followCount;
	}
	public String getFansCount() {
		return fansCount;
	}
	public String getToken() {
		return token;
	}
	public String getAccountStatus() {
		return accountStatus;
	}

	/**
	 * Leaves out the token, the profile text and the picture URLs, so logs show only the id, the
	 * name, the counts and the binding flags.
	 */
	@Override
	public String toString() {
		return "User [owlId=" + owlId + ", name=" + name + ", point=" + point
				+ ", followCount=" + followCount + ", fansCount=" + fansCount
				+ ", accountStatus=" + accountStatus + "]";
	}
}
