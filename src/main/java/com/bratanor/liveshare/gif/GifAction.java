/*
 * Callback contract for GIF decoding: parseReturn receives one of the four RETURN_ codes declared
 * here, and loopEnd fires when a playback round ends.
 */
package com.bratanor.liveshare.gif;

// 用于获得gif特殊事件的接口的方法.
public interface GifAction {
	static final public int RETURN_FIRST = 1;
	static final public int RETURN_FINISH = 2;
	static final public int RETURN_CACHE_FINISH = 3;
	static final public int RETURN_ERROR = 4;

	/**
	 * gif解释过程中的回调.
	 * 
	 * @param out
	 *            gif解释方法的返回值.<br>
	 */
	public void parseReturn(int out);

	/**
	 * 一轮播放结束时的回调
	 */
	public void loopEnd();
}
