package com.bratanor.liveshare.error;

/**
 * A failure the server reported: its flag and the message to show.
 */
public class ErrorModel {
	/**
	 * Public fields with setters; error holds the server's flag as given.
	 */
	public String error;
	public String errorMsg;

	public void setError(String error) {
		this.error = error;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}
}
