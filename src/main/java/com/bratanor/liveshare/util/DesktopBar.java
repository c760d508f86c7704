/*
 * Serializable value holder for one menu entry: an icon and a selected icon as ints, a label, the
 * class to open when tapped and a marker string, set through the constructor or the setters.
 */
package com.bratanor.liveshare.util;

import java.io.Serializable;

public class DesktopBar implements Serializable{

	private static final long serialVersionUID = 1L;
	private int barImage;//菜单图标
	private int barSelectImage;//菜单图标选中
	private String barText;//菜单名称
	private Class barStartClass;//点击进入的类
	private String activityMark;//菜单的标识
	public DesktopBar(int barImage,int barSelectImage,
			           String barText,Class barStartClass,String activityMark ){
		this.barImage = barImage;
		this.barSelectImage = barSelectImage;
		this.barText = barText;
		this.barStartClass = barStartClass;
		this.activityMark = activityMark;
	}
	public String getActivityMark() {
		return activityMark;
	}
	public void setActivityMark(String activityMark) {
		this.activityMark = activityMark;
	}
	public int getBarImage() {
		return barImage;
	}
	public void setBarImage(int barImage) {
		this.barImage = barImage;
	}
	public int getBarSelectImage() {
		return barSelectImage;
	}
	public void setBarSelectImage(int barSelectImage) {
		this.barSelectImage = barSelectImage;
	}
	public String getBarText() {
		return barText;
	}
	public void setBarText(String barText) {
		this.barText = barText;
	}
	public Class getBarStartClass() {
		return barStartClass;
	}
	public void setBarStartClass(Class barStartClass) {
		this.barStartClass = barStartClass;
	}
	/**
	 * The no-argument constructor leaves the ints at 0 and the other fields null until the setters
	 * are called.
	 */
	public DesktopBar(){}
}
