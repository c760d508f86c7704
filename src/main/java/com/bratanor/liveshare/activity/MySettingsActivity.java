/*
 * Shows the user's notification switches and third-party account bindings, and keeps them in step
 * with the server and with the flags held on VideoApplication. initData paints every switch and
 * bind checkmark from the shared Setting and the application flags, on create and again on each
 * resume. Flipping a switch either saves the location flag locally or starts a SettingTask that
 * posts the change and, on success, writes it back into the shared Setting. Bind buttons start a
 * Weibo SSO, QQ login or WeChat OAuth flow whose callbacks run a bind task that posts the platform
 * token and saves the bind flag through AppDefaultUtil. Unbinding uses RelieveBindTask with type
 * codes 2 (QQ), 3 (Weibo) and 4 (WeChat), and the exit button logs out locally before posting an
 * exit request.
 */
package com.bratanor.liveshare.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.reflect.TypeToken;
import com.igexin.sdk.PushManager;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.bratanor.liveshare.activity.R;
import com.bratanor.liveshare.VideoApplication;
import com.bratanor.liveshare.bean.Setting;
import com.bratanor.liveshare.bean.SuperModel;
import com.bratanor.liveshare.customeView.HuzAlertDialog;
import com.bratanor.liveshare.httprequest.HttpRequestType;
import com.bratanor.liveshare.util.AccessTokenKeeper;
import com.bratanor.liveshare.util.AppDefaultUtil;
import com.bratanor.liveshare.util.NetworkUtil;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.weixin.controller.UMWXHandler;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 
 * 
 * 我的设置类 该类提供用户修改自己的 是否允许关注人通知 用户的关注被人关注的通知 是否允许订阅直播通知 是否允许被人订阅直播通知 用户第三方绑定
 * 第三方绑定包括：微博绑定 QQ绑定 微信绑定 手机绑定 用户账号退出等操作
 */
