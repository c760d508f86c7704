/*
 * Success and failure callbacks, each given an integer state and a message.
 */
package com.bratanor.liveshare.datainterface;

public interface SpeakOperaInterfce {

	public void success(int state,String msg);
	public void fail(int state,String msg);
	
}
