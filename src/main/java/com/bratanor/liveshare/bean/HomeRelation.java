/*
 * Serializable holder of five lists: the user's VideoSub entries, a VideoPlay live list, a second
 * VideoSub list, and two plain Integer lists named as ids. Getters and setters pass the list
 * references through unchanged. Any list not set stays null, and toString prints all five.
 */
package com.bratanor.liveshare.bean;

import java.io.Serializable;
import java.util.List;

public class HomeRelation implements Serializable {

	private List<VideoSub> mySub;
	private List<Integer> livingIds;
	private List<VideoPlay> livingList;
	private List<Integer> subIds;
	private List<VideoSub> subList;

	public List<VideoSub> getMySub() {
		return mySub;
	}

	public void setMySub(List<VideoSub> mySub) {
		this.mySub = mySub;
	}

	public List<Integer> getLivingIds() {
		return livingIds;
	}

	public void setLivingIds(List<Integer> livingIds) {
		this.livingIds = livingIds;
	}

	public List<VideoPlay> getLivingList() {
		return livingList;
	}

	public void setLivingList(List<VideoPlay> livingList) {
		this.livingList = livingList;
	}

	public List<Integer> getSubIds() {
		return subIds;
	}

	public void setSubIds(List<Integer> subIds) {
		this.subIds = subIds;
	}

	public List<VideoSub> getSubList() {
		return subList;
	}

	public void setSubList(List<VideoSub> subList) {
		this.subList = subList;
	}

	@Override
	public String toString() {
		return "HomeRelation [mySub=" + mySub + ", livingIds=" + livingIds
				+ ", livingList=" + livingList + ", subIds=" + subIds
				+ ", subList=" + subList + "]";
	}

}
