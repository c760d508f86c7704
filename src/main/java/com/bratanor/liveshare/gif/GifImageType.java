/*
 * Lists the GIF decoding modes, each paired with a fixed int code kept in the package-visible
 * nativeInt field.
 */
package com.bratanor.liveshare.gif;

public enum GifImageType {

    /**
     * 每次执行完毕都等待重新设置完再进行下一次解码
     */
	WAIT_FINISH(0),
    /**
     * 同步解码
     */
	SYNC_DECODER(1),
    /**
     * 只读取gif文件中的第一帧
     */
    COVER(2); // 封面类型

    final int nativeInt;

    private GifImageType(int nativeInt) {
        this.nativeInt = nativeInt;
    }

}
