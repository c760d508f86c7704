/*
 * Two argument-free callbacks reporting whether a report succeeded or failed.
 */
package com.bratanor.liveshare.datainterface;

public interface ReportInterfce {
	
	
	public void reportSuccess();
	
	public void reportFail();

}
