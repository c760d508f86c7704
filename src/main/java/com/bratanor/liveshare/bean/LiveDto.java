/*
 * Serializable message that carries one status string, read and written through a single getter
 * and setter pair.
 */
package com.bratanor.liveshare.bean;

import java.io.Serializable;

/**
 * 直播状态消息：LIVE 中 type 取 LiveTypeEnum 的值，END 中 "1" 表示结束
 */
public class LiveDto implements Serializable {
	private static final long serialVersionUID = 1837264019384756102L;

	private String type;

	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return "LiveDto [type=" + type + "]";
	}
}
