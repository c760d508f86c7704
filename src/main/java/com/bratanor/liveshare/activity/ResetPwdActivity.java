/*
 * Lets a signed-in user change their password. The save button in the header starts validation of
 * the three input fields. Only when every check passes and a network is available does it start an
 * UpdatePwd task. The task reads the trimmed passwords that completeData stored in the activity
 * fields, posts them with the current token, and on success stores the token string returned by
 * the server before closing the screen. Failures are shown in an alert dialog built from the
 * shared builder, and touches outside the focused input hide the soft keyboard.
 */
package com.bratanor.liveshare.activity;

import android.app.AlertDialog;
import android.content.Context;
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
import com.igexin.sdk.PushManager;
import com.bratanor.liveshare.activity.R;
import com.bratanor.liveshare.VideoApplication;
import com.bratanor.liveshare.bean.SuperModel;
import com.bratanor.liveshare.customeView.HuzAlertDialog;
import com.bratanor.liveshare.httprequest.HttpRequestType;
import com.bratanor.liveshare.util.AppDefaultUtil;
import com.bratanor.liveshare.util.BaseTools;
import com.bratanor.liveshare.util.NetworkUtil;
import com.bratanor.liveshare.util.StringUtil;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class ResetPwdActivity extends BaseActivity implements View.OnClickListener{

	private static final String TAG = "ResetPwdActivity";
	
	private TextView head_back,edit_pwd_prompts,head_right_txt,head_title;
	private String oldPwd,password,affirm_password;
	private EditText et_edit_pwd_old,et_edit_pwd_new,et_edit_pwd_again;
	/**
	 * Shared dialog builder, created in onCreate and reused for the no-network message and for
	 * task errors; each use sets its message and button again before showing.
	 */
	private AlertDialog.Builder bd;
	private Context mContext;
	private VideoApplication application;
	private RelativeLayout loading_data_gif_rl,loading_data_gif_root;	
	String[] shareKey;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.resetpwd_activity);
		application = (VideoApplication) getApplication();
		mContext = this;
		bd = new HuzAlertDialog.Builder(mContext);
		shareKey = mContext.getResources().getStringArray(R.array.share_perference_key);
		initView();
		initListener();
	}


	private void initView() {
		head_back = (TextView)findViewById(R.id.head_back);
		head_back.setVisibility(View.VISIBLE);
		head_title = (TextView)findViewById(R.id.head_title_txt);
		head_title.setText(getString(R.string.my_data_pwd));
		head_title.setVisibility(View.VISIBLE);
		head_right_txt = (TextView)findViewById(R.id.head_right_txt);
		head_right_txt.setText(getString(R.string.data_save));
		head_right_txt.setVisibility(View.VISIBLE);
		edit_pwd_prompts = (TextView)findViewById(R.id.edit_pwd_prompts);
		et_edit_pwd_old = (EditText)findViewById(R.id.et_edit_pwd_old);
		et_edit_pwd_new = (EditText)findViewById(R.id.et_edit_pwd_new);
		et_edit_pwd_again = (EditText)findViewById(R.id.et_edit_pwd_again);
		loading_data_gif_rl = (RelativeLayout)findViewById(R.id.loading_data_gif_rl);
		loading_data_gif_root = (RelativeLayout)findViewById(R.id.loading_data_gif_root);
		
	}

	private void initListener() {
		head_back.setOnClickListener(this);
		head_right_txt.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head_back:
			finish();
			break;
		case R.id.head_right_txt:
			completeData();
			break;
		default:
			break;
		}

	}
	
	//验证数据
	private void completeData() {
		// Values are trimmed, so padding spaces never count toward the six-character minimum;
		// these fields are read later by UpdatePwd on its worker thread.
		oldPwd = et_edit_pwd_old.getText().toString().trim();
		password = et_edit_pwd_new.getText().toString().trim();
		affirm_password = et_edit_pwd_again.getText().toString().trim();
		// The prompt is made visible first and hidden again only when every check passes, so only
		// the first failing check's message is shown. For example a new password "abc12" stops at
		// the length check before the character rule is tried.
		edit_pwd_prompts.setVisibility(View.VISIBLE);
		
		if("".equals(oldPwd)){
			edit_pwd_prompts.setText(getString(R.string.my_data_pwd_old_null));
		}else if("".equals(password)){
			edit_pwd_prompts.setText(getString(R.string.my_data_pwd_new_null));
		}else if(password.length()<6){
			edit_pwd_prompts.setText(getString(R.string.my_password_verify));
		}else if(!StringUtil.isPassword(password)){
			edit_pwd_prompts.setText(getString(R.string.my_password_char));
		}else if(!password.equals(affirm_password)){
			edit_pwd_prompts.setText(getString(R.string.register_password_again_alert));
		}else{
			edit_pwd_prompts.setVisibility(View.GONE);
			if(NetworkUtil.isNetworkAvailable(this)){
				new UpdatePwd().execute("");
			}else{
				bd.setMessage(R.string.network_invalide);
				bd.setNegativeButton(R.string.dialog_ok, null);
				bd.show();
			}
		}
	}
	
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean flag = true;
		// On a press, hide the keyboard when BaseTools decides the touch falls outside the focused
		// view, then dispatch normally; other actions go straight to the window and fall back to
		// onTouchEvent, as the default dispatch does.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (BaseTools.isShouldHideInput(v, ev)) {

				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
			flag = super.dispatchTouchEvent(ev);
		} else {
			flag = getWindow().superDispatchTouchEvent(ev) || onTouchEvent(ev);
		}

		return flag;
	}

	
	/*** 修改密码 ***/
	private class UpdatePwd extends AsyncTask<String, Void, Integer> {
		
		private String errorString;
		private String newToken;
		
		/**
		 * Compile-time constants, which lets onPostExecute use them as switch case labels.
		 */
		private final int STATE_FINISH = 0;
		private final int STATE_EXCEPTION = 1;
		
		@Override
		protected void onPreExecute() {
			PushManager.getInstance().initialize(mContext);
			showLoadingDataGif(loading_data_gif_rl,loading_data_gif_root);
		}

		@Override
		protected Integer doInBackground(String... params) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("newPasswd", password);
			map.put("oldPasswd", oldPwd);
			map.put("token", application.token);			
			
			Type type = new TypeToken<SuperModel<String>>() {}.getType();
			
			try {
				// Any exception from the request is turned into a displayable message by
				// errorCodeInstance and reported as STATE_EXCEPTION; a response without data still
				// counts as finished.
				SuperModel<String> resultModel = (SuperModel<String>) application.downloadInstance.download(application.url_account_update_pwd, map, HttpRequestType.Post, type);
				if(null!=resultModel&&null!=resultModel.getData()){
					newToken = resultModel.getData();	
				}
				
			} catch (Exception e) {
				Log.e(TAG,e.getMessage(),e);
				errorString = application.errorCodeInstance.getErrorString(e);
				return STATE_EXCEPTION;
			}

			return STATE_FINISH;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			
			cancelLoadingDataGif(loading_data_gif_rl,loading_data_gif_root);
			
			switch (result){
				case STATE_FINISH:
					showMessage(R.string.my_data_pwd_edit_success);
					reflushData();
					break;
				case STATE_EXCEPTION:
					// The dialog is skipped when the activity is already finishing, since showing
					// it on a window that is going away can fail.
					if(!isFinishing()){
						if(null==bd){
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
			// Stores the token returned by the change so later requests use it, then closes the
			// screen.
			AppDefaultUtil appDefaultUtil = AppDefaultUtil.getInstance(application,mContext);
			appDefaultUtil.saveToken(newToken);
			finish();
		}
		
	}
}
