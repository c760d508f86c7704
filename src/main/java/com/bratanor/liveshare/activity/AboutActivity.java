/*
 * Shows the installed app version and asks the server whether a newer build exists, and opens the
 * protocol pages and the WeChat page from rows on the screen. onCreate finds the views, wires the
 * clicks and reads the package version, then initData starts a VersionTask if the network is up.
 * Tapping the version label or the app image runs the check again. VersionTask posts the terminal
 * type in the background and turns the reply into a Version, which reflushData compares with the
 * installed versionCode. The isFirstGet flag is shared by initData and the task: the first failure
 * is swallowed silently and later failures show a dialog.
 */
package com.bratanor.liveshare.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.bratanor.liveshare.activity.R;
import com.bratanor.liveshare.VideoApplication;
import com.bratanor.liveshare.bean.SuperModel;
import com.bratanor.liveshare.bean.Version;
import com.bratanor.liveshare.customeView.HuzAlertDialog;
import com.bratanor.liveshare.httprequest.HttpRequestType;
import com.bratanor.liveshare.service.UpdateService;
import com.bratanor.liveshare.util.NetworkUtil;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class AboutActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = "AboutActivity";
	/**
	 * Builder for the network and error dialogs; it is rebuilt lazily wherever it might be null
	 * before show().
	 */
	private AlertDialog.Builder bd;
	private TextView head_back;
	private TextView head_title_txt;
	private TextView my_about_version_now;
	private TextView my_about_version_new;

	private View my_about_weibo_rl;
	private View my_about_weixin_rl;
	private View my_about_pact_rl;

	private ProgressBar version_pb;
	private String nowVersionLabel;
	private String newVersionLabel;
	/**
	 * Filled by getVersionCode; it stays 0 if the package lookup fails, so any positive server
	 * code then counts as newer.
	 */
	private int versionCode;

	/**
	 * Cleared only by a failure, so whichever failure comes first (no network at start or the
	 * first task exception) shows no dialog, and every later one does.
	 */
	private boolean isFirstGet = true;
	private ImageView my_about_app_img;
	private String versionName;
	private VideoApplication application;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_activity);
		application = (VideoApplication) getApplication();
		// mContext is set by BaseActivity.onCreate, so this must come after super.onCreate or the
		// builder gets a null context.
		bd = new HuzAlertDialog.Builder(mContext);

		initView();
		initListener();
		// Must run after initView, because it writes into my_about_version_now and prefixes
		// nowVersionLabel; run earlier, the label would read "null" followed by the version name.
		getVersionCode();
		initData();
	}

	private void initView() {
		head_back = (TextView) findViewById(R.id.head_back);
		head_title_txt = (TextView) findViewById(R.id.head_title_txt);
		my_about_version_now = (TextView) findViewById(R.id.my_about_version_now);
		my_about_version_new = (TextView) findViewById(R.id.my_about_version_new);
		my_about_weibo_rl = findViewById(R.id.my_about_weibo_rl);
		my_about_weixin_rl = findViewById(R.id.my_about_weixin_rl);
		my_about_pact_rl = findViewById(R.id.my_about_pact_rl);
		version_pb = (ProgressBar) findViewById(R.id.my_about_version_pb);
		my_about_app_img = (ImageView) findViewById(R.id.my_about_app_img);

		head_back.setVisibility(View.VISIBLE);
		head_title_txt.setVisibility(View.VISIBLE);
		head_title_txt.setText(R.string.my_about_title);
		nowVersionLabel = getString(R.string.my_about_version_now_label);
		newVersionLabel = getString(R.string.my_about_version_new_label);
	}

	private void initListener() {
		head_back.setOnClickListener(this);
		my_about_weibo_rl.setOnClickListener(this);
		my_about_weixin_rl.setOnClickListener(this);
		my_about_pact_rl.setOnClickListener(this);
		my_about_version_now.setOnClickListener(this);
		my_about_app_img.setOnClickListener(this);
	}

	private void initData() {
		if (NetworkUtil.isNetworkAvailable(this)) {
			new VersionTask().execute("");
		} else {
			if (!this.isFinishing()) {
				if (isFirstGet) {
					isFirstGet = false;
				} else {
					if (bd == null) {
						bd = new HuzAlertDialog.Builder(mContext);
					}
					bd.setMessage(R.string.network_invalide);
					bd.setNegativeButton(R.string.dialog_ok, null);
					bd.show();
				}
			}
		}
	}

	/**
	 * Reads versionName and versionCode from this package's PackageInfo; any exception is only
	 * logged, leaving the label unset and versionCode at 0.
	 */
	private void getVersionCode() {
		try {
			versionName = getPackageManager().getPackageInfo(
					AboutActivity.this.getPackageName(), 0).versionName;
			versionCode = getPackageManager().getPackageInfo(
					AboutActivity.this.getPackageName(), 0).versionCode;
			my_about_version_now.setText(nowVersionLabel + versionName);
		} catch (Exception e) {
			Log.d(TAG, e.getMessage(), e);
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.my_about_version_now:
		case R.id.my_about_app_img:
			if (NetworkUtil.isNetworkAvailable(this)) {
				// Clears the previous result so an old "new version" line does not stay visible
				// while the check runs again.
				my_about_version_new.setText("");
				new VersionTask().execute("");
			} else {
				if (!this.isFinishing()) {
					if (bd == null) {
						bd = new HuzAlertDialog.Builder(mContext);
					}
					bd.setMessage(R.string.network_invalide);
					bd.setNegativeButton(R.string.dialog_ok, null);
					bd.show();
				}
			}
			break;
		case R.id.my_about_weibo_rl:
			// Both this row and the pact row open UserProtocolActivity; only this one passes the
			// extra "index" = 2, the pact row passes no extra.
			intent.setClass(this, UserProtocolActivity.class);
			intent.putExtra("index", 2);
			startActivity(intent);
			break;
		case R.id.my_about_weixin_rl:
			intent.setClass(this, AboutWeiChat.class);
			startActivity(intent);
			break;
		case R.id.my_about_pact_rl:
			intent.setClass(this, UserProtocolActivity.class);
			startActivity(intent);
			break;
		case R.id.head_back:
			finish();
			break;
		}
	}

	/**
	 * One-shot check: onPreExecute and onPostExecute run on the UI thread, and doInBackground does
	 * the network call; each click creates a new task because an AsyncTask can be executed only
	 * once.
	 */
	private class VersionTask extends AsyncTask<String, Void, Integer> {
		/**
		 * Result codes passed from doInBackground to onPostExecute.
		 */
		private final int STATE_FINISH = 0;
		private final int STATE_EXCEPTION = 1;
		private Version version;
		private String errorString;

		@Override
		protected void onPreExecute() {
			// Only the version label is made unclickable while the task runs; it is re-enabled in
			// onPostExecute whatever the result.
			my_about_version_now.setClickable(false);
			version_pb.setVisibility(View.VISIBLE);
		}

		@Override
		protected Integer doInBackground(String... params) {
			try {
				// The anonymous TypeToken subclass keeps the generic type SuperModel<Version>, so
				// the downloader can parse the JSON into that type instead of a raw class.
				Type json_type = new TypeToken<SuperModel<Version>>() {
				}.getType();
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("terminalType", VideoApplication.TERMINALTYPE);
				SuperModel<Version> model = (SuperModel<Version>) application.downloadInstance
						.download(application.url_sys_version, map,
								HttpRequestType.Post, json_type);
				// A null model still ends as STATE_FINISH with version left null, and reflushData
				// then clears the label.
				if (model != null) {
					version = model.getData();
				}
			} catch (Exception e) {
				// Turns the exception into a user-facing message, which is shown in the error
				// dialog once isFirstGet is false.
				errorString = application.errorCodeInstance.getErrorString(e);
				return STATE_EXCEPTION;
			}
			return STATE_FINISH;
		}

		@Override
		protected void onPostExecute(Integer result) {
			version_pb.setVisibility(View.INVISIBLE);
			my_about_version_now.setClickable(true);
			switch (result) {
			case STATE_FINISH:
				reflushData();
				break;
			case STATE_EXCEPTION:
				if (!AboutActivity.this.isFinishing()) {
					if (isFirstGet) {
						isFirstGet = false;
					} else {
						if (bd == null) {
							bd = new HuzAlertDialog.Builder(mContext);
						}
						bd.setMessage(errorString);
						bd.setNegativeButton(R.string.dialog_ok, null);
						bd.show();
					}
				}
				break;
			}
		}

		private void reflushData() {
			// A newer build exists only when the server code is strictly greater. For example,
			// installed 12 and server 13 shows the new-version label and starts the update flow;
			// 13 against 13 clears the label, and so does a reply without a version.
			if (version == null || versionCode >= version.verCode) {
				my_about_version_new.setText("");
			} else {
				my_about_version_new.setText(newVersionLabel
						+ version.getVerName());
				new UpdateService(AboutActivity.this, version)
						.versionCompare();
			}
		}

	}
}
