/*
 * Callback given a chosen start value and end value as strings on save.
 */
package com.bratanor.liveshare.datainterface;

public interface IOrderTimeClick {

	public void onSaveClick(String start,String end);
}
