/*
 * Shows a web page inside the app with a back button in the header. The intent extra "index"
 * selects the page: 2 loads the first URL and sets the matching title, and any other value loads
 * the user protocol page, including the default 3 when the extra is absent. The loading view is
 * shown after the views are found and is hidden by the web client once a page finishes or fails.
 */
package com.bratanor.liveshare.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratanor.liveshare.activity.R;

public class UserProtocolActivity extends BaseActivity implements View.OnClickListener{

	private TextView head_back, head_title_txt;
	private int index;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userprotocol_activity);
		index = getIntent().getIntExtra("index", 3);
		initView();
		initListener();
		showLoadingDataGif(loading_data_gif_rl,loading_data_gif_root);
	}

	/**
	 * Found in initView, which onCreate runs before showLoadingDataGif uses them.
	 */
	private RelativeLayout loading_data_gif_rl,loading_data_gif_root;
	private void initListener() {
		head_back.setOnClickListener(this);
	}

	private final String weibo = "http://m.weibo.cn/u/1000000000";
	private final String user_protocol = "http://www.liveapp.example/app/agreement.html";

	private WebView mWeb_user;

	@SuppressLint("SetJavaScriptEnabled")
	private void initView() {
		head_back = (TextView) findViewById(R.id.head_back);
		head_title_txt = (TextView) findViewById(R.id.head_title_txt);
		mWeb_user = (WebView) findViewById(R.id.userprotocol);
		loading_data_gif_rl = (RelativeLayout)findViewById(R.id.loading_data_gif_rl);
		loading_data_gif_root = (RelativeLayout)findViewById(R.id.loading_data_gif_root);
		loading_data_gif_root.setBackgroundColor(getResources().getColor(R.color.color_16181a_50));
		WebSettings webSettings = mWeb_user.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAllowFileAccess(false);
		webSettings.setBuiltInZoomControls(true);
		if (index == 2) {
			mWeb_user.loadUrl(weibo);
			head_title_txt.setText(R.string.my_about_weibo_title);
		} else {
			mWeb_user.loadUrl(user_protocol);
			head_title_txt.setText(R.string.user_protocol);
		}
		mWeb_user.setWebViewClient(new webViewClient());
		head_back.setVisibility(View.VISIBLE);
		head_title_txt.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head_back:
			finish();
			break;

		default:
			break;
		}

	}

	class webViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every link, whatever its host, opens in this same WebView rather than an outside
			// browser; returning true tells the WebView the load was handled here.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			cancelLoadingDataGif(loading_data_gif_rl,loading_data_gif_root);
			
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// A failed load also hides the loading view, so it does not stay on screen, and tells
			// the user the network is unavailable.
			cancelLoadingDataGif(loading_data_gif_rl,loading_data_gif_root);
			showMessage(R.string.network_invalide);
		}

		
	}
	
	
	
}
