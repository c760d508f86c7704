/*
 * Serializable value for one chat-room viewer. Its three fields have getters only, and toString
 * prints all three.
 */
package com.bratanor.liveshare.bean;

import java.io.Serializable;

/**
 * 聊天室里的观众：owlId（"#" 开头为游客）、昵称 name、头像 img
 */
public class Commentator implements Serializable {
	/**
	 * Changing this id makes viewers serialized under the old id fail to deserialize.
	 */
	private static final long serialVersionUID = 6190512243958706114L;

	private String owlId;
	private String name;
	private String img;

	public String getOwlId() {
		return owlId;
	}
	public String getName() {
		return name;
	}
	public String getImg() {
		return img;
	}

	@Override
	public String toString() {
		return "Commentator [owlId=" + owlId + ", name=" + name + ", img=" + img + "]";
	}
}
