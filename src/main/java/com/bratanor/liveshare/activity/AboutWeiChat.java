/*
 * Shows the WeChat public-account page: the header title, the account-number text, a hint line and
 * the QR image all come from resources, and tapping the QR image copies the account number to the
 * system clipboard and confirms with a toast.
 */
package com.bratanor.liveshare.activity;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratanor.liveshare.activity.R;

/**
 * 关于微信界面
 */
public class AboutWeiChat extends BaseActivity implements View.OnClickListener {

	private TextView head_back;// 返回按钮
	private TextView head_title_txt;// 标题文字
	public String copy_text;
	private TextView tv_numberofplatform,ty_copy_clicktop;//公告号、复制到剪切板的文本
	private ImageView iv_dimensional_code;//微信二维码图片
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The ids looked up in initView must exist in this layout.
		setContentView(R.layout.weibo_activity);

		initView();
		initListener();
	}

	private void initListener() {
		head_back.setOnClickListener(this);
		iv_dimensional_code.setOnClickListener(this);	
		
	}

	private void initView() {
		head_back = (TextView) findViewById(R.id.head_back);
		head_title_txt = (TextView) findViewById(R.id.head_title_txt);
		iv_dimensional_code=(ImageView) findViewById(R.id.iv_dimensional_code);
		tv_numberofplatform=(TextView) findViewById(R.id.tv_numberofplatform);
		ty_copy_clicktop=(TextView) findViewById(R.id.ty_copy_clicktop);
		tv_numberofplatform.setText(R.string.my_about_weixinnumber);
		head_title_txt.setText(R.string.my_about_weixin_title);
		ty_copy_clicktop.setText(R.string.copy_numberofplatform_weixin);
		iv_dimensional_code.setImageResource(R.drawable.icon_weixin_code);
		// Loaded here before any click can happen, so copyToClipManager always has the text to
		// copy.
		copy_text=getString(R.string.weixin_number);

		head_back.setVisibility(View.VISIBLE);
		head_title_txt.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.head_back:
			finish();
			break;
		case R.id.iv_dimensional_code:
			copyToClipManager();
			break;
		}
	}
	
	/**
	 * Uses the plain-text setText of android.content.ClipboardManager, then shows the confirmation
	 * through BaseActivity.showMessage, which does nothing once the activity is destroyed.
	 */
	public void copyToClipManager() {
		ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		// 将文本内容放到系统剪贴板里。
		cm.setText(copy_text);
		showMessage(R.string.copy_success);

	}
}
