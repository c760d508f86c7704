/*
 * Registers an account by phone number. Requesting a code validates the number and runs PhoneCode,
 * which starts a 60-second countdown on a Timer whose ticks reach the main-thread handler as
 * message codes. Completing validates every field and runs RegisterTask, which posts the data with
 * the push client id and, on success, stores the returned user and opens SummaryActivity. The
 * shared time field links the timer, the handler, onDestroy and onResume: onDestroy turns the
 * seconds left into a saved deadline, and onResume rebuilds the countdown from the stored deadline
 * when no timer is running.
 */
package com.bratanor.liveshare.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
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
 * 手机注册
 * 
 */
public class PhoneRegister extends BaseActivity implements View.OnClickListener {
	private final static String TAG = "PhoneRegister";
	private EditText et_phone, et_captcha, et_password, et_affirm_password;
	/**
	 * Copied from the input fields and trimmed on each click; the background tasks read these
	 * values.
	 */
	private String captcha, phone, password, affirm_password;
	private Button send_code, complete; // 获取验证码，完成
	/**
	 * Non-null while a countdown runs; onResume restores a saved countdown only when it is null.
	 */
	private Timer timer = null;
	private VideoApplication application;
	private TextView head_back, head_title, head_right_txt;
	private RelativeLayout loading_data_gif_rl; // 数据加载后，显示的正在加载布局
	private RelativeLayout loading_data_gif_root;
	private AlertDialog.Builder bd;
	private Context mContext;
	private TextView register_phone_prompts, tv_phone_user_protocol2;
	/**
	 * Volatile because the timer thread decrements it while the main thread resets it and saves it
	 * in onDestroy.
	 */
	private volatile int time; // 验证码获取时间
	private String clientid; // 个推的ClientID
	/**
	 * Preference file names from resources; only the first entry is used, to read the saved
	 * countdown.
	 */
	String[] shareKey;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.phone_register);
		application = (VideoApplication) getApplication();
		mContext = this;
		bd = new HuzAlertDialog.Builder(mContext);
		shareKey = mContext.getResources().getStringArray(R.array.share_perference_key);
		initView();
		initListener();
	}

	private void initView() {
		head_back = (TextView) findViewById(R.id.head_back);
		head_back.setVisibility(View.VISIBLE);
		head_title = (TextView) findViewById(R.id.head_title_txt);
		head_title.setText(getString(R.string.register_label));
		head_title.setVisibility(View.VISIBLE);
		head_right_txt = (TextView) findViewById(R.id.head_right_txt);
		head_right_txt.setText(getString(R.string.login_label));
		head_right_txt.setVisibility(View.VISIBLE);
		register_phone_prompts = (TextView) findViewById(R.id.register_phone_prompts);
		complete = (Button) findViewById(R.id.bt_phone_register);
		et_phone = (EditText) findViewById(R.id.et_register_phonename);
		et_captcha = (EditText) findViewById(R.id.et_register_code);
		et_password = (EditText) findViewById(R.id.et_register_pwd);
		et_affirm_password = (EditText) findViewById(R.id.et_register_pwd_again);
		send_code = (Button) findViewById(R.id.register_code_get);
		loading_data_gif_rl = (RelativeLayout) findViewById(R.id.loading_data_gif_rl);
		loading_data_gif_root = (RelativeLayout) findViewById(R.id.loading_data_gif_root);
		tv_phone_user_protocol2 = (TextView) findViewById(R.id.tv_phone_user_protocol2);
	}

	private void initListener() {
		head_back.setOnClickListener(this);
		head_right_txt.setOnClickListener(this);
		complete.setOnClickListener(this);
		send_code.setOnClickListener(this);
		tv_phone_user_protocol2.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head_back:
			finish();
			break;
		case R.id.head_right_txt:
			Intent it = new Intent(mContext, LoginActivity.class);
			startActivity(it);
			finish();
			break;
		case R.id.register_code_get: // 发送验证码
			obtainCode();
			break;

		case R.id.bt_phone_register: // 完成
			completeData();
			break;
		case R.id.tv_phone_user_protocol2:
			it = new Intent(mContext, UserProtocolActivity.class);
			startActivity(it);
			break;
		default:
			break;
		}
	}

	/**
	 * 获取验证码
	 */
	private void obtainCode() {
		phone = et_phone.getText().toString().trim();
		// The prompt is shown first and hidden only when all checks pass. The checks stop at the
		// first failure: empty, shorter than 11 characters, then StringUtil.isPhone.
		register_phone_prompts.setVisibility(View.VISIBLE);
		if ("".equals(phone)) {
			register_phone_prompts.setText(getString(R.string.register_phone_alert));
		} else if (phone.length() < 11) {
			register_phone_prompts.setText(getString(R.string.register_phonenumlen_alert));
		} else if (!StringUtil.isPhone(phone)) {
			register_phone_prompts.setText(getString(R.string.register_phonenum_format));
		} else {
			register_phone_prompts.setVisibility(View.GONE);
			new PhoneCode().execute();
		}
	}

	private class PhoneCode extends AsyncTask<Void, Void, Integer> {
		private final int STATE_FINISH = 0;
		private final int STATE_EXCEPTION = 1;
		private String errorString;

		@Override
		protected void onPreExecute() {
			// The countdown starts before the request goes out, so the button stays locked while
			// the server answers.
			time = 60;
			send_code.setEnabled(false);
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Each tick sends the current value and then decrements it. With delay 0 and a
					// period of 1000 ms the labels read 60, 59 … 1, and the 61st tick, about 60
					// seconds in, sends 0, which the handler treats as the end.
					handler.sendEmptyMessage(time--);
				}
			}, 0, 1000);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			Map<String, Object> mPhoneParams = new HashMap<String, Object>();
			mPhoneParams.put("telNum", phone);
			mPhoneParams.put("codeType", 0);
			try {
				application.downloadInstance.download(application.url_account_phonecode, mPhoneParams, HttpRequestType.Post, null);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				errorString = application.errorCodeInstance.getErrorString(e);
				return STATE_EXCEPTION;
			}
			return STATE_FINISH;
		}

		@Override
		protected void onPostExecute(Integer result) {
			switch (result) {
			// Success leaves the countdown running, so the user must wait it out before asking
			// again.
			case STATE_FINISH:
				break;
			case STATE_EXCEPTION:
				// Failure stops the countdown and unlocks the button at once with the retry label.
				// Setting time to 0 also means onDestroy saves no pending deadline.
				if (timer != null) {
					timer.cancel();
					timer = null;
					time = 0;
					send_code.setEnabled(true);
					send_code.setText(getString(R.string.register_code_again));
				}
				if (!isFinishing()) {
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
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 0 ends the countdown: the button is re-enabled with the retry label and the timer is
			// cancelled.
			if (msg.what == 0) {
				send_code.setEnabled(true);
				send_code.setText(getString(R.string.register_code_again));
				timer.cancel();
			} else {
				// Any other value is shown after the label, so 42 gives the get-again text
				// followed by "(42)".
				send_code.setText(getString(R.string.register_code_get_again) + "(" + msg.what + ")");
			}
		}

	};

	/**
	 * 完成
	 */
	private void completeData() {
		// All four fields are trimmed, so spaces around a password are dropped before the checks
		// and before sending.
		captcha = et_captcha.getText().toString().trim();
		password = et_password.getText().toString().trim();
		affirm_password = et_affirm_password.getText().toString().trim();
		phone = et_phone.getText().toString().trim();
		register_phone_prompts.setVisibility(View.VISIBLE);
		// Checks stop at the first failure, in this order: the phone checks from obtainCode, an
		// empty code, a password under 6 characters, StringUtil.isPassword, then a match with the
		// confirmation. For example, a valid phone and code with a 5-character password shows
		// my_password_verify.
		if ("".equals(phone)) {
			register_phone_prompts.setText(getString(R.string.register_phone_alert));
		} else if (phone.length() < 11) {
			register_phone_prompts.setText(getString(R.string.register_phonenumlen_alert));
		} else if (!StringUtil.isPhone(phone)) {
			register_phone_prompts.setText(getString(R.string.register_phonenum_format));
		} else if ("".equals(captcha)) {
			register_phone_prompts.setText(getString(R.string.register_code_alert));
		} else if (password.length() < 6) {
			register_phone_prompts.setText(getString(R.string.my_password_verify));
		} else if (!StringUtil.isPassword(password)) {
			register_phone_prompts.setText(getString(R.string.my_password_char));
		}

		else if (!password.equals(affirm_password)) {
			register_phone_prompts.setText(getString(R.string.register_password_again_alert));
		}

		else {
			register_phone_prompts.setVisibility(View.GONE);
			// Connectivity is checked only after the fields pass; without a network only the
			// dialog appears and no task runs.
			if (NetworkUtil.isNetworkAvailable(this)) {
				new RegisterTask().execute("");
			} else {
				bd.setMessage(R.string.network_invalide);
				bd.setNegativeButton(R.string.dialog_ok, null);
				bd.show();
			}
		}
	}

	private class RegisterTask extends AsyncTask<String, Void, Integer> {
		private final int STATE_FINISH = 0;
		private final int STATE_EXCEPTION = 1;
		private String errorString;
		private User userInfo;
		@Override
		protected void onPreExecute() {
			// PushManager is initialised on the main thread before the background step so that its
			// client id can be read. The id may still be null, which doInBackground sends as an
			// empty pushToken.
			PushManager.getInstance().initialize(PhoneRegister.this);
			clientid = PushManager.getInstance().getClientid(PhoneRegister.this);
			hideInputManager();
			showLoadingDataGif(loading_data_gif_rl, loading_data_gif_root);
		}

		@Override
		protected Integer doInBackground(String... params) {
			Map<String, Object> mParams = new HashMap<String, Object>();
			mParams.put("telNum", phone);
			mParams.put("verifyCode", captcha);
			mParams.put("passwd", password);
			mParams.put("terminalType", VideoApplication.TERMINALTYPE);
			mParams.put("token", application.token);
			mParams.put("network", NetworkUtil.getCurrentNetworkIntType(mContext));
			if (clientid == null) {
				mParams.put("pushToken", "");
			} else {
				mParams.put("pushToken", clientid);
			}
			// The TypeToken keeps the generic type SuperModel<User> so the reply can be parsed
			// into it.
			Type objType = new TypeToken<SuperModel<User>>() {}.getType();
			try {
				SuperModel<User> model = (SuperModel<User>) application.downloadInstance.download(application.url_account_phoneregister, mParams, HttpRequestType.Post, objType);
				// userInfo stays null when the reply or its data is missing, yet the task still
				// returns STATE_FINISH.
				if (model != null && model.getData() != null) {
					userInfo = model.getData();
				} 
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				errorString = application.errorCodeInstance.getErrorString(e);
				return STATE_EXCEPTION;
			}
			return STATE_FINISH;
		}

		@Override
		protected void onPostExecute(Integer result) {
			cancelLoadingDataGif(loading_data_gif_rl, loading_data_gif_root);
			switch (result) {
			case STATE_FINISH:
				reflushData();
				break;

			case STATE_EXCEPTION:
				if (!isFinishing()) {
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

		private void reflushData() {
			AppDefaultUtil appDefaultUtil = AppDefaultUtil.getInstance(application, PhoneRegister.this);
			// Stores the returned user with the phone and the value 1 before opening
			// SummaryActivity; finish removes this screen from the back stack.
			appDefaultUtil.saveDefaultUser(userInfo, phone, 1);
			Intent it = new Intent(mContext, SummaryActivity.class);
			startActivity(it);
			finish();
		}
	}

	/**
	 * Hides the keyboard of whichever view has focus when registration starts.
	 */
	private void hideInputManager() {
		InputMethodManager m = (InputMethodManager) PhoneRegister.this.getSystemService(Context.INPUT_METHOD_SERVICE);
		m.hideSoftInputFromWindow(PhoneRegister.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Picks up a countdown saved by onDestroy. For example, a deadline 30000 ms ahead gives
		// time = 30 and the timer resumes from 30. If no deadline is saved, "current" is used as
		// the default, which gives 0. A countdown still running (back from a pause) goes on as it is.
		if (timer == null && shareKey != null && shareKey.length > 0) {
			PreferenceUtil preferenceUtil = PreferenceUtil.getInstance(this, shareKey[0]);
			long current = System.currentTimeMillis();
			long deadline = preferenceUtil.getLong("certificationTime", current);
			boolean isClose = preferenceUtil.getBoolean("certificationClose", true);
			// Converts milliseconds to whole seconds. For example, 30500 ms left gives 30, and a
			// deadline in the past gives a negative value, which falls to the else branch.
			time = (int) (deadline - current) / 1000;
			if (time > 0) {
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
				// The saved flag picks the label: true shows the first-time get-code text and
				// false shows the retry text.
				if (isClose) {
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
		// The timer is stopped so that it no longer posts to the handler after the activity is
		// gone.
		if (timer != null) {
			timer.cancel();
		}
		AppDefaultUtil appDefaultUtil = AppDefaultUtil.getInstance(application, PhoneRegister.this);
		// Seconds left are turned into an absolute deadline. For example, 25 seconds left saves
		// now + 25000 ms with false; otherwise the current time is saved with true.
		if (time > 0) {
			appDefaultUtil.saveAtteTime(System.currentTimeMillis() + (time * 1000), false);
		} else {
			appDefaultUtil.saveAtteTime(System.currentTimeMillis(), true);
		}

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		// On a press, the soft keyboard is hidden when BaseTools judges the press outside the
		// focused view, and then the event is dispatched normally.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (BaseTools.isShouldHideInput(v, ev)) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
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
