package com.bratanor.liveshare.datainterface;

/**
 * Completion callbacks for one follow request; operation is 1 for a follow, 2 for an unfollow.
 */
public interface FollowInterface {

	/**
	 * 关注操作
	 */
	public void followOpera(int operation);
	
	/**
	 * 关注操作失败后
	 */
	public void followFail(int operation);
}
