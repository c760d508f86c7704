package com.bratanor.liveshare.gif;

/**
 * 对GifImageView相应动画的一些状态的监听
 * 
 */
public interface GifListener {
    /**
     * 只读取播放次数
     */
	final static int LOOP_ONLY = 1;

    /**
     * 只读取总帧数
     */
	final static int FRAME_COUNT_ONLY = 2;

    /**
     * 读取播放次数，和总帧数
     */
	final static int LOOP_AND_FRAME_COUNT = 3;

	/**
	 * 获取gif动画结束时所播的次数.
	 * @param loopCount
	 * loopCount : LOOP_COUNT for the gif frame showing;
	 */
	public void gifEnd(int loopCount);
	
	/**
	 * 获取gif的帧数 .
	 * @param frameCount : FRAME_COUNT for the gif frame showing;
	 */
	public void frameCount(int frameCount);
	
}
