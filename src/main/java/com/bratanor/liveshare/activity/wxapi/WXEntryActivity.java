package com.bratanor.liveshare.activity.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

/**
 *
 * 处理来自微信的请求，需要继承{@link WXCallbackActivity}
 */
public class WXEntryActivity extends WXCallbackActivity {
}