public class MySettingsActivity extends BaseActivity implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	private static final String TAG = "MySettings";
	private TextView head_back;
	private TextView head_title;
	private Context mContext;
	private Activity mActivity;

	private ToggleButton my_settings_location_tb;
	private ToggleButton my_settings_fans_tb;
	private ToggleButton my_settings_follow_live_tb;
	private ToggleButton my_settings_follow_order_tb;
	private ToggleButton my_settings_subscribe_live_tb;
	private ImageButton my_settings_bind_weibo;
	private ImageButton my_settings_bind_qq;
	private ImageButton my_settings_bind_weixin;
	private ImageButton my_settings_bind_phone;
	private ImageView my_settings_bind_weibo_select;
	private ImageView my_settings_bind_qq_select;
	private ImageView my_settings_bind_weixin_select;
	private ImageView my_settings_bind_phone_select;
	private Button btn_my_exit;
	/**
	 * Same object as VideoApplication.setting; each switch is a string flag where "1" means on and
	 * anything else shows off, and SettingTask writes changed values back to it.
	 */
	private Setting setting;
	/**
	 * This and the next layout are always passed as a pair to showLoadingDataGif and
	 * cancelLoadingDataGif by the bind tasks.
	 */
	private RelativeLayout loading_data_gif_rl;
	private RelativeLayout loading_data_gif_root;
	private VideoApplication application;

	/** 新浪微博认证需要 */
	private AuthInfo mAuthInfo;
	/**
	 * Read from AccessTokenKeeper in onCreate, replaced by AuthListener after authorization, and
	 * read again from storage in WeiboBindTask.onPreExecute.
	 */
	private Oauth2AccessToken mAccessToken;
	/**
	 * Set by sinaBind and cleared in WeiboBindTask.onPostExecute; while it is non-null,
	 * onActivityResult forwards every result to it, including the phone-binding one.
	 */
	private SsoHandler mSsoHandler;
	/**
	 * Built lazily by the first bind task that fails and then reused by all of them; each failure
	 * overwrites the message before showing it.
	 */
	AlertDialog.Builder bd;

	/** 腾讯appid 腾讯对象 腾讯QQ登录监听器 */
	private String mAppid;
	/**
	 * Static, so one instance is shared by every MySettingsActivity; onCreate creates it only when
	 * it is still null, but tencentBind always replaces it.
	 */
	public static Tencent mTencent;
	/**
	 * Passed to mTencent.login; its onComplete comes from BaseUiListener, which starts
	 * TencentBindTask once the SDK holds an access token.
	 */
	IUiListener loginListener = new BaseUiListener() {
		@Override
		protected void doComplete(JSONObject values) {
			initOpenidAndToken(values);
			updateUserInfo();
		}
	};
	private UserInfo mInfo;
	/** 微信 */
	private UMSocialService wxController;
	private UMWXHandler wxHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before initView, because every findViewById there resolves against this layout.
		setContentView(R.layout.my_settings_activity);
		application = (VideoApplication) getApplication();
		mContext = this;
		mActivity = this;
		setting = VideoApplication.setting;
		// initView fills the view fields that initData reads, and initData runs before
		// initListener so the first setChecked calls cannot start a SettingTask or save the
		// location flag.
		initView();
		initData();
		initListener();
		/** 加载的微博 */
		mAuthInfo = new AuthInfo(this, "YOUR_WEIBO_APP_KEY",
				"https://api.weibo.com/oauth2/default.html",
				"email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
		// Loads any Weibo token saved earlier by AuthListener.
		mAccessToken = AccessTokenKeeper.readAccessToken(mContext);

		/** 加载QQ项目 */
		if (mTencent == null) {
			// Only reached on the first create in the process, since mTencent is static and
			// survives later instances.
			mAppid = "YOUR_QQ_APP_ID";
			mTencent = Tencent.createInstance(mAppid, mContext);
		}

		/** 微信项目 */
		wxController = UMServiceFactory.getUMSocialService("com.umeng.login");
		// addToSocialSDK registers this handler, so the later doOauthVerify call for WEIXIN can
		// use it.
		wxHandler = new UMWXHandler(mContext, "YOUR_WEIXIN_APP_ID",
				"YOUR_WEIXIN_APP_SECRET");
		wxHandler.addToSocialSDK();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Repaints after returning from another screen; now that listeners are attached, a switch
		// whose stored value differs from what it shows fires onCheckedChanged and posts that
		// value again.
		initData();
	}

	/** 初始化数据：开关状态与绑定状态 */
	private void initData() {
		// The location switch reflects only the in-memory application flag, not the server
		// Setting.
		if (application.isLocation) {
			my_settings_location_tb.setChecked(true);
		} else {
			my_settings_location_tb.setChecked(false);
		}

		if (setting == null) {
			// Defaults when no Setting is loaded: new-fans notice off ("0"), the other three on
			// ("1").
			setting = new Setting();
			setting.setFollowedLive("1");
			setting.setFollowedSubscribeLive("1");
			setting.setNewFans("0");
			setting.setSubscribeLive("1");
		}
		// Always true here, because the block above fills in a null setting.
		if (setting != null) {
			// Example: a null or "0" followedLive leaves the follow-live switch off, and only the
			// exact string "1" turns it on.
			String isChecked = setting.getFollowedLive();
			if ("1".equals(isChecked)) {
				my_settings_follow_live_tb.setChecked(true);
			} else {
				my_settings_follow_live_tb.setChecked(false);
			}
			isChecked = setting.getFollowedSubscribeLive();
			if ("1".equals(isChecked)) {
				my_settings_follow_order_tb.setChecked(true);
			} else {
				my_settings_follow_order_tb.setChecked(false);
			}

			isChecked = setting.getNewFans();
			if ("1".equals(isChecked)) {
				my_settings_fans_tb.setChecked(true);
			} else {
				my_settings_fans_tb.setChecked(false);
			}

			isChecked = setting.getSubscribeLive();
			if ("1".equals(isChecked)) {
				my_settings_subscribe_live_tb.setChecked(true);
			} else {
				my_settings_subscribe_live_tb.setChecked(false);
			}
		}

		// Each bind checkmark is shown only while the matching application flag is true.
		if (application.weiboBind) {
			my_settings_bind_weibo_select.setVisibility(View.VISIBLE);
		} else {
			my_settings_bind_weibo_select.setVisibility(View.GONE);
		}

		if (application.qqBind) {
			my_settings_bind_qq_select.setVisibility(View.VISIBLE);
		} else {
			my_settings_bind_qq_select.setVisibility(View.GONE);
		}

		if (application.weixinBind) {
			my_settings_bind_weixin_select.setVisibility(View.VISIBLE);
		} else {
			my_settings_bind_weixin_select.setVisibility(View.GONE);
		}

		if (application.phoneBind) {
			my_settings_bind_phone_select.setVisibility(View.VISIBLE);
		} else {
			my_settings_bind_phone_select.setVisibility(View.GONE);
		}
	}

	/** 初始化控件设置 */
	private void initView() {
		head_back = (TextView) findViewById(R.id.head_back);
		head_back.setVisibility(View.VISIBLE);
		head_title = (TextView) findViewById(R.id.head_title_txt);
		head_title.setVisibility(View.VISIBLE);
		head_title.setText(R.string.my_setting_title);

		my_settings_location_tb = (ToggleButton) findViewById(R.id.my_settings_location_tb);
		my_settings_fans_tb = (ToggleButton) findViewById(R.id.my_settings_fans_tb);
		my_settings_follow_live_tb = (ToggleButton) findViewById(R.id.my_settings_follow_live_tb);
		my_settings_follow_order_tb = (ToggleButton) findViewById(R.id.my_settings_follow_order_tb);
		my_settings_subscribe_live_tb = (ToggleButton) findViewById(R.id.my_settings_subscribe_live_tb);

		my_settings_bind_weibo = (ImageButton) findViewById(R.id.my_settings_bind_weibo);
		my_settings_bind_qq = (ImageButton) findViewById(R.id.my_settings_bind_qq);
		my_settings_bind_weixin = (ImageButton) findViewById(R.id.my_settings_bind_weixin);
		my_settings_bind_phone = (ImageButton) findViewById(R.id.my_settings_bind_phone);

		my_settings_bind_weibo_select = (ImageView) findViewById(R.id.my_settings_bind_weibo_select);
		my_settings_bind_qq_select = (ImageView) findViewById(R.id.my_settings_bind_qq_select);
		my_settings_bind_weixin_select = (ImageView) findViewById(R.id.my_settings_bind_weixin_select);
		my_settings_bind_phone_select = (ImageView) findViewById(R.id.my_settings_bind_phone_select);

		btn_my_exit = (Button) findViewById(R.id.btn_my_exit);

		loading_data_gif_rl = (RelativeLayout) findViewById(R.id.loading_data_gif_rl);
		loading_data_gif_root = (RelativeLayout) findViewById(R.id.loading_data_gif_root);
	}

	/** 初始化控件监听器 */
	private void initListener() {
		head_back.setOnClickListener(this);
		my_settings_location_tb.setOnCheckedChangeListener(this);
		my_settings_fans_tb.setOnCheckedChangeListener(this);
		my_settings_follow_live_tb.setOnCheckedChangeListener(this);
		my_settings_follow_order_tb.setOnCheckedChangeListener(this);
		my_settings_subscribe_live_tb.setOnCheckedChangeListener(this);
		my_settings_bind_weibo.setOnClickListener(this);
		my_settings_bind_qq.setOnClickListener(this);
		my_settings_bind_weixin.setOnClickListener(this);
		my_settings_bind_phone.setOnClickListener(this);
		btn_my_exit.setOnClickListener(this);

	}

	/** 控件点击事件 */
	@Override
	public void onClick(View v) {
		// Only the phone-binding case uses this intent.
		Intent it = new Intent();
		switch (v.getId()) {
		/** 返回键 */
		case R.id.head_back:
			finish();
			break;
		/** 判断用户当前身份是否为微博用户：等于3 说明采用微博方式登录。 */
		case R.id.my_settings_bind_weibo:
			// When Weibo is not the login method, a tap toggles: unbound starts SSO, bound posts
			// an unbind with type 3, the same code RelieveBindTask maps back to the Weibo
			// checkmark.
			if (application.loginType != 3) {
				if (!application.weiboBind) {
					sinaBind();
				} else {
					new RelieveBindTask(3).execute();
				}
			} else {
				showMessage(R.string.my_settings_unbind_weibo);
			}
			break;
		/** 判断用户当前身份是否为QQ：等于2 说明用户采用QQ方式登录。 */
		case R.id.my_settings_bind_qq:
			// QQ follows the same pattern, with code 2 used both for the login type and for the
			// unbind type.
			if (application.loginType != 2) {
				if (!application.qqBind) {
					tencentBind();
				} else {
					new RelieveBindTask(2).execute();
				}
			} else {
				showMessage(R.string.my_settings_unbind_qq);
			}
			break;
		case R.id.my_settings_bind_weixin:
			// WeChat uses code 4 both as the login type that blocks changes and as the unbind
			// type.
			if (application.loginType != 4) {
				if (!application.weixinBind) {
					wechatBind();
				} else {
					new RelieveBindTask(4).execute();
				}
			} else {
				showMessage(R.string.my_settings_unbind_weixin);
			}
			break;
		case R.id.my_settings_bind_phone:
			// A phone number can only be bound from here; request code 1 is the one
			// onActivityResult checks for the phone checkmark.
			if (!application.phoneBind) {
				it.setClass(mContext, BindPhoneActivity.class);
				startActivityForResult(it, 1);
			} else {
				showMessage(R.string.my_settings_unbind_phone);
			}
			break;
		/** 退出登录 */
		case R.id.btn_my_exit:
			// The local logout runs first, then AccountExitTast is started, and the activity
			// finishes without waiting for that task, which keeps using mContext and application
			// afterwards.
			AppDefaultUtil.getInstance(application, mContext).logout(null);
			new AccountExitTast().execute();
			mActivity.finish();
			break;
		}
	}

	/** 开关状态改变：位置开关保存在本地，其他开关提交后台 */
	@Override
	public void onCheckedChanged(CompoundButton view, boolean isChecked) {
		// The location switch is saved locally only; every other switch becomes a server request.
		if (view == my_settings_location_tb) {
			AppDefaultUtil.getInstance(application, mContext).saveLocation(
					isChecked);
		} else {
			// Each flip starts its own task, so quick repeated flips send one request per change.
			new SettingTask(view, isChecked).execute();
		}
	}

	/**
	 * 
	 * 处理手机绑定返回结果，并转交微博授权回调
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For request code 1, RESULT_OK shows the phone checkmark and any other result hides it.
		if (Activity.RESULT_OK == resultCode) {
			if (requestCode == 1) {
				my_settings_bind_phone_select.setVisibility(View.VISIBLE);
			}
		} else {
			if (requestCode == 1) {
				my_settings_bind_phone_select.setVisibility(View.GONE);
			}
		}

		// Forwarding lets the Weibo SSO flow finish and call AuthListener; it must stay after the
		// phone check because it receives every result.
		if (mSsoHandler != null) {
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}

	}

	/** 新浪微博的绑定 */
	private void sinaBind() {
		// Kept in a field rather than a local, since onActivityResult needs it to deliver the SSO
		// result.
		mSsoHandler = new SsoHandler(mActivity, mAuthInfo);
		mSsoHandler.authorize(new AuthListener());
	}

	/** 腾讯授权的初始化（传递上下文与监听器） */
	private void tencentBind() {
		mAppid = "YOUR_QQ_APP_ID";
		// Replaces the shared static instance on every bind attempt, whatever onCreate created.
		mTencent = Tencent.createInstance(mAppid, mContext);
		/** 用户登陆信息过期；进行登陆操作，反之进行登出再登录操作。 */
		if (!mTencent.isSessionValid()) {
			// With no valid session the login dialog is opened directly.
			mTencent.login(this, "all", loginListener);
		} else {
			// A valid session is logged out first, so the user always goes through a new login
			// instead of reusing the old session.
			mTencent.logout(this);
			mTencent.login(this, "all", loginListener);
		}
	}

	/**
	 * 
	 * 获取腾讯 openId access_token expires_in 等相关参数
	 * 
	 * @param jsonObject
	 */
	protected void initOpenidAndToken(JSONObject jsonObject) {
		// getString throws if any of the three keys is missing; the exception is caught and
		// logged, and the token and openid are set only when all three values are non-empty.
		try {
			String token = jsonObject.getString("access_token");
			String expires = jsonObject.getString("expires_in");
			String openId = jsonObject.getString("openid");
			if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires)
					&& !TextUtils.isEmpty(openId)) {
				mTencent.setAccessToken(token, expires);
				mTencent.setOpenId(openId);
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/** 获取QQ用户信息 */
	private void updateUserInfo() {
		// The request runs only with a live session and uses the current QQ token; the listener
		// ignores every outcome.
		if (mTencent != null && mTencent.isSessionValid()) {
			IUiListener listener = new IUiListener() {

				@Override
				public void onError(UiError e) {

				}

				@Override
				public void onComplete(Object response) {

				}

				@Override
				public void onCancel() {

				}
			};
			mInfo = new UserInfo(this, mTencent.getQQToken());
			mInfo.getUserInfo(listener);

		}
	}

	/** 微信绑定 */
	private void wechatBind() {
		// Two steps: OAuth verify, then a platform-info query; the openid and access_token sent to
		// the server come from the verify bundle, not from the info map.
		wxController.doOauthVerify(mContext, SHARE_MEDIA.WEIXIN,
				new SocializeListeners.UMAuthListener() {
					@Override
					public void onComplete(final Bundle values, SHARE_MEDIA platform) {
						MySettingsActivity.this.showMessage("授权完成");
						// 获取相关授权信息
						wxController.getPlatformInfo(mContext,
								SHARE_MEDIA.WEIXIN, new SocializeListeners.UMDataListener() {
									@Override
									public void onStart() {
										MySettingsActivity.this
												.showMessage("获取平台数据开始...");
									}

									@Override
									public void onComplete(int status,
											Map<String, Object> info) {
										// Binding goes ahead only on status 200 with a non-null
										// info map.
										if (status == 200 && info != null) {
											// values is the final bundle captured from the
											// enclosing onComplete.
											String openid = values
													.getString("openid");
											String accessToken = values
													.getString("access_token");
											new WechatBindTask(openid,
													accessToken).execute();
											Log.i(TAG, "wechatBind openid="
													+ openid);
										} else {
											// Any other status is only logged, and no message is
											// shown to the user.
											Log.e("TestData", "wechatBind 发生错误："
													+ status);
										}
									}
								});
					}

					@Override
					public void onError(SocializeException e,
							SHARE_MEDIA platform) {
						e.printStackTrace();
						Log.e(TAG, e.getMessage() + "    platform=" + platform);
						MySettingsActivity.this.showMessage("授权错误");
					}

					@Override
					public void onCancel(SHARE_MEDIA platform) {

					}

					@Override
					public void onStart(SHARE_MEDIA platform) {
						MySettingsActivity.this.showMessage("授权开始");
					}
				});
	}

	/**
	 *          通知设置修改提交后台 
	 * 
	 **/
	private class SettingTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Stays null when the view matches none of the four switches, in which case doInBackground
		 * sends nothing.
		 */
		Integer settingType = null;
		Integer settingState;
		private String errorString;

		/**
		 * Maps the switch to a type code: fans 1, follow live 2, follow order 3, subscribe live 4;
		 * checked gives state 1, unchecked 0. Example: turning off follow order gives settingType
		 * 3 and settingState 0.
		 */
		public SettingTask(CompoundButton view, boolean isChecked) {
			if (isChecked) {
				settingState = 1;
			} else {
				settingState = 0;
			}
			if (view == my_settings_fans_tb) {
				settingType = 1;
			} else if (view == my_settings_follow_live_tb) {
				settingType = 2;
			} else if (view == my_settings_follow_order_tb) {
				settingType = 3;
			} else if (view == my_settings_subscribe_live_tb) {
				settingType = 4;
			}
		}

		@Override
		protected Boolean doInBackground(Void... param) {
			if (settingType != null) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("token", application.token);
				// Both values go to the server as strings, for example "3" and "0".
				map.put("settingType", settingType.toString());
				map.put("setting", settingState.toString());
				try {
					// Any failure arrives as an exception; errorCodeInstance turns it into the
					// text shown by onPostExecute.
					application.downloadInstance.download(
							application.url_account_setting_update, map,
							HttpRequestType.Post, null);
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
					errorString = application.errorCodeInstance
							.getErrorString(e);
					return false;
				}
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// On success only the field matching the type code changes, so type 3 with state 0
			// becomes setFollowedSubscribeLive("0"); the updated object is then published on
			// VideoApplication.setting.
			if (result) {
				if (settingType == 1)
					setting.setNewFans(settingState.toString());
				else if (settingType == 2)
					setting.setFollowedLive(settingState.toString());
				else if (settingType == 3)
					setting.setFollowedSubscribeLive(settingState.toString());
				else if (settingType == 4)
					setting.setSubscribeLive(settingState.toString());
				VideoApplication.setting = setting;
			} else {
				showMessage(errorString);
			}

		}

	}

	/** 微博WeiboAuthListener监听 */
	private class AuthListener implements WeiboAuthListener {

		@Override
		public void onComplete(Bundle values) {
			// Builds the token from the bundle returned by the SSO flow.
			mAccessToken = Oauth2AccessToken.parseAccessToken(values);
			if (mAccessToken.isSessionValid()) {
				/** 保存Token */
				AccessTokenKeeper.writeAccessToken(mContext, mAccessToken);
				// The token is saved first because WeiboBindTask reads it back from
				// AccessTokenKeeper in onPreExecute rather than taking it as a parameter.
				new WeiboBindTask().execute();
			} else {
				// If authorization returned a code but no valid session, the code is added to the
				// failure message.
				String code = values.getString("code");
				String message = getString(R.string.weibo_toast_auth_failed);
				if (!TextUtils.isEmpty(code)) {
					message = message + "\nObtained the code: " + code;
				}
				showMessage(message);
			}

		}

		@Override
		public void onCancel() {

		}

		@Override
		public void onWeiboException(WeiboException e) {
			showMessage(R.string.weibo_toast_auth_failed);
		}

	}

	/** 微博绑定请求后台 */
	private class WeiboBindTask extends AsyncTask<Void, Void, Integer> {
		private String errorString;

		@Override
		protected void onPreExecute() {
			showLoadingDataGif(loading_data_gif_rl, loading_data_gif_root);
			mAccessToken = AccessTokenKeeper.readAccessToken(mContext);
			// Runs on the UI thread before doInBackground, so the background request sees the
			// token just saved.
			accessToken = mAccessToken.getToken();
		}

		/**
		 * Result codes that onPostExecute switches on; the other bind tasks use the same two
		 * values.
		 */
		private final int STATE_FINISH = 0;
		private final int STATE_EXCEPTION = 1;
		private String accessToken;

		@Override
		protected Integer doInBackground(Void... s) {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("accessToken", accessToken);
			params.put("token", application.token);
			try {
				application.downloadInstance.download(
						application.url_account_bindingweibo, params,
						HttpRequestType.Post, null);

			} catch (Exception e) {
				errorString = application.errorCodeInstance.getErrorString(e);
				Log.d(TAG, e.getMessage(), e);
				return STATE_EXCEPTION;
			}
			return STATE_FINISH;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Cleared first, so later activity results are no longer forwarded to the finished SSO
			// flow.
			mSsoHandler = null;
			// On success the checkmark is shown and reflushData hides the loading view; on failure
			// the loading view is hidden here and the error appears in the shared dialog.
			switch (result) {
			case STATE_FINISH:
				my_settings_bind_weibo_select.setVisibility(View.VISIBLE);
				reflushData();
				break;
			case STATE_EXCEPTION:
				cancelLoadingDataGif(loading_data_gif_rl, loading_data_gif_root);
				my_settings_bind_weibo_select.setVisibility(View.GONE);
				if (bd == null) {
					bd = new HuzAlertDialog.Builder(mContext);
				}
				bd.setMessage(errorString);
				bd.setNegativeButton(R.string.dialog_ok, null);
				bd.show();
				break;
			}
		}

		/**
		 * Hides the loading view and saves the Weibo bind flag as true.
		 */
		private void reflushData() {
			cancelLoadingDataGif(loading_data_gif_rl, loading_data_gif_root);
			AppDefaultUtil.getInstance(application, mContext).saveWeiboBind(
					true);
		}

	}

	/** WeixinBindTask绑定微信 */
	private class WechatBindTask extends AsyncTask<Void, Void, Integer> {
		private final int STATE_FINISH = 0;
		private final int STATE_EXCEPTION = 1;
		private String openid;
		private String accessToken;
		private String errorString;

		/**
		 * The openid and token come from the WeChat verify bundle in wechatBind.
		 */
		public WechatBindTask(String openid, String accessToken) {
			this.openid = openid;
			this.accessToken = accessToken;
		}

		@Override
		protected void onPreExecute() {
			showLoadingDataGif(loading_data_gif_rl, loading_data_gif_root);
		}

		@Override
		protected Integer doInBackground(Void... s) {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("accessToken", accessToken);
			// Unlike the Weibo and QQ requests, this one also sends the openid.
			params.put("openId", openid);
			params.put("token", application.token);
			try {
				application.downloadInstance.download(
						application.url_account_bindingweixin, params,
						HttpRequestType.Post, null);
			} catch (Exception e) {
				errorString = application.errorCodeInstance.getErrorString(e);
				Log.d(TAG, e.getMessage(), e);
				return STATE_EXCEPTION;
			}
			return STATE_FINISH;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Here the loading view is hidden before branching, so reflushData only has to save
			// the flag.
			cancelLoadingDataGif(loading_data_gif_rl, loading_data_gif_root);
			switch (result) {
			case STATE_FINISH:
				my_settings_bind_weixin_select.setVisibility(View.VISIBLE);
				reflushData();
				break;
			case STATE_EXCEPTION:
				my_settings_bind_weixin_select.setVisibility(View.GONE);
				if (bd == null) {
					bd = new HuzAlertDialog.Builder(mContext);
				}
				bd.setMessage(errorString);
				bd.setNegativeButton(R.string.dialog_ok, null);
				bd.show();
				break;
			}
		}

		private void reflushData() {
			AppDefaultUtil.getInstance(application, mContext).saveWeixinBind(
					true);
		}
	}

	/** QQ登录监听 */
	private class BaseUiListener implements IUiListener {

		@Override
		public void onComplete(Object response) {

			// Binding starts only when the SDK holds an access token after login; errors and
			// cancellation are ignored.
			if (mTencent.getAccessToken() != null) {
				new TencentBindTask().execute();
			}
		}

		/**
		 * Does nothing in this class; loginListener overrides it.
		 */
		protected void doComplete(JSONObject values) {
		}

		@Override
		public void onError(UiError e) {

		}

		@Override
		public void onCancel() {

		}

	}

	/** 腾讯QQ授权然后后台绑定请求 */
	private class TencentBindTask extends AsyncTask<Void, Void, Integer> {
		private final int STATE_FINISH = 0;
		private final int STATE_EXCEPTION = 1;
		private String errorString;

		@Override
		protected void onPreExecute() {
			showLoadingDataGif(loading_data_gif_rl, loading_data_gif_root);
		}

		@Override
		protected Integer doInBackground(Void... s) {
			Map<String, Object> params = new HashMap<String, Object>();
			// The token is read from the shared mTencent on the background thread at request time.
			params.put("accessToken", mTencent.getAccessToken());
			params.put("token", application.token);
			try {
				application.downloadInstance.download(
						application.url_account_bindingqq, params,
						HttpRequestType.Post, null);
			} catch (Exception e) {
				errorString = application.errorCodeInstance.getErrorString(e);
				Log.d(TAG, e.getMessage(), e);
				return STATE_EXCEPTION;
			}
			return STATE_FINISH;
		}

		@Override
		protected void onPostExecute(Integer result) {
			cancelLoadingDataGif(loading_data_gif_rl, loading_data_gif_root);
			switch (result) {
			case STATE_FINISH:
				my_settings_bind_qq_select.setVisibility(View.VISIBLE);
				reflushData();
				break;
			case STATE_EXCEPTION:
				my_settings_bind_qq_select.setVisibility(View.GONE);
				if (bd == null) {
					bd = new HuzAlertDialog.Builder(mContext);
				}
				bd.setMessage(errorString);
				bd.setNegativeButton(R.string.dialog_ok, null);
				bd.show();
				break;
			}
		}

		private void reflushData() {
			AppDefaultUtil.getInstance(application, mContext).saveQQBind(true);
		}

	}

	/**
	 * 解除第三方绑定
	 */
	private class RelieveBindTask extends AsyncTask<Void, Void, Integer> {
		private final int STATE_FINISH = 0;
		private final int STATE_EXCEPTION = 1;
		private String errorString;
		private int type;

		/**
		 * type is the platform code: 2 QQ, 3 Weibo, 4 WeChat.
		 */
		public RelieveBindTask(int type) {
			this.type = type;
		}

		@Override
		protected Integer doInBackground(Void... param) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("token", application.token);
			// Sent as a string, for example "3" to unbind Weibo.
			map.put("type", type + "");
			try {
				application.downloadInstance.download(
						application.url_account_unbinding, map,
						HttpRequestType.Post, null);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				errorString = application.errorCodeInstance.getErrorString(e);
				return STATE_EXCEPTION;
			}
			return STATE_FINISH;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Success hides the matching checkmark and saves its flag as false; failure shows the
			// checkmark again, since the account is still bound, and shows the error. This task
			// shows no loading view.
			switch (result) {
			case STATE_FINISH:
				if (type == 3)
					my_settings_bind_weibo_select.setVisibility(View.GONE);
				else if (type == 2)
					my_settings_bind_qq_select.setVisibility(View.GONE);
				else if (type == 4)
					my_settings_bind_weixin_select.setVisibility(View.GONE);
				reflushData();
				break;
			case STATE_EXCEPTION:
				if (type == 3)
					my_settings_bind_weibo_select.setVisibility(View.VISIBLE);
				else if (type == 2)
					my_settings_bind_qq_select.setVisibility(View.VISIBLE);
				else if (type == 4)
					my_settings_bind_weixin_select.setVisibility(View.VISIBLE);
				showMessage(errorString);
				break;
			}
		}

		private void reflushData() {
			AppDefaultUtil appDefaultUtil = AppDefaultUtil.getInstance(
					application, mContext);
			// Only the flag for this task's type is cleared; any other type saves nothing.
			if (type == 3)
				appDefaultUtil.saveWeiboBind(false);
			else if (type == 2)
				appDefaultUtil.saveQQBind(false);
			else if (type == 4)
				appDefaultUtil.saveWeixinBind(false);
		}
	}

	/**
	 * Posts the exit request with the terminal type, session token, network type and push client
	 * id, then saves whatever token the server returns.
	 */
	private class AccountExitTast extends AsyncTask<String, Void, Boolean> {
		private String clientid;
		private String token = "";

		@Override
		protected void onPreExecute() {
			// Push is initialized before the client id is read; a null id is later sent as an
			// empty pushToken.
			PushManager.getInstance().initialize(mContext);
			clientid = PushManager.getInstance().getClientid(mContext);
		}

		@Override
		protected Boolean doInBackground(String... s) {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("terminalType", VideoApplication.TERMINALTYPE);
			params.put("token", application.token);
			params.put("network",
					NetworkUtil.getCurrentNetworkIntType(mContext));
			if (clientid == null)
				params.put("pushToken", "");
			else
				params.put("pushToken", clientid);
			// The TypeToken keeps the generic SuperModel<String> type, so the download can decode
			// the response data as a String.
			Type type = new TypeToken<SuperModel<String>>() {
			}.getType();
			SuperModel<String> superModel;
			try {
				superModel = (SuperModel<String>) application.downloadInstance.download(
						application.url_account_exit, params,
						HttpRequestType.Post, type);
				// When the response carries data, that string becomes the token saved in
				// onPostExecute.
				if ((superModel != null) && (superModel.getData() != null)) {
					token = superModel.getData();
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}

			// Always true, so onPostExecute always saves a token; after an exception or empty data
			// that token is the initial "".
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				AppDefaultUtil.getInstance(application, mContext).saveToken(
						token);
			}
		}
	}
}
