/*
 * Runs the password-reset screen. The user enters a phone number and requests an SMS code through
 * PhoneCode, or fills in the code and a new password and submits them through ForgetPwdTask.
 * PhoneCode starts a 60-second resend countdown: a Timer thread decrements the shared volatile
 * `time` and posts each value to `handler`, which updates the button on the main thread. onDestroy
 * passes the remaining countdown to AppDefaultUtil, and onResume rebuilds it from an end time and
 * a flag stored in the first preference file. The input fields are copied into `phone`, `captcha`
 * and `password` on the UI thread before each task starts, and the tasks read those copies in the
 * background.
 */
package com.bratanor.liveshare.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.bratanor.liveshare.activity.R;
import com.bratanor.liveshare.VideoApplication;
import com.bratanor.liveshare.bean.SuperModel;
import com.bratanor.liveshare.bean.User;
import com.bratanor.liveshare.customeView.HuzAlertDialog;
import com.bratanor.liveshare.httprequest.HttpRequestType;
import com.bratanor.liveshare.util.AppDefaultUtil;
import com.bratanor.liveshare.util.BaseTools;
import com.bratanor.liveshare.util.NetworkUtil;
import com.bratanor.liveshare.util.PreferenceUtil;
import com.bratanor.liveshare.util.StringUtil;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 忘记密码页面
 */
