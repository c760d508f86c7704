/*
 * Callbacks a list row raises on its host, each given the row position and, for some actions, the
 * tapped view, a user id or an integer share type.
 */
package com.bratanor.liveshare.datainterface;

import android.view.View;

public interface IOnItemOrderClickListener2 {

	public void onSubscribeClick(int position,View v);
	
	public void onUserHomeClick(int position,int userId);
	
	public void onDeleteSelfResouce(int position);
	
	public void onMoreRecorderResource(int position,View v);
	
	public void onShareClick(int position,int type);
	
	public void onPlayClick(int position);
	
	public void onWatchClick(int position);
}
