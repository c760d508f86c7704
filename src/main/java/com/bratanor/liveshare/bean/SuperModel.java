/*
 * Generic, serializable response wrapper whose payload type T is chosen by the caller. flag and
 * data have setters, while viewers has only a getter.
 */
package com.bratanor.liveshare.bean;

import java.io.Serializable;

/**
 * 服务器返回的统一结构：flag 为结果码（接口）或消息类型（聊天室），data 为内容，
 * viewers 为聊天室的累计观众数
 */
public class SuperModel<T> implements Serializable {
	private static final long serialVersionUID = 3402749826315218574L;

	private String flag;
	/**
	 * Serialization succeeds only when the runtime data object is itself serializable; otherwise
	 * writing throws NotSerializableException.
	 */
	private T data;
	private String viewers;

	public String getFlag() {
		return flag;
	}
	public void setFlag(String flag) {
		this.flag = flag;
	}
	public T getData() {
		return data;
	}
	public void setData(T data) {
		this.data = data;
	}
	public String getViewers() {
		return viewers;
	}

	@Override
	public String toString() {
		return "SuperModel [flag=" + flag + ", data=" + data + ", viewers="
				+ viewers + "]";
	}
}
