/*
 * Clicks are routed by view id either to phone-field checks or to one of three SDK authorisations.
 * Every path ends by building a LoginTask with a login type code and either the phone and password
 * or a platform token. Weibo and QQ return their results through onActivityResult, which forwards
 * them to the SsoHandler and Tencent objects, so those objects must exist before a result arrives.
 * LoginTask shows the loading overlay, posts in the background, then stores the user and closes
 * the screen, or shows the mapped error text through the shared dialog builder bd. onResume closes
 * the screen if a login already happened elsewhere, and dispatchTouchEvent hides the keyboard on
 * taps outside the focused field.
 */
package com.bratanor.liveshare.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.igexin.sdk.PushManager;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.bratanor.liveshare.VideoApplication;
import com.bratanor.liveshare.bean.SuperModel;
import com.bratanor.liveshare.bean.User;
import com.bratanor.liveshare.customeView.HuzAlertDialog;
import com.bratanor.liveshare.httprequest.HttpRequestType;
import com.bratanor.liveshare.util.AccessTokenKeeper;
import com.bratanor.liveshare.util.AppDefaultUtil;
import com.bratanor.liveshare.util.BaseTools;
import com.bratanor.liveshare.util.NetworkUtil;
import com.bratanor.liveshare.util.StringUtil;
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
 * 登录页面
 * 
 * Logs in with phone and password, or with a Weibo, QQ or WeChat account. The reply's User is
 * saved as the default user (AppDefaultUtil.saveDefaultUser) and the screen closes; the calling
 * screens pick up the new session in their onResume.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {
	private final static String TAG = "LoginActivity";
	/** loginType codes, the same as url_account_unbinding and MySettingsActivity use. */
	private final static int LOGIN_PHONE = 1;
	private final static int LOGIN_QQ = 2;
	private final static int LOGIN_WEIBO = 3;
	private final static int LOGIN_WECHAT = 4;

	private VideoApplication application;
	private Context mContext;
	private TextView head_back, head_title, head_right_txt;
	private EditText et_login_name, et_password;
	private TextView tv_forget_password;
	private Button bt_login;
	private Button sina_microblog, tencent_qq, wechat;
	private RelativeLayout loading_data_gif_rl;
	private RelativeLayout loading_data_gif_root;
	private AlertDialog.Builder bd;
	private String phone, password;

	/** 新浪微博认证需要 */
	private AuthInfo mAuthInfo;
	/**
	 * Built from the Weibo callback bundle; only a token whose session is valid is saved and sent
	 * to the server.
	 */
	private Oauth2AccessToken mAccessToken;
	/**
	 * Stays null until the first Weibo click and is replaced on each click; onActivityResult
	 * checks for null before forwarding.
	 */
	private SsoHandler mSsoHandler;

	/** 腾讯QQ */
	private Tencent mTencent;
	/**
	 * The same listener is given to login and to onActivityResultData, so a QQ result that comes
	 * back through the activity still reaches LoginTask.
	 */
	private IUiListener qqLoginListener = new IUiListener() {
		@Override
		public void onComplete(Object response) {
			// The token is stored first so that getAccessToken below reads it; if the response is
			// not a JSON object, whatever the Tencent instance already holds is sent.
			if (response instanceof JSONObject) {
				initOpenidAndToken((JSONObject) response);
			}
			if (mTencent.getAccessToken() != null) {
				new LoginTask(LOGIN_QQ, mTencent.getAccessToken(), null).execute();
			}
		}

		// onError and onCancel do nothing, so a failed or cancelled QQ login leaves the screen as
		// it was, with no message.
		@Override
		public void onError(UiError e) {
		}

		@Override
		public void onCancel() {
		}
	};

	/** 微信 */
	private UMSocialService wxController;
	private UMWXHandler wxHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initView, or every findViewById there returns null.
		setContentView(R.layout.my_login);
		application = (VideoApplication) getApplication();
		mContext = this;
		// One builder is shared by the network alert and LoginTask's error dialog; each use
		// overwrites the message and button before show().
		bd = new HuzAlertDialog.Builder(mContext);
		initView();
		initListener();
		/** 加载的微博 */
		mAuthInfo = new AuthInfo(this, "YOUR_WEIBO_APP_KEY",
				"https://api.weibo.com/oauth2/default.html",
				"email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
		/** 加载QQ项目 */
		mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", mContext);
		/** 微信项目 */
		wxController = UMServiceFactory.getUMSocialService("com.umeng.login");
		wxHandler = new UMWXHandler(mContext, "YOUR_WEIXIN_APP_ID",
				"YOUR_WEIXIN_APP_SECRET");
		// Registers the WeChat handler with the social SDK here, before any doOauthVerify call on
		// wxController needs it.
		wxHandler.addToSocialSDK();
	}

	private void initView() {
		head_back = (TextView) findViewById(R.id.head_back);
		head_back.setVisibility(View.VISIBLE);
		head_title = (TextView) findViewById(R.id.head_title_txt);
		head_title.setText(getString(R.string.login_label));
		head_title.setVisibility(View.VISIBLE);
		head_right_txt = (TextView) findViewById(R.id.head_right_txt);
		head_right_txt.setText(getString(R.string.register_label));
		head_right_txt.setVisibility(View.VISIBLE);
		et_login_name = (EditText) findViewById(R.id.et_login_name);
		et_password = (EditText) findViewById(R.id.et_password);
		tv_forget_password = (TextView) findViewById(R.id.tv_forget_password);
		bt_login = (Button) findViewById(R.id.bt_login);
		sina_microblog = (Button) findViewById(R.id.sina_microblog);
		tencent_qq = (Button) findViewById(R.id.tencent_qq);
		wechat = (Button) findViewById(R.id.wechat);
		loading_data_gif_rl = (RelativeLayout) findViewById(R.id.loading_data_gif_rl);
		loading_data_gif_root = (RelativeLayout) findViewById(R.id.loading_data_gif_root);
		// The last phone that logged in; third-party logins store "" here.
		et_login_name.setText(AppDefaultUtil.getInstance(application, mContext).getLoginName());
	}

	private void initListener() {
		head_back.setOnClickListener(this);
		head_right_txt.setOnClickListener(this);
		tv_forget_password.setOnClickListener(this);
		bt_login.setOnClickListener(this);
		sina_microblog.setOnClickListener(this);
		tencent_qq.setOnClickListener(this);
		wechat.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent it;
		switch (v.getId()) {
		case R.id.head_back:
			finish();
			break;
		case R.id.head_right_txt: // 注册
			// PhoneRegister's own "login" opens a fresh LoginActivity, so this one closes.
			it = new Intent(mContext, PhoneRegister.class);
			startActivity(it);
			finish();
			break;
		case R.id.tv_forget_password: // 忘记密码
			it = new Intent(mContext, ForgetPasswordActivity.class);
			startActivity(it);
			break;
		case R.id.bt_login: // 登录
			phoneLogin();
			break;
		case R.id.sina_microblog:
			sinaLogin();
			break;
		case R.id.tencent_qq:
			tencentLogin();
			break;
		case R.id.wechat:
			wechatLogin();
			break;
		default:
			break;
		}
	}

	/**
	 * 手机号登录: the checks run in order and only the first failing one is shown.
	 */
	private void phoneLogin() {
		// Both fields are trimmed, so spaces alone count as empty, and a password's leading or
		// trailing spaces are not sent.
		phone = et_login_name.getText().toString().trim();
		password = et_password.getText().toString().trim();
		if ("".equals(phone)) {
			BaseTools.showMessage(R.string.login_name_alert, mContext);
		} else if ("".equals(password)) {
			BaseTools.showMessage(R.string.login_password_alert, mContext);
		} else if (phone.length() < 11) {
			BaseTools.showMessage(R.string.register_phonenumlen_alert, mContext);
		} else if (!StringUtil.isPhone(phone)) {
			BaseTools.showMessage(R.string.register_phonenum_format, mContext);
		} else if (password.length() < 6) {
			BaseTools.showMessage(R.string.my_password_verify, mContext);
		} else if (!StringUtil.isPassword(password)) {
			BaseTools.showMessage(R.string.my_password_char, mContext);
		} else if (NetworkUtil.isNetworkAvailable(this)) {
			new LoginTask(phone, password).execute();
		} else {
			bd.setMessage(R.string.network_invalide);
			bd.setNegativeButton(R.string.dialog_ok, null);
			bd.show();
		}
	}

	/** 新浪微博登录 */
	private void sinaLogin() {
		// A new handler is made on each click, and onActivityResult uses the latest one to finish
		// the authorisation.
		mSsoHandler = new SsoHandler(this, mAuthInfo);
		mSsoHandler.authorize(new AuthListener());
	}

	/** 腾讯QQ登录 */
	private void tencentLogin() {
		// A valid session is logged out first, so every click asks for a new authorisation and the
		// listener receives a fresh token.
		if (mTencent.isSessionValid()) {
			mTencent.logout(this);
		}
		mTencent.login(this, "all", qqLoginListener);
	}

	/** Keeps the token, expiry and openid of a QQ login in the Tencent instance. */
	private void initOpenidAndToken(JSONObject jsonObject) {
		try {
			// getString throws when a key is missing; the catch below logs it and leaves the
			// Tencent token and openid unchanged.
			String token = jsonObject.getString("access_token");
			String expires = jsonObject.getString("expires_in");
			String openId = jsonObject.getString("openid");
			// All three values must be non-empty; otherwise nothing is stored and onComplete falls
			// back to any token already held.
			if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires)
					&& !TextUtils.isEmpty(openId)) {
				mTencent.setAccessToken(token, expires);
				mTencent.setOpenId(openId);
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/** 微信登录: authorise, then read the profile; the openid and token come from the authorisation. */
	private void wechatLogin() {
		wxController.doOauthVerify(mContext, SHARE_MEDIA.WEIXIN,
				new SocializeListeners.UMAuthListener() {
					@Override
					public void onComplete(final Bundle values, SHARE_MEDIA platform) {
						wxController.getPlatformInfo(mContext, SHARE_MEDIA.WEIXIN,
								new SocializeListeners.UMDataListener() {
									@Override
									public void onStart() {
									}

									@Override
									public void onComplete(int status, Map<String, Object> info) {
										// values is the bundle from the outer authorisation
										// callback; the profile map info is only checked for null,
										// and its fields are not sent.
										if (status == 200 && info != null && values != null) {
											// Only this path passes an openId, so only a WeChat
											// login adds the openId parameter.
											new LoginTask(LOGIN_WECHAT,
													values.getString("access_token"),
													values.getString("openid")).execute();
										} else {
											Log.e(TAG, "wechatLogin status=" + status);
											showMessage(R.string.login_wechat_alert);
										}
									}
								});
					}

					@Override
					public void onError(SocializeException e, SHARE_MEDIA platform) {
						Log.e(TAG, e.getMessage() + "    platform=" + platform);
						showMessage(R.string.login_wechat_alert);
					}

					// A cancelled WeChat authorisation shows no message.
					@Override
					public void onCancel(SHARE_MEDIA platform) {
					}

					@Override
					public void onStart(SHARE_MEDIA platform) {
					}
				});
	}

	/** 微博WeiboAuthListener监听 */
	private class AuthListener implements WeiboAuthListener {

		@Override
		public void onComplete(Bundle values) {
			mAccessToken = Oauth2AccessToken.parseAccessToken(values);
			if (mAccessToken.isSessionValid()) {
				/** 保存Token */
				AccessTokenKeeper.writeAccessToken(mContext, mAccessToken);
				// openId is null here, so doInBackground leaves it out of the parameters.
				new LoginTask(LOGIN_WEIBO, mAccessToken.getToken(), null).execute();
			} else {
				// On an invalid session, the bundle's code, if there is one, is appended to the
				// failure text.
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
			showMessage(R.string.weibo_toast_auth_canceled);
		}

		@Override
		public void onWeiboException(WeiboException e) {
			showMessage(R.string.weibo_toast_auth_failed);
		}
	}

	/**
	 * 登录请求: POST url_account_login, with telNum and passwd for a phone login, or with loginType
	 * and the platform's accessToken (and openId for WeChat) for a third-party login.
	 */
	private class LoginTask extends AsyncTask<Void, Void, Integer> {
		/**
		 * Results of doInBackground: STATE_FINISH also covers a reply without user data, and
		 * STATE_EXCEPTION means errorString is set.
		 */
		private final int STATE_FINISH = 0;
		private final int STATE_EXCEPTION = 1;
		private String errorString;
		private User userInfo;
		private int loginType;
		private String telNum, passwd;
		private String accessToken, openId;
		/**
		 * Read in onPreExecute on the UI thread and used in doInBackground.
		 */
		private String clientid; // 个推的ClientID

		public LoginTask(String telNum, String passwd) {
			this.loginType = LOGIN_PHONE;
			this.telNum = telNum;
			this.passwd = passwd;
		}

		public LoginTask(int loginType, String accessToken, String openId) {
			this.loginType = loginType;
			this.accessToken = accessToken;
			this.openId = openId;
		}

		@Override
		protected void onPreExecute() {
			// The push client is initialised before the request; if its client id is not ready
			// yet, doInBackground sends an empty pushToken.
			PushManager.getInstance().initialize(mContext);
			clientid = PushManager.getInstance().getClientid(mContext);
			// The keyboard is hidden so it does not cover the loading overlay.
			hideInputManager();
			showLoadingDataGif(loading_data_gif_rl, loading_data_gif_root);
		}

		@SuppressWarnings("unchecked")
		@Override
		protected Integer doInBackground(Void... args) {
			Map<String, Object> params = new HashMap<String, Object>();
			// Phone logins send telNum and passwd; other logins send the type as a string, e.g.
			// "3" for Weibo, plus the platform token.
			if (loginType == LOGIN_PHONE) {
				params.put("telNum", telNum);
				params.put("passwd", passwd);
			} else {
				params.put("loginType", loginType + "");
				params.put("accessToken", accessToken);
				if (openId != null) {
					params.put("openId", openId);
				}
			}
			// These four parameters go with every login type.
			params.put("terminalType", VideoApplication.TERMINALTYPE);
			params.put("token", application.token);
			params.put("network", NetworkUtil.getCurrentNetworkIntType(mContext));
			if (clientid == null) {
				params.put("pushToken", "");
			} else {
				params.put("pushToken", clientid);
			}
			// Gives the downloader the generic type SuperModel<User>, so the reply's data is
			// parsed as a User.
			Type type = new TypeToken<SuperModel<User>>() {
			}.getType();
			try {
				// A null model or null data is not treated as an error: the task still returns
				// STATE_FINISH with userInfo null, and reflushData then does nothing.
				SuperModel<User> model = (SuperModel<User>) application.downloadInstance.download(
						application.url_account_login, params, HttpRequestType.Post, type);
				if (model != null && model.getData() != null) {
					userInfo = model.getData();
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				// Maps the exception to a message for the dialog shown in onPostExecute.
				errorString = application.errorCodeInstance.getErrorString(e);
				return STATE_EXCEPTION;
			}
			return STATE_FINISH;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The overlay is hidden for both outcomes before anything else runs.
			cancelLoadingDataGif(loading_data_gif_rl, loading_data_gif_root);
			switch (result) {
			case STATE_FINISH:
				reflushData();
				break;
			case STATE_EXCEPTION:
				// No dialog is shown once the activity is finishing, since it would attach to a
				// closing window.
				if (!isFinishing()) {
					// Guards the builder in case it is null; bd is otherwise set in onCreate.
					if (bd == null) {
						bd = new HuzAlertDialog.Builder(mContext);
					}
					bd.setMessage(errorString);
					bd.setNegativeButton(R.string.dialog_ok, null);
					bd.show();
				}
				break;
			}
		}

		/** 把用户信息写本地 */
		private void reflushData() {
			// A reply without a user leaves the user logged out, so the screen stays open.
			if (userInfo == null) {
				return;
			}
			AppDefaultUtil appDefaultUtil = AppDefaultUtil.getInstance(application, mContext);
			// Only a phone is kept as loginName: getLoginName() pre-fills the phone box.
			appDefaultUtil.saveDefaultUser(userInfo, loginType == LOGIN_PHONE ? telNum : "", loginType);
			finish();
		}
	}

	/***
	 * 隐藏输入法
	 */
	private void hideInputManager() {
		// With no focused view there is no window token, so there is nothing to hide.
		View v = getCurrentFocus();
		if (v != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * 转交微博与QQ的授权回调
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is passed to both SDK handlers; mSsoHandler is null until the first Weibo
		// click.
		if (mSsoHandler != null) {
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
		if (mTencent != null) {
			mTencent.onActivityResultData(requestCode, resultCode, data, qqLoginListener);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// ForgetPasswordActivity logs the user in and comes back here; nothing is left to do then.
		if (application.loginState == 1) {
			finish();
		}
	}

	/*
	 * 对于点击事件的处理,主要是处理当前EditText焦点的取消,并且隐藏键盘;
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Only a press starts the keyboard check; the event is still dispatched normally
		// afterwards.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			// BaseTools decides from the focused view and the touch position whether the tap falls
			// outside the input.
			if (BaseTools.isShouldHideInput(v, ev)) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
			return super.dispatchTouchEvent(ev);
		}
		// 必不可少，否则所有的组件都不会有TouchEvent了
		if (getWindow().superDispatchTouchEvent(ev)) {
			return true;
		}
		// Events that the window's views do not consume go to the activity's onTouchEvent.
		return onTouchEvent(ev);
	}
}
