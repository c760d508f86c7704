/*
 * Lets list fragments report fans and follow totals to their host.
 */
package com.bratanor.liveshare.datainterface;

public interface FollowCountInterface {

	/**
	 * 更新粉丝总数
	 */
	public void fansCountUpdate(Integer totalNum);
	
	/**
	 * 更新关注数
	 */
	public void followCountUpdate(Integer totalNum);
}
