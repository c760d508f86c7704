package com.bratanor.liveshare.datainterface;

/**
 * Completion callbacks for one follow request; position is the tapped list row.
 */
public interface FollowInterface {

	/**
	 * 关注操作
	 */
	public void followOpera(int position);
	
	/**
	 * 关注操作失败后
	 */
	public void followFail(int position);
}
