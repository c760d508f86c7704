// Stand-in for the Tencent QQ SDK's callback for login and user-info calls.
package com.tencent.tauth;

public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
