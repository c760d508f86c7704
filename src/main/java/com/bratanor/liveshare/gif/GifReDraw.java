package com.bratanor.liveshare.gif;

/**
 * 重绘时所使用的接口回调.
 *
 */
public interface GifReDraw {
    /**
     * 重新渲染界面需要重绘的方法
     * @return reDraw method
     */
    int reDraw();
}
