/*
 * Generic page of results with getters only. toString prints the total and every element of the
 * current page.
 */
package com.bratanor.liveshare.bean;

import java.util.List;

/**
 * 分页列表：total 为总条数，list 为当前页
 */
public class ListObject<T> {
	private int total;
	private List<T> list;

	public int getTotal() {
		return total;
	}
	public List<T> getList() {
		return list;
	}

	@Override
	public String toString() {
		return "ListObject [total=" + total + ", list=" + list + "]";
	}
}
