/*
 * Lets the user type feedback and post it to the server together with the app's version code,
 * login token and terminal type. A tap on the header's right text validates the text and checks
 * the network, then runs SubmitTask. SubmitTask shows a loading view, posts in the background, and
 * on success shows a dialog whose OK button closes the screen. Touching outside the input field
 * hides the soft keyboard.
 */
package com.bratanor.liveshare.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.bratanor.liveshare.VideoApplication;
import com.bratanor.liveshare.bean.SuperModel;
import com.bratanor.liveshare.customeView.HuzAlertDialog;
import com.bratanor.liveshare.httprequest.HttpRequestType;
import com.bratanor.liveshare.util.BaseTools;
import com.bratanor.liveshare.util.NetworkUtil;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/***
 * <strong> 用户意见反馈页面</strong><br>
 * <strong> 模块关联：</strong> <br>
 * <strong> 功能说明：</strong>  用户意见反馈页面<br>
 */
public class FeedbackActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "FeedbackActivity";
	private Context mContext;

	private TextView head_back_img;
	private TextView head_title_txt;
	private TextView head_right_txt;

	private RelativeLayout loading_data_gif_rl;
	private RelativeLayout loading_data_gif_root;

	private EditText feedback_content;
	
	private TextView tv_error_prompts;

	private VideoApplication application;
	
	/**
	 * Dialog builder reused for both the no-network and the success dialog; the null checks
	 * recreate it if it is missing.
	 */
	AlertDialog.Builder bd; 
	
	/**
	 * Placeholder text loaded from resources; feedback equal to it counts as empty.
	 */
	private String contentDefault;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback_activity);
		mContext = this;
		application = (VideoApplication) getApplicationContext();
		bd = new HuzAlertDialog.Builder(mContext);
		initView();
		initListener();
		
	}
	private void initListener() {
		head_back_img.setOnClickListener(this);
		head_right_txt.setOnClickListener(this);
	}
	private void initView() {
		head_back_img = (TextView) findViewById(R.id.head_back);
		head_back_img.setVisibility(View.VISIBLE);
		head_title_txt = (TextView) findViewById(R.id.head_title_txt);
		head_title_txt.setText(R.string.my_feedback_title);
		head_title_txt.setVisibility(View.VISIBLE);
		head_right_txt = (TextView) findViewById(R.id.head_right_txt);
		head_right_txt.setVisibility(View.VISIBLE);
		head_right_txt.setText(R.string.my_feedback_commit);
		loading_data_gif_rl = (RelativeLayout) findViewById(R.id.loading_data_gif_rl);
		loading_data_gif_root = (RelativeLayout) findViewById(R.id.loading_data_gif_root);
		feedback_content = (EditText) findViewById(R.id.feedback_content);
		tv_error_prompts = (TextView) findViewById(R.id.tv_error_prompts);
		contentDefault = getString(R.string.my_feedback_content);
	}
	/** 获取当前版本号*/
	private String getVersionCode() {
		// Stays 0, and "0" is returned, when the package info lookup fails.
		int versionCode = 0;
		try {
			versionCode = getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			Log.d(TAG, e.getMessage(), e);
		}
		return String.valueOf(versionCode);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.head_back:
				finish();
				break;
	
			case R.id.head_right_txt:
				String content = feedback_content.getText().toString().trim();
				// Trimmed text that is empty or equals the placeholder shows the inline error, and
				// nothing is sent.
				if(content.equals(contentDefault) || "".equals(content)){
					tv_error_prompts.setText(R.string.my_feedback_content_null);
					tv_error_prompts.setVisibility(View.VISIBLE);
				}else{
					tv_error_prompts.setVisibility(View.GONE);
					if (NetworkUtil.isNetworkAvailable(this)) {
						// Parameters are passed in order, content first and version code second,
						// matching the order doInBackground reads them.
						new SubmitTask().execute(content, getVersionCode());
					} else { // 无网络
						if(bd == null){
							bd = new HuzAlertDialog.Builder(mContext);
						}
						bd.setMessage(R.string.network_invalide);
						bd.setNegativeButton(R.string.dialog_ok, null);
						bd.show();
					}
				}
				break;
			default:
				break;
		}
	}
	/** 触摸非输入框区域关闭软键盘 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// On a press, the keyboard is hidden when BaseTools judges the touch to be outside the
		// focused input, and the event is then dispatched normally.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (BaseTools.isShouldHideInput(v, ev)) {
				InputMethodManager imm  = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				if(imm != null){
					imm.hideSoftInputFromWindow(v.getWindowToken(),0);
				}
			}
			return super.dispatchTouchEvent(ev);
		}

		// Other actions go to the window first and fall back to onTouchEvent, as the default
		// Activity dispatch does.
		if (getWindow().superDispatchTouchEvent(ev)) {
			return true;
		}
		return onTouchEvent(ev);
	}
	/** 提交意见反馈*/
	private class SubmitTask extends AsyncTask<String, Void, Integer> {

		private final int STATE_FINISH = 0;
		private final int STATE_EXCEPTION = 1;
		
		String errorMes;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showLoadingDataGif(loading_data_gif_rl, loading_data_gif_root);
		}

		@Override
		protected Integer doInBackground(String... params) {
			// The reply type is given as SuperModel<String>, but the result is not used; only
			// whether download throws decides the state.
			int state = STATE_FINISH;
			try {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("content", params[0]);
				map.put("version", params[1]);
				map.put("token", application.token);
				map.put("terminalType", VideoApplication.TERMINALTYPE);
				Type type = new TypeToken<SuperModel<String>>() {
				}.getType();
				application.downloadInstance.download(application.url_sys_feedback, map, HttpRequestType.Post, type);
			} catch (Exception e) {
				// The error text is built here on the worker thread and shown later by
				// onPostExecute.
				errorMes = application.errorCodeInstance.getErrorString(e);
				Log.d(TAG, e.getMessage(), e);
				state = STATE_EXCEPTION;
			}
			return state;
		}

		@Override
		protected void onPostExecute(Integer state) {
			super.onPostExecute(state);
			cancelLoadingDataGif(loading_data_gif_rl, loading_data_gif_root);
			switch (state) {
				case STATE_FINISH: //反馈成功
					// The success dialog is skipped when the screen is already closing.
					if (!isFinishing()) {
						if(bd == null){
							bd = new HuzAlertDialog.Builder(mContext);
						}
						bd.setMessage(R.string.my_feedback_alert_ok);
						bd.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			    				@Override
			    				public void onClick(DialogInterface dialog, int which) {
			    					// OK on the success dialog closes the feedback screen.
			    					finish();
			    				}
			    			});
						bd.show();
					}
					break;
					
				case STATE_EXCEPTION:
					showMessage(errorMes);
					break;
				default:
					break;
			}
		}
	}
}
