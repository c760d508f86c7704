/*
 * Lets the user edit their profile summary and save it to the account. On creation the header
 * shows back, title and save, and any profile text the application already holds is loaded into
 * the edit field. Pressing save with an empty field shows an inline prompt. Otherwise a background
 * task posts the text; on success it caches the text locally and shows a confirmation dialog, and
 * on failure it shows the error text. Touches outside the input field also close the soft
 * keyboard.
 */
package com.bratanor.liveshare.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratanor.liveshare.VideoApplication;
import com.bratanor.liveshare.customeView.HuzAlertDialog;
import com.bratanor.liveshare.httprequest.HttpRequestType;
import com.bratanor.liveshare.util.BaseTools;
import com.bratanor.liveshare.util.StringUtil;
import com.bratanor.liveshare.util.SummaryCache;

import java.util.HashMap;
import java.util.Map;

public class SummaryEditActivity extends BaseActivity implements
		View.OnClickListener {

	@SuppressWarnings("unused")
	private static final String TAG = "SummaryEditActivity";

	private Context context;
	private VideoApplication app;
	/**
	 * Built once in onCreate and reused for the success and error dialogs of every save.
	 */
	private AlertDialog.Builder dialogBuilder;

	private TextView headBack;
	private TextView headTitle;
	private TextView headRight;
	private EditText summaryEdit;
	private TextView promptText;
	/**
	 * Read from the edit field on the UI thread just before the task starts, then used by
	 * doInBackground and saveLocally.
	 */
	private String summaryText;
	private RelativeLayout loadingLayout;
	private RelativeLayout loadingRootLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.summary_edit_activity);
		this.app = (VideoApplication) getApplication();
		this.context = this;
		this.dialogBuilder = new HuzAlertDialog.Builder(this.context);
		initViews();
	}

	private void initViews() {
		// 头部布局
		headBack = (TextView) findViewById(R.id.head_back);
		headBack.setVisibility(View.VISIBLE);
		headBack.setOnClickListener(this);
		headTitle = (TextView) findViewById(R.id.head_title_txt);
		headTitle.setVisibility(View.VISIBLE);
		headTitle.setText(getString(R.string.my_summary_edit_label));
		headRight = (TextView) findViewById(R.id.head_right_txt);
		headRight.setVisibility(View.VISIBLE);
		headRight.setText(getString(R.string.data_save));

		promptText = (TextView) findViewById(R.id.tv_eidt_prompts);
		summaryEdit = (EditText) findViewById(R.id.et_my_summary);

		loadingLayout = (RelativeLayout) findViewById(R.id.loading_data_gif_rl);
		loadingRootLayout = (RelativeLayout) findViewById(R.id.loading_data_gif_root);

		headRight.setOnClickListener(this);

		// Places the cursor after the loaded text so typing continues at its end; with no stored
		// profile the field stays empty.
		if (StringUtil.isNotEmpty(app.userProfile)) {
			summaryEdit.setText(app.userProfile);
			summaryEdit.setSelection(app.userProfile.length());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head_back:
			this.finish();
			break;
		case R.id.head_right_txt:
			summaryText = summaryEdit.getText().toString();
			// Only the exact empty string is refused here, so text made only of spaces is still
			// sent.
			if ("".equals(summaryText)) {
				promptText.setText(getResources().getString(
						R.string.my_user_summary_edit_null));
				promptText.setVisibility(View.VISIBLE);
				break;
			}
			new SaveSummaryTask().execute();
			break;
		}
	}

	class SaveSummaryTask extends
			AsyncTask<Void, Integer, Integer> {
		/**
		 * Both are constant variables, which lets them serve as case labels in onPostExecute.
		 */
		private final int resultOk = 0;
		private final int resultError = 1;
		private String errorMessage;

		private SaveSummaryTask() {
		}

		@Override
		protected void onPreExecute() {
			showLoadingDataGif(loadingLayout, loadingRootLayout);
			// Disabled so a second save can't start while this request runs; onPostExecute turns
			// it back on whatever the result.
			headRight.setEnabled(false);
		}

		@Override
		protected Integer doInBackground(Void... arg0) {
			Map<String, Object> params = new HashMap<String, Object>();
			// The name is sent as an empty string so this request only changes the profile; the
			// server is expected to leave the name alone.
			params.put("token", app.token);
			params.put("userName", "");// 未修改
			params.put("userProfile", summaryText);// 编辑后内容
			try {
				app.downloadInstance.download(app.url_account_update_userInfo, params, HttpRequestType.Post, null);
			} catch (Exception e) {
				errorMessage = app.errorCodeInstance.getErrorString(e);
				return resultError;
			}
			return resultOk;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The loader is hidden and the save button re-enabled before the result is examined,
			// so both happen on success and on failure.
			cancelLoadingDataGif(loadingLayout, loadingRootLayout);
			headRight.setEnabled(true);

			switch (result) {
			case resultOk:
				saveLocally();
				// Skips the dialog once the activity is finishing, because a dialog needs a live
				// activity window; the local save above still happens.
				if (!isFinishing()) {
					if (dialogBuilder == null) {
						dialogBuilder = new HuzAlertDialog.Builder(context);
					}
					promptText.setVisibility(View.GONE);
					dialogBuilder.setMessage(R.string.my_data_edit_success);
					dialogBuilder.setNegativeButton(R.string.dialog_ok,
							new DismissOnClickListener(this));
					dialogBuilder.show();
				}
				break;
			case resultError:
				if (!isFinishing()) {
					if (dialogBuilder == null) {
						dialogBuilder = new HuzAlertDialog.Builder(context);
					}
					promptText.setVisibility(View.GONE);
					dialogBuilder.setMessage(errorMessage);
					dialogBuilder.setNegativeButton(R.string.dialog_ok, null);
					dialogBuilder.show();
				}
				break;
			default:
				break;
			}
		}

		private void saveLocally() {
			SummaryCache cache = SummaryCache.getInstance(app, context);
			// summaryText is already non-empty when the task starts, so this check repeats the
			// onClick guard.
			if (!"".equals(summaryText)) {
				cache.saveSummary(summaryText);
			}

		}

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		boolean handled = false;
		// Only a finger-down event can hide the keyboard, and it then goes through the normal
		// Activity dispatch.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// 点击输入框以外的区域时收起软键盘
			View v = getCurrentFocus();
			if (BaseTools.isShouldHideInput(v, event)) {
				InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				if (manager != null) {
					manager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
			handled = super.dispatchTouchEvent(event);
		} else {
			// Other events go to the window first and fall back to onTouchEvent, the same chain
			// the default Activity dispatch uses.
			handled = getWindow().superDispatchTouchEvent(event);
			if (!handled) {
				handled = onTouchEvent(event);
			}
		}
		return handled;
	}

}
