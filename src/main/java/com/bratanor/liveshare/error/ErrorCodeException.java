/*
 * Carries either a raw error text or an ErrorModel, which ErrorCode turns into a message.
 */
package com.bratanor.liveshare.error;

public class ErrorCodeException extends Exception {
	public ErrorModel model;

	public ErrorCodeException(String errorInfo) {
		super(errorInfo);
	}

	public ErrorCodeException(ErrorModel model) {
		super(model.error);
		this.model = model;
	}
}
