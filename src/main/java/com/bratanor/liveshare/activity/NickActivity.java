/*
 * Lets the user edit their nickname: the back text closes the screen and the header's right text
 * saves. A save reads the field into nickName, rejects an empty string with an inline prompt, and
 * otherwise runs UpdateUserData, which posts the token and name off the main thread. On success
 * the name is stored through AppDefaultUtil and the screen closes; on failure a dialog shows the
 * mapped error text. Touch dispatch is overridden so a press that BaseTools judges outside the
 * focused input hides the soft keyboard.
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

import com.bratanor.liveshare.VideoApplication;
import com.bratanor.liveshare.customeView.HuzAlertDialog;
import com.bratanor.liveshare.httprequest.HttpRequestType;
import com.bratanor.liveshare.util.AppDefaultUtil;
import com.bratanor.liveshare.util.BaseTools;

import java.util.HashMap;
import java.util.Map;

public class NickActivity extends BaseActivity implements View.OnClickListener {
	private final static String TAG = "NickActivity";
	/**
	 * Built in onCreate and reused for error messages; onPostExecute rebuilds it if it is null.
	 */
	private AlertDialog.Builder bd;
	private VideoApplication application;
	private TextView head_back;
	private TextView head_title;
	private TextView head_right_txt;
	private EditText et_nick_name;
	private TextView tv_eidt_prompts;
	/**
	 * Written on the main thread in onClick just before the task starts, then read by
	 * doInBackground and reflushData, so it holds the value from the click that launched the task.
	 */
	private String nickName;
	private Context mContext;
	private RelativeLayout loading_data_gif_rl; // 数据加载后，显示的正在加载布局
	private RelativeLayout loading_data_gif_root;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nick_activity);
		application = (VideoApplication) getApplication();
		mContext = this;
		bd = new HuzAlertDialog.Builder(mContext);
		initView();
	}

	private void initView() {
		head_back = (TextView) findViewById(R.id.head_back);
		head_back.setVisibility(View.VISIBLE);
		head_back.setOnClickListener(this);
		head_title = (TextView) findViewById(R.id.head_title_txt);
		head_title.setVisibility(View.VISIBLE);
		head_title.setText(getString(R.string.my_nick_edit_label));
		head_right_txt = (TextView) findViewById(R.id.head_right_txt);
		head_right_txt.setVisibility(View.VISIBLE);
		head_right_txt.setText(getString(R.string.data_save));
		tv_eidt_prompts = (TextView) findViewById(R.id.tv_eidt_prompts);
		et_nick_name = (EditText) findViewById(R.id.et_nick_name);
		loading_data_gif_rl = (RelativeLayout) findViewById(R.id.loading_data_gif_rl);
		loading_data_gif_root = (RelativeLayout) findViewById(R.id.loading_data_gif_root);
		head_right_txt.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head_back:
			finish();
			break;
		case R.id.head_right_txt:
			nickName = et_nick_name.getText().toString();
			// The text is not trimmed, so only a truly empty field is rejected; a name made only
			// of spaces is sent as it is.
			if ("".equals(nickName)) {
				tv_eidt_prompts.setText(getResources().getString(R.string.my_user_summary_edit_null));
				tv_eidt_prompts.setVisibility(View.VISIBLE);
			} else {
				new UpdateUserData().execute();

			}

			break;

		default:
			break;
		}
	}

	/**
	 * Posts the new name and reports STATE_FINISH or STATE_EXCEPTION; errorString is set only in
	 * the failure case.
	 */
	private class UpdateUserData extends AsyncTask<Void, Void, Integer> {
		private final int STATE_FINISH = 0;
		private final int STATE_EXCEPTION = 1;
		private String errorString;

		@Override
		protected void onPreExecute() {
			showLoadingDataGif(loading_data_gif_rl, loading_data_gif_root);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			Map<String, Object> mParamsUser = new HashMap<String, Object>();
			mParamsUser.put("token", application.token);
			mParamsUser.put("userName", nickName);
			mParamsUser.put("userProfile", "");
			try {
				// No response type is passed and the return value is ignored, so only a thrown
				// exception marks failure.
				application.downloadInstance.download(application.url_account_update_userInfo, mParamsUser, HttpRequestType.Post, null);
			} catch (Exception e) {
				errorString = application.errorCodeInstance.getErrorString(e);
				Log.e(TAG, e.getMessage(), e);
				return STATE_EXCEPTION;
			}
			return STATE_FINISH;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The loading overlay is removed before either branch, so it goes away whether the
			// request worked or not.
			cancelLoadingDataGif(loading_data_gif_rl, loading_data_gif_root);
			switch (result) {
			case STATE_FINISH:
				reflushData();
				break;
			case STATE_EXCEPTION:
				// Skipped while the activity is finishing, so no dialog is shown on a closing
				// window.
				if (!isFinishing()) {
					if (bd == null) {
						bd = new HuzAlertDialog.Builder(mContext);
					}
					// Hides any earlier empty-name prompt, so only the dialog reports the failure.
					tv_eidt_prompts.setVisibility(View.GONE);
					bd.setMessage(errorString);
					bd.setNegativeButton(R.string.dialog_ok, null);
					bd.show();
				}
				break;

			}
		}

		private void reflushData() {
			AppDefaultUtil appDefaultUtil = AppDefaultUtil.getInstance(application, mContext);
			if (!"".equals(nickName)) {
				appDefaultUtil.saveNickName(nickName);
			}
			// The screen closes only after the new name has been saved locally.
			finish();
		}

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		// On a press the keyboard may be hidden first, and then the event is dispatched normally.
		// Other actions go straight to the window and then to onTouchEvent.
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
