/*
 * Data holder pairing a list of Commentator entries with a string array named stat; toString
 * prints the array's contents rather than its reference.
 */
package com.bratanor.liveshare.dto;

import com.bratanor.liveshare.bean.Commentator;

import java.util.Arrays;
import java.util.List;

public class ListUser{
	
	private List<Commentator> list;
	
	private String[] stat;

	public List<Commentator> getList() {
		return list;
	}

	public void setList(List<Commentator> list) {
		this.list = list;
	}

	public String[] getStat() {
		return stat;
	}

	public void setStat(String[] stat) {
		this.stat = stat;
	}

	@Override
	public String toString() {
		return "ListUser [list=" + list + ", stat=" + Arrays.toString(stat)
				+ "]";
	}
	
	
		
}
