/*
 * Holds one chat message as five strings; owlId, msg and type have setters, while name and img
 * have only getters. toString prints all five fields.
 */
package com.bratanor.liveshare.bean;

import java.io.Serializable;

/**
 * 聊天室的一条评论（或点赞）：发送者 owlId、昵称 name、头像 img、内容 msg、类型 type
 */
public class Comment implements Serializable {
	/**
	 * Fixed so that serialized Comments keep matching this class while its fields stay compatible.
	 */
	private static final long serialVersionUID = -2950375364512708231L;

	private String owlId;
	private String name;
	private String img;
	private String msg;
	private String type;

	public String getOwlId() {
		return owlId;
	}
	public void setOwlId(String owlId) {
		this.owlId = owlId;
	}
	public String getName() {
		return name;
	}
	public String getImg() {
		return img;
	}
	public String getMsg() {
		return msg;
	}
	public void setMsg(String msg) {
		this.msg = msg;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return "Comment [owlId=" + owlId + ", name=" + name + ", img=" + img
				+ ", msg=" + msg + ", type=" + type + "]";
	}
}
