// Stand-in for the Tencent QQ SDK's error report, passed to IUiListener.onError.
package com.tencent.tauth;

public class UiError {
}
