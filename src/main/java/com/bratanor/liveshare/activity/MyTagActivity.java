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

import com.bratanor.liveshare.activity.R;
import com.bratanor.liveshare.VideoApplication;
import com.bratanor.liveshare.customeView.HuzAlertDialog;
import com.bratanor.liveshare.httprequest.HttpRequestType;
import com.bratanor.liveshare.util.BaseTools;

import java.util.HashMap;
import java.util.Map;

/**
 * 个人标签编辑
 */
public class MyTagActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "MyTagActivity";
	private VideoApplication application;
	//上下文对象
	private Context mContext;
	private TextView head_back;
	private TextView head_right_txt;
	private TextView head_title;
	private RelativeLayout loading_data_gif_rl;
	private RelativeLayout loading_data_gif_root;
	private EditText et_my_tag_name;
	private EditText et_my_tag_url;
	private TextView tv_eidt_prompts;
	/**
	 * Set in onClick just before the task starts, and read by the task on its background thread.
	 */
	private String tagName;
	private String tagUrl;
	
	private AlertDialog.Builder bd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_tag_activity);
		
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
		head_title.setText(getString(R.string.my_user_tag_title));
		head_right_txt = (TextView) findViewById(R.id.head_right_txt);
		head_right_txt.setVisibility(View.VISIBLE);
		head_right_txt.setText(getString(R.string.data_save));
		
		tv_eidt_prompts = (TextView) findViewById(R.id.tv_eidt_prompts);
		et_my_tag_name = (EditText) findViewById(R.id.et_my_tag_name);
		et_my_tag_url = (EditText) findViewById(R.id.et_my_tag_url);
		
		loading_data_gif_rl = (RelativeLayout) findViewById(R.id.loading_data_gif_rl);
		loading_data_gif_root = (RelativeLayout) findViewById(R.id.loading_data_gif_root);
		head_right_txt.setOnClickListener(this);
		
	}


	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.head_back:
			finish();
			break;
		case R.id.head_right_txt:
			// Both inputs are trimmed, so text that is only spaces counts as empty.
			tagName = et_my_tag_name.getText().toString().trim();
			tagUrl = et_my_tag_url.getText().toString().trim();
			
			if("".equals(tagName)){//标签名称为空
				tv_eidt_prompts.setText(getResources().getString(R.string.my_user_tag_name_null));
				tv_eidt_prompts.setVisibility(View.VISIBLE);
			}else if("".equals(tagUrl)){//地址为空
				tv_eidt_prompts.setText(getResources().getString(R.string.my_user_tag_url_null));
				tv_eidt_prompts.setVisibility(View.VISIBLE);
			}else if("http://".equals(tagUrl)||"https://".equals(tagUrl)){//输入的地址不正确
				tv_eidt_prompts.setText(getResources().getString(R.string.my_user_tag_url_error2));
				tv_eidt_prompts.setVisibility(View.VISIBLE);
			}else if(!tagUrl.startsWith("http://")&&!tagUrl.startsWith("https://")){//缺少协议头
				tagUrl = "http://"+tagUrl;//输入的地址 增加http://
				new UserTagDataTask().execute();
			} else{//提交数据
				new UserTagDataTask().execute();
			}
			break;
		}
	}
	
	private class UserTagDataTask extends AsyncTask<Void, Void, Integer> {
		private String errorString;
		private final int STATE_FINISH = 0;
		private final int STATE_EXCEPTION = 1;

		@Override
		protected void onPreExecute() {
			showLoadingDataGif(loading_data_gif_rl, loading_data_gif_root);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			Map<String, Object> param = new HashMap<String, Object>();
			param.put("token", application.token);
			param.put("tagName", tagName);
			param.put("tagUrl", tagUrl);
			try {
				// The response body is not used; no parse type is given. Only an exception counts
				// as a failure.
				application.downloadInstance.download(
								application.url_account_update_personalTag, param, HttpRequestType.Post,null);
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
			switch (result.intValue()) {
			case STATE_FINISH:
				// Dialogs are shown only while the activity is not finishing.
				if (!isFinishing()) {
					if(bd == null)bd = new HuzAlertDialog.Builder(mContext);
					// The inline prompt is hidden once the server has answered, whether the save
					// worked or not.
					tv_eidt_prompts.setVisibility(View.GONE);
					bd.setMessage(R.string.my_user_tag_success);
					// Pressing OK after a successful save closes the editor.
					bd.setPositiveButton(R.string.dialog_ok, new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int which) {
							finish();
						}
					});
					bd.show();
				}
				break;
			case STATE_EXCEPTION:
				if (!isFinishing()) {
					if(bd == null)bd = new HuzAlertDialog.Builder(mContext);
					tv_eidt_prompts.setVisibility(View.GONE);
					bd.setMessage(errorString);
					bd.setNegativeButton(R.string.dialog_ok, null);
					bd.show();
				}
				break;
			}
		}
	}

	//键盘点击界面隐藏
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// On touch-down, the keyboard is hidden when BaseTools.isShouldHideInput approves the
		// focused view. The event is then passed on as usual.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (BaseTools.isShouldHideInput(v, ev)) {
				InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
			return super.dispatchTouchEvent(ev);
		}
		// For other actions, the window gets the event first and onTouchEvent runs only if nothing
		// in the window handled it.
		if (this.getWindow().superDispatchTouchEvent(ev)) {
			return true;
		}
		return onTouchEvent(ev);
	}
	
}
