/*
 * Profile screen that shows the current avatar, nickname and ID from the application fields. From
 * here the user can pick a new avatar or open the nickname and password screens. The avatar flow
 * runs through onActivityResult: a camera result (30001) or gallery result (9162) goes to
 * beginCrop, which starts a square crop of at most 480×480. The crop result reaches handleCrop,
 * which uploads the file on UploadThread. UploadUtil reports back through handler on the main
 * thread, and handleContent parses the JSON reply, updates the image, stores the new URL and
 * broadcasts a refresh.
 */
package com.bratanor.liveshare.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.bratanor.liveshare.activity.R;
import com.bratanor.liveshare.VideoApplication;
import com.bratanor.liveshare.crop.Crop;
import com.bratanor.liveshare.util.AppDefaultUtil;
import com.bratanor.liveshare.util.StringUtil;
import com.bratanor.liveshare.util.TakePicDialogUtil;
import com.bratanor.liveshare.util.UploadUtil;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的资料
 */
public class MyDataActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "MyDataActivity";

	private VideoApplication application;
	private Context mContext;
	private Activity mActivity;
	private TextView head_back, head_title_txt;
	private View my_data_head_rl, my_data_nick_rl, my_data_pwd_rl;
	private ImageView my_data_head_img;
	private TextView my_data_nick_tv, my_data_owl_tv;
	private RelativeLayout loading_data_gif_rl, loading_data_gif_root;

	// 选择头像 start =================
	private TakePicDialogUtil takePicUtil;
	/**
	 * Round avatar display: corner radius 300, cached in memory and on disc, decoded as RGB_565 (2
	 * bytes per pixel, no alpha).
	 */
	private DisplayImageOptions options;//小头像
	private ImageLoader imageLoader;
	// 选择头像 end =================

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_data_activity);
		application = (VideoApplication) getApplication();
		mContext = this;
		mActivity = this;
		imageLoader = ImageLoader.getInstance();

		takePicUtil = new TakePicDialogUtil(mActivity);
		// Must run before initView, which passes options to displayImage.
		setRoundDefaultImage();
		initView();
		initListener();
	}

	private void initView() {
		head_back = (TextView) findViewById(R.id.head_back);
		head_title_txt = (TextView) findViewById(R.id.head_title_txt);
		my_data_head_rl = findViewById(R.id.my_data_head_rl);
		my_data_nick_rl = findViewById(R.id.my_data_nick_rl);
		my_data_pwd_rl = findViewById(R.id.my_data_pwd_rl);
		my_data_head_img = (ImageView) findViewById(R.id.my_data_head_img);
		my_data_nick_tv = (TextView) findViewById(R.id.my_data_nick_tv);
		my_data_owl_tv = (TextView) findViewById(R.id.my_data_owl_tv);
		loading_data_gif_rl = (RelativeLayout) findViewById(R.id.loading_data_gif_rl);
		loading_data_gif_root = (RelativeLayout) findViewById(R.id.loading_data_gif_root);

		head_back.setVisibility(View.VISIBLE);
		head_title_txt.setVisibility(View.VISIBLE);
		head_title_txt.setText(R.string.my_data_title);

		// Blank values are skipped, leaving whatever the layout shows by default.
		if (!StringUtil.isBlank(application.figureUrl)) {
			imageLoader.displayImage(getImageUrl(application.figureUrl),
					my_data_head_img, options);
		}
		if (!StringUtil.isBlank(application.nickName)) {
			my_data_nick_tv.setText(application.nickName);
		}
		if (!StringUtil.isBlank(application.owlId)) {
			my_data_owl_tv.setText(application.owlId);
		}
	}

	private void initListener() {
		head_back.setOnClickListener(this);
		my_data_head_rl.setOnClickListener(this);
		my_data_nick_rl.setOnClickListener(this);
		my_data_pwd_rl.setOnClickListener(this);
	}

	private void setRoundDefaultImage() {
		options = new DisplayImageOptions.Builder()
				.cacheInMemory()
				.cacheOnDisc()
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new RoundedBitmapDisplayer(300))
				.build();
	}

	@Override
	public void onClick(View v) {
		// Created for every click but used only by the nickname and password rows.
		Intent it = new Intent();

		switch (v.getId()) {
		case R.id.head_back :// 后退
			finish();
			break;
		case R.id.my_data_head_rl :// 头像行
			takePicUtil.show();
			break;
		case R.id.my_data_nick_rl :// 昵称行
			it.setClass(mContext, NickActivity.class);
			startActivity(it);
			break;
		case R.id.my_data_pwd_rl :// 密码行
			it.setClass(mContext, ResetPwdActivity.class);
			startActivity(it);
			break;
		}
	}

	@Override
	protected void onResume() {
		// Read again on every resume, so a nickname changed while another screen was on top shows
		// on return.
		if (!StringUtil.isBlank(application.nickName)) {
			my_data_nick_tv.setText(application.nickName);
		}
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 30001 && //收到相机的返回信息
				resultCode == RESULT_OK) {
			// The camera path relies on the static photoUri from TakePicDialogUtil; if it is null,
			// no crop starts and a no-picture message is shown.
			if (TakePicDialogUtil.photoUri != null) {
				beginCrop(TakePicDialogUtil.photoUri);
			} else {
				showMessage(R.string.upload_no_pic);
			}
		} else if (requestCode == 9162 && //收到从相册选择的返回信息
				resultCode == RESULT_OK) {
			// The gallery result carries the picked image URI in its data.
			beginCrop(data.getData());
		} else if (requestCode == Crop.REQUEST_CROP) {//收到裁剪的返回信息
			// Handled whatever the result code; handleCrop tells success from error.
			handleCrop(resultCode, data);
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 开始裁剪
	 * @param source Source image URI
	 */
	private void beginCrop(Uri source) {
		// If no output file URI can be made, the crop is not started and nothing is shown.
		Uri outputUri = takePicUtil.getFileUri(null);
		Log.e(TAG, "outputUri=" + outputUri);
		if (outputUri != null) {
			new Crop(source).output(outputUri).asSquare().withMaxSize(480, 480).start(this);
		}
	}

	/**
	 * 处理裁剪后的照片
	 * @param resultCode
	 * @param result
	 */
	private void handleCrop(int resultCode, Intent result) {
		if (resultCode == RESULT_OK) {
			final Uri outputUri = Crop.getOutput(result);
			if (outputUri != null) {
				// The output URI path is used directly as a local file path for the upload.
				String imageFilePath = outputUri.getPath();
				// Stays visible until the handler receives any upload message.
				showLoadingDataGif(loading_data_gif_rl, loading_data_gif_root);
				File file = new File(imageFilePath);
				new UploadThread(file).start();
			}
		} else if (resultCode == 404) {
			String msg = Crop.getError(result).getMessage();
			Log.e(TAG, "CROP error:" + msg);
			if (StringUtil.isBlank(msg)) {
				msg = getString(R.string.select_pic_intercept_error);
			} else if ("No such file or directory".equals(msg)) {
				msg = getString(R.string.select_pic_null);
			}
			showMessage(msg);
		}
	}

	/**
	 * Created as an activity field on the main thread, so the upload thread's messages are handled
	 * on the UI thread.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String obj = (String) msg.obj;
			Log.i(TAG, "what=" + msg.what + "    obj=" + obj);

			// Cleared for every outcome before dispatching on what.
			cancelLoadingDataGif(loading_data_gif_rl, loading_data_gif_root);
			switch (msg.what) {
			case UploadUtil.UPLOAD_CONNECT_FAIL ://服务器连接失败
				showMessage(R.string.server_connect_error);
				break;
			case UploadUtil.UPLOAD_SUCCESS :// 图片已上传到服务器了，并处理得到了相关内容
				handleContent(obj);
				break;
			case UploadUtil.UPLOAD_SHOW_MESSAGE :// 上传图片失败
				showMessage(obj);
				break;
			}
		}
	};

	/**
	 * 处理上传头像后服务端返回的内容
	 * @param content
	 */
	private void handleContent(String content) {
		String msg = getString(R.string.my_data_upload_success);

		// A blank reply counts as failure.
		if (StringUtil.isBlank(content)) {
			msg = getString(R.string.my_data_upload_fail);
		} else {
			try {
				JSONObject json = new JSONObject(content);
				int flag = (Integer) json.get("flag");

				// Only flag 10000 counts as success. Even then a blank data field is a failure.
				if (flag == 10000) {
					String data = (String) json.get("data");

					if (!StringUtil.isBlank(data)) {
						imageLoader.displayImage(getImageUrl(data),
								my_data_head_img, options);

						// Persists the new avatar path so later reads of the figure URL use it.
						AppDefaultUtil.getInstance(application, mContext).saveFigureUrl(data);
						msg = getString(R.string.my_data_upload_success);

						// Broadcast so other components listening for this action can refresh.
						Intent intent = new Intent("com.stv.desktop.refresh.all");
						mContext.sendBroadcast(intent);
					} else {
						msg = getString(R.string.my_data_upload_fail);
					}
				} else {
					msg = getString(R.string.my_data_upload_fail);
				}
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage(), e);
				msg = getString(R.string.my_data_upload_fail);
			}
		}

		showMessage(msg);
	}

	/**
	 * 上传线程
	 */
	private class UploadThread extends Thread {
		private File file;

		public UploadThread(File file) {
			this.file = file;
		}

		@Override
		public void run() {
			// Token and type=0 go in the query string. The file is sent under the form field
			// "figureFile", and the outcome comes back through handler.
			String url = application.url_account_upload_header + "?token="
					+ application.token + "&type=0";

			UploadUtil.uploadFile("figureFile", file, url, null, handler, application);
		}
	}

}
