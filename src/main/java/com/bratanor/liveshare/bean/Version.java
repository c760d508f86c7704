/*
 * Version record with public fields: verName has a getter, verCode, url and state have setters,
 * and content is reached only through the field.
 */
package com.bratanor.liveshare.bean;

/**
 * 版本信息：verCode 与本地 versionCode 比较，state 为 1 时强制升级，url 为安装包地址
 */
public class Version {
	public int verCode;
	public String verName;
	public String content;
	public String url;
	/**
	 * An int defaults to 0, so a Version whose state was never set does not read as a forced
	 * update.
	 */
	public int state;

	public String getVerName() {
		return verName;
	}
	public void setVerCode(int verCode) {
		this.verCode = verCode;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public void setState(int state) {
		this.state = state;
	}

	@Override
	public String toString() {
		return "Version [verCode=" + verCode + ", verName=" + verName
				+ ", url=" + url + ", state=" + state + "]";
	}
}