public class ForgetPasswordActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * A null value means no countdown is running. onResume restores a countdown only in that case,
	 * and PhoneCode's failure branch sets it back to null.
	 */
	private Timer timer;
	private final static String TAG = "ForgetPasswordActivity";
	/**
	 * These four values are copied from the inputs when a button is tapped. The background tasks
	 * read the copies, not the EditTexts.
	 */
	private String captcha;// 验证码
	private String phone;// 手机号
	private String password;// 新密码
	private String affirm_password;// 确认密码
	private VideoApplication application;
	private TextView head_back; // 左上角返回控件
	private TextView head_title;// 标题
	private Context mContext;
	private EditText et_phone, et_captcha, // 手机号, 验证码
			et_password, // 新密码
			et_affirm_password; // 确认密码
	private TextView forget_phone_prompts; // 提示控件
	private Button complete, send_code;
	/**
	 * One dialog builder is shared by the network-error dialog and both tasks' error dialogs. Each
	 * use sets its message and button again before show().
	 */
	private AlertDialog.Builder bd;
	/**
	 * Filled in ForgetPwdTask.onPreExecute and sent as `pushToken` in that task's request.
	 */
	private String clientid;
	private RelativeLayout loading_data_gif_rl;
	private RelativeLayout loading_data_gif_root;
	/**
	 * Preference file names. Only index 0 is used here, to read back the saved countdown.
	 */
	String[] shareKey ;
	// 显示的时间
	private volatile int time;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forget_password);
		application = (VideoApplication) getApplication();
		mContext = ForgetPasswordActivity.this;
		bd = new HuzAlertDialog.Builder(mContext);
		// Loaded in onCreate so the array is ready when onResume first runs, which comes after
		// onCreate.
		shareKey = mContext.getResources().getStringArray(R.array.share_perference_key);
		initView();
		initListener();
	}

	/**
	 * 设置控件
	 */
	private void initView() {
		head_back = (TextView) findViewById(R.id.head_back);
		head_back.setVisibility(View.VISIBLE);
		head_title = (TextView) findViewById(R.id.head_title_txt);
		head_title.setText(getString(R.string.forget_label));
		head_title.setVisibility(View.VISIBLE);
		forget_phone_prompts = (TextView) findViewById(R.id.forget_phone_prompts);
		complete = (Button) findViewById(R.id.bt_forget_password);
		et_phone = (EditText) findViewById(R.id.et_forget_phonename);
		et_captcha = (EditText) findViewById(R.id.et_forget_code);
		et_password = (EditText) findViewById(R.id.et_forget_pwd);
		et_affirm_password = (EditText) findViewById(R.id.et_forget_pwd_again);
		send_code = (Button) findViewById(R.id.forget_code_get);
		loading_data_gif_rl = (RelativeLayout) findViewById(R.id.loading_data_gif_rl);
		loading_data_gif_root = (RelativeLayout) findViewById(R.id.loading_data_gif_root);
	}

	/**
	 * 设置监听事件
	 */
	private void initListener() {
		head_back.setOnClickListener(this);
		complete.setOnClickListener(this);
		send_code.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head_back:
			finish();
			break;
		case R.id.forget_code_get:
			obtainCode();
			break;
		case R.id.bt_forget_password:
			completeData();
			break;
		}
	}

	/**
	 * 获取验证码
	 */
	private void obtainCode() {
		// The phone number is stored in the field because PhoneCode.doInBackground reads it from
		// there.
		phone = et_phone.getText().toString().trim();
		forget_phone_prompts.setVisibility(View.VISIBLE);
		// The first check that fails sets the prompt. The request starts only when the number is
		// non-empty, has at least 11 characters and passes StringUtil.isPhone.
		if ("".equals(phone)) {
			forget_phone_prompts.setText(getString(R.string.register_phone_alert));
		} else if (phone.length() < 11) {
			forget_phone_prompts.setText(getString(R.string.register_phonenumlen_alert));
		} else if (!StringUtil.isPhone(phone)) {
			forget_phone_prompts.setText(getString(R.string.register_phonenum_format));
		} else {
			forget_phone_prompts.setVisibility(View.GONE);
			new PhoneCode().execute();
		}
	}

	/**
	 * 获取输入的数据
	 */
	private void completeData() {
		// The phone number is read again here, because the user may have edited it after
		// requesting the code.
		captcha = et_captcha.getText().toString().trim();
		password = et_password.getText().toString().trim();
		affirm_password = et_affirm_password.getText().toString().trim();
		phone = et_phone.getText().toString().trim();
		forget_phone_prompts.setVisibility(View.VISIBLE);
		// The checks run in order and stop at the first failure. For example, with a valid phone
		// number, a non-empty code and the password "abc12" (5 characters), the length message is
		// shown, and neither the character check nor the match check runs.
		if ("".equals(phone)) {
			forget_phone_prompts.setText(getString(R.string.register_phone_alert));
		} else if (phone.length() < 11) {
			forget_phone_prompts.setText(getString(R.string.register_phonenumlen_alert));
		} else if (!StringUtil.isPhone(phone)) {
			forget_phone_prompts.setText(getString(R.string.register_phonenum_format));
		} else if ("".equals(captcha)) {
			forget_phone_prompts.setText(getString(R.string.register_code_alert));
		} else if (password.length() < 6) {
			forget_phone_prompts.setText(getString(R.string.my_password_verify));
		} else if (!StringUtil.isPassword(password)) {
			forget_phone_prompts.setText(getString(R.string.my_password_char));
		} else if (!password.equals(affirm_password)) {
			forget_phone_prompts
					.setText(getString(R.string.register_password_again_alert));
		} else {
			forget_phone_prompts.setVisibility(View.GONE);
			/**
			 * 判断网络是否连接
			 */
			if (NetworkUtil.isNetworkAvailable(this)) {
				// The reset request is sent only when NetworkUtil reports a connection. Otherwise
				// the shared builder shows a dialog and nothing is submitted.
				new ForgetPwdTask().execute("");
			} else {
				bd.setMessage(R.string.network_invalide);
				bd.setNegativeButton(R.string.dialog_ok, null);
				bd.show();
			}

		}
	}

	/***
	 * 隐藏输入法
	 */
	private void hideInputManager() {
		// Hides the keyboard using the window token of the view that currently has focus.
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * 异步连接网络,获取手机验证码
	 */

	private class PhoneCode extends AsyncTask<Void, Void, Integer> {
		/**
		 * Result codes passed from doInBackground to onPostExecute.
		 */
		private final int STATE_FINISH = 0;
		private final int STATE_EXCEPTION = 1;
		private String errorString;

		@Override
		protected void onPreExecute() {
			// The countdown starts before the request is sent. The task fires at 0 ms and then
			// every 1000 ms, posting 60, 59, …, 1 and then 0, and the button stays disabled until
			// the 0 message arrives.
			time = 60;
			send_code.setEnabled(false);
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Posts the current value, then decrements it on the timer thread. `time` is
					// volatile because onDestroy and onResume read and write it on the main
					// thread.
					handler.sendEmptyMessage(time--);
				}
			}, 0, 1000);
		}

		@Override
		protected Integer doInBackground(Void... args) {
			// The request carries the phone number and a fixed `codeType` of 1.
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("telNum", phone);
			params.put("codeType", 1);
			Type type = new TypeToken<SuperModel<Object>>() {
			}.getType();

			try {
				// The response is not used. Only a thrown exception changes the result.
				application.downloadInstance.download(
						application.url_account_phonecode, params,
						HttpRequestType.Post, type);
			} catch (Exception e) {
				// errorCodeInstance turns the exception into the text shown in the error dialog.
				errorString = application.errorCodeInstance.getErrorString(e);
				Log.d(TAG, e.getMessage(), e);
				return STATE_EXCEPTION;
			}
			return STATE_FINISH;
		}

		@Override
		protected void onPostExecute(Integer result) {
			switch (result) {

			case STATE_EXCEPTION:
				// On failure the countdown stops and `time` is reset to 0, so onDestroy stores no
				// pending wait and the user can ask again right away.
				if(timer!=null){
				timer.cancel();
				timer=null;
				time = 0;
				send_code.setEnabled(true);
				send_code.setText(getString(R.string.register_code_again));
				}
				// The dialog is skipped if the activity is already finishing.
				if (!isFinishing()) {
					if (bd == null)
						bd = new HuzAlertDialog.Builder(mContext);
					bd.setMessage(errorString);
					bd.setNegativeButton(R.string.dialog_ok, null);
					bd.show();
				}
				break;

			case STATE_FINISH:
				// On success nothing happens here; the countdown started in onPreExecute keeps
				// running.
				break;
			}
		}

	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A value of 0 is the final tick: the button is re-enabled, relabelled, and the timer
			// is cancelled.
			if (msg.what == 0) {
				send_code.setEnabled(true);
				send_code.setText(getString(R.string.register_code_again));
				timer.cancel();
			} else {
				// The remaining seconds are appended to the label, for example "(42)".
				send_code.setText(getString(R.string.register_code_get_again) + "(" + msg.what + ")");
			}
		};
	};

	/***
	 * 异步处理联网,修改密码
	 */
	private class ForgetPwdTask extends AsyncTask<String, Void, Integer> {

		private final int STATE_FINISH = 0;
		private final int STATE_EXCEPTION = 1;
		private String errorString;
		private User userInfo;

		@Override
		protected void onPreExecute() {
			// The push SDK is initialized before the client id is read. Both calls run on the UI
			// thread before the request starts.
			PushManager.getInstance().initialize(mContext);
			clientid = PushManager.getInstance().getClientid(mContext);
			hideInputManager();
			// The loading overlay stays up until onPostExecute hides it.
			showLoadingDataGif(loading_data_gif_rl, loading_data_gif_root);
		}

		@SuppressWarnings("unchecked")
		@Override
		protected Integer doInBackground(String... args) {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("telNum", phone);
			params.put("verifyCode", captcha);
			params.put("passwd", password);
			params.put("terminalType", VideoApplication.TERMINALTYPE);
			params.put("token", application.token);
			params.put("network",
					NetworkUtil.getCurrentNetworkIntType(mContext));
			// A missing client id is sent as an empty `pushToken`.
			if (clientid == null) {
				params.put("pushToken", "");
			} else {
				params.put("pushToken", clientid);
			}
			Type type = new TypeToken<SuperModel<User>>() {
			}.getType();

			try {
				SuperModel<User> responseObject = (SuperModel<User>) application.downloadInstance
						.download(application.url_account_forget_pwd, params,
								HttpRequestType.Post, type);
				// A null response and null data both return STATE_FINISH with `userInfo` left
				// null. reflushData then runs with that null value.
				if (responseObject == null) {// 解析失败,返回为null
					return STATE_FINISH;
				}
				User object = responseObject.getData();
				if (null == object) {// 解析失败,返回的object为null
					return STATE_FINISH;
				}
				userInfo = object;

			} catch (Exception e) {
				errorString = application.errorCodeInstance.getErrorString(e);
				Log.d(TAG, e.getMessage(), e);
				return STATE_EXCEPTION;
			}
			return STATE_FINISH;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The overlay is hidden before either result branch runs.
			cancelLoadingDataGif(loading_data_gif_rl, loading_data_gif_root);
			switch (result) {
			case STATE_EXCEPTION:
				if (!isFinishing()) {
					if (bd == null)
						bd = new HuzAlertDialog.Builder(mContext);
					bd.setMessage(errorString);
					bd.setNegativeButton(R.string.dialog_ok, null);
					bd.show();
				}
				break;
			case STATE_FINISH:
				reflushData();
				break;
			}

		}

		/** 把用户信息写本地 **/
		private void reflushData() {
			AppDefaultUtil appDatalInstance = AppDefaultUtil.getInstance(
					application, mContext);
			// Saves the returned user under the entered phone number with the value 1, then closes
			// the screen.
			appDatalInstance.saveDefaultUser(userInfo, phone, 1);
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Restoring the countdown needs the first shared preference file name; with an empty array
		// the button keeps its layout state. A countdown still running (back from a pause) goes on.
		if(timer==null&&shareKey!=null&&shareKey.length>0){
		// The saved state is read from the first preference file named in `shareKey`.
		PreferenceUtil sPreferenceUtil = 	PreferenceUtil.getInstance(ForgetPasswordActivity.this, shareKey[0]);
		long currentTime =System.currentTimeMillis();
		// If nothing is stored, the default is now, so `time` becomes 0 and the button is enabled.
		long showTime = sPreferenceUtil.getLong(
				"findPasswordTime", currentTime);
		boolean stopHandler = sPreferenceUtil.getBoolean("findPasswordClose", true);
		// For example, an end time 25,000 ms after now gives `time` = 25, and the countdown
		// resumes from 25.
		time = (int) (showTime - currentTime) / 1000;
		if (time > 0 ) {
			send_code.setEnabled(false);
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					handler.sendEmptyMessage(time--);
				}
			}, 0, 1000);
		} else {
			time = 0;
			send_code.setEnabled(true);
			// The stored flag (true by default) picks the first-request label; false picks the
			// "request again" label.
			if (stopHandler) {
				send_code.setText(getString(R.string.register_code_get));
			} else {
				send_code.setText(getString(R.string.register_code_again));
			}
		}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the timer so no ticks are posted after the screen is destroyed.
		if (timer != null) {
			timer.cancel();
		}
		AppDefaultUtil appDefaultUtil = AppDefaultUtil.getInstance(application,
				ForgetPasswordActivity.this);
		// For example, `time` = 25 saves now + 25,000 ms with false. Zero or less saves now with
		// true, and onResume then enables the button.
		if (time > 0) {
			appDefaultUtil.saveForgetPasswordTime(System.currentTimeMillis()
					+ time * 1000, false);
		} else {
			//可能在执行倒计时的，有可能是倒计时完成了的，
			appDefaultUtil.saveForgetPasswordTime(System.currentTimeMillis(),true);
		}
	}
	
	/*
	 * 对于点击事件的处理,主要是处理当前EditText焦点的取消,并且隐藏键盘;
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			// On a finger-down event, the keyboard is hidden when BaseTools decides the touch
			// falls outside the focused input. The event is then dispatched normally.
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
		return onTouchEvent(ev);

	}

}
