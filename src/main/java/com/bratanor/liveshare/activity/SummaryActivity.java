/*
 * Edits the user's profile: the nickname and summary texts are posted by an UpdateUserData task,
 * and tapping the avatar starts a picture pick, crop and upload flow. Picked images come back
 * through onActivityResult and are cropped to a square of at most 480 by 480. The cropped file is
 * sent by an UploadThread, and its outcome arrives as messages on the handler field. The handler
 * hides the loading view, and handleContent parses the server reply, updating the shown avatar and
 * saved figure URL on success. Both flows show the loading view while working and store accepted
 * values through AppDefaultUtil.
 */
package com.bratanor.liveshare.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.bratanor.liveshare.activity.R;
import com.bratanor.liveshare.VideoApplication;
import com.bratanor.liveshare.crop.Crop;
import com.bratanor.liveshare.customeView.HuzAlertDialog;
import com.bratanor.liveshare.httprequest.HttpRequestType;
import com.bratanor.liveshare.util.AppDefaultUtil;
import com.bratanor.liveshare.util.BaseTools;
import com.bratanor.liveshare.util.StringUtil;
import com.bratanor.liveshare.util.TakePicDialogUtil;
import com.bratanor.liveshare.util.UploadUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SummaryActivity extends BaseActivity implements View.OnClickListener{
	
	
	private static final String TAG = "SummaryActivity";

	private TextView head_back,head_title;
	private ImageView user_image;
	private EditText et_nick_name,et_my_summary;
	private TextView tv_eidt_prompts;
	private String nickName,summary;
	private VideoApplication application;
	private Context mContext;
	private RelativeLayout loading_data_gif_rl,loading_data_gif_root;	
	private AlertDialog.Builder bd;
	private TakePicDialogUtil takePicUtil;
	private Activity mActivity;
	private ImageLoader imageLoader;     //异步加载图片  
	private Button bt_update_nick;
	/**
	 * Display options for the avatar, built in onCreate by setRoundDefaultImage before any image
	 * is loaded in handleContent.
	 */
	private DisplayImageOptions options;    //加载选项  

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.summary_activity);
		application = (VideoApplication) getApplication();
		mContext = this;
		mActivity = this;
		imageLoader = ImageLoader.getInstance();
		takePicUtil = new TakePicDialogUtil(mActivity);
		bd = new HuzAlertDialog.Builder(mContext);
		setRoundDefaultImage();
		initView();
	}
	


	private void initView() {
		head_back = (TextView)findViewById(R.id.head_back);
		head_back.setVisibility(View.VISIBLE);
		head_back.setOnClickListener(this);
		head_title = (TextView)findViewById(R.id.head_title_txt);
		head_title.setVisibility(View.VISIBLE);
		head_title.setText(getString(R.string.my_user_summary_edit));
		user_image = (ImageView)findViewById(R.id.user_image);
		tv_eidt_prompts = (TextView)findViewById(R.id.tv_eidt_prompts);
		et_nick_name = (EditText)findViewById(R.id.et_nick_name);
		et_my_summary = (EditText)findViewById(R.id.et_my_summary);
		loading_data_gif_rl = (RelativeLayout)findViewById(R.id.loading_data_gif_rl);
		loading_data_gif_root = (RelativeLayout)findViewById(R.id.loading_data_gif_root);
		bt_update_nick = (Button)findViewById(R.id.bt_update_nick);
		bt_update_nick.setOnClickListener(this);
		user_image.setOnClickListener(this);
	}


	  /*** 圆形头像*/
	 private void setRoundDefaultImage() {
	    // Caches loaded bitmaps in memory and on disc, decodes them as RGB_565 (two bytes per
	    // pixel, no alpha) and draws them with a 300-pixel corner radius.
	    options = new DisplayImageOptions.Builder()
		.cacheInMemory()
		.cacheOnDisc()
		.bitmapConfig(Bitmap.Config.RGB_565) //图片色彩模式
		.displayer(new RoundedBitmapDisplayer(300))    //设置圆角
		.build();
	 }


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head_back:
			finish();
			break;
		case R.id.user_image:
			takePicUtil.show();
			break;
		case R.id.bt_update_nick:
			// Texts are not trimmed here, so a field of only spaces counts as filled. The request
			// is blocked only when both are empty; one filled field is enough.
			nickName = et_nick_name.getText().toString();
			summary = et_my_summary.getText().toString();
			if(("".equals(nickName))&&("".equals(summary))){
				tv_eidt_prompts.setText(getResources().getString(R.string.my_user_summary_edit_null));
				tv_eidt_prompts.setVisibility(View.VISIBLE);
			}else{
				new UpdateUserData().execute();
			}
			break;
		default:
			break;
		}
	}


	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean flag = true;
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
	
	
	private class UpdateUserData extends AsyncTask<Void, Void, Integer> {
		
		private final int STATE_FINISH = 0;
		private final int STATE_EXCEPTION = 1;
		
		private String errorString;
		
		@Override
		protected void onPreExecute() {
			showLoadingDataGif(loading_data_gif_rl,loading_data_gif_root);
		}
		
		
		@Override
		protected Integer doInBackground(Void... params) {
			// Both fields are always sent, even an empty one; the server's reply is not parsed,
			// only whether the call throws.
			Map<String,Object> parms = new HashMap<String, Object>();
			parms.put("token", application.token);
			parms.put("userName", nickName);
			parms.put("userProfile", summary);
			try {
				application.downloadInstance.download(application.url_account_update_userInfo, parms, HttpRequestType.Post, null);
			} catch (Exception e) {
				errorString = application.errorCodeInstance.getErrorString(e);
				Log.e(TAG,e.getMessage(),e);
				return STATE_EXCEPTION;
			}
			
			return STATE_FINISH;
		}
		
		
		@Override
		protected void onPostExecute(Integer result) {
			cancelLoadingDataGif(loading_data_gif_rl,loading_data_gif_root);
			
			switch (result) {
			
			case STATE_FINISH:
				reflushData();
				break;
			case STATE_EXCEPTION:
				if(!isFinishing()){
					if(null==bd){
						bd = new HuzAlertDialog.Builder(mContext);
					}
					tv_eidt_prompts.setVisibility(View.GONE);
					bd.setMessage(errorString);
					bd.setNegativeButton(R.string.dialog_ok, null);
					bd.show();
				}
				
				break;

			}
		}
		
		private void reflushData() {
			AppDefaultUtil appDefaultUtil = AppDefaultUtil.getInstance(application,mContext);
			// Only non-empty values are saved locally. For nickname "Ann" and an empty summary,
			// only the nickname is stored before the screen closes.
			if(!"".equals(nickName)){
				appDefaultUtil.saveNickName(nickName);
			}
			if(!"".equals(summary)){
				appDefaultUtil.saveUserSummary(summary);
			}
			finish();
		}
	}
	

	private class UploadThread extends Thread {

		private File file;

		public UploadThread(File file) {
			this.file = file;
		}

		@Override
		public void run() {
			// The token and type are passed as query parameters; the upload itself runs off the
			// main thread and reports back through handler.
			String url = application.url_account_upload_header+"?token="+application.token+"&type=0";
			UploadUtil.uploadFile("figureFile", file,url, null, handler,application);
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent result) {
		// Request code 30001 takes its image from the static TakePicDialogUtil.photoUri, 9162 from
		// the returned intent's data, and the crop request goes to handleCrop; the superclass call
		// runs in every case.
		if (requestCode == 30001 && resultCode == Activity.RESULT_OK) {
			if(TakePicDialogUtil.photoUri != null){
				beginCrop(TakePicDialogUtil.photoUri);
			}else{
				showMessage(R.string.upload_no_pic);
			}
			
        }else if (requestCode == 9162 && resultCode == Activity.RESULT_OK) {
			beginCrop(result.getData());
        }else if (requestCode == Crop.REQUEST_CROP) {
            handleCrop(resultCode, result);
        }

		super.onActivityResult(requestCode, resultCode, result);
	}

    private void beginCrop(Uri source) {
    	// If no output file Uri can be made, no crop is started and the user sees nothing.
    	Uri outputUri = takePicUtil.getFileUri(null);
    	Log.e(TAG, "outputUri=" + outputUri);
    	
    	if(outputUri != null){
    		new Crop(source).output(outputUri).asSquare().withMaxSize(480, 480).start(this);
    	}
    }
    
    private void handleCrop(int resultCode, Intent result) {
        if (resultCode == Activity.RESULT_OK) {
        	Uri uri = Crop.getOutput(result);
        	if(uri != null){
        		String imageFilePath = uri.getPath();
           	   	// The loading view shown here is hidden by handler when the upload reports back.
           	   	showLoadingDataGif(loading_data_gif_rl, loading_data_gif_root);
               	
				File file = new File(imageFilePath);
				new UploadThread(file).start();
        	}
        } else if (resultCode == 404) {
        	String message = Crop.getError(result).getMessage();
        	Log.e(TAG, "CROP error:" + message);
			if(StringUtil.isBlank(message)){
				message =  getString(R.string.select_pic_intercept_error);
			}else if("No such file or directory".equals(message)){
				message = getString(R.string.select_pic_null);
			}
			showMessage(message);
        }
    }
	
	/**
	 * Created on the main thread as a field, so its handleMessage runs there and may touch views
	 * even though UploadThread works in the background. The loading view is hidden for every
	 * message, including kinds not handled in the switch.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			String content = (String)msg.obj;
			Log.i(TAG,"what="+msg.what+"    obj="+content);
			cancelLoadingDataGif(loading_data_gif_rl,loading_data_gif_root);
			
			
			switch(msg.what){
			case UploadUtil.UPLOAD_SUCCESS://上传成功
				handleContent(content);
				break;
			case UploadUtil.UPLOAD_CONNECT_FAIL://服务器异常
				showMessage(R.string.server_connect_error);
				break;
			case UploadUtil.UPLOAD_SHOW_MESSAGE:
				showMessage(content);
				break;
			}
		};
	}; 
	
	private void handleContent(String content){
		
		// The starting value is replaced on every path below, so the message shown depends only on
		// the reply.
		String msg = getString(R.string.my_data_upload_success);
		
		if(StringUtil.isBlank(content)){
			msg = getString(R.string.my_data_upload_fail);
		}else{
			try {
				JSONObject json = new JSONObject(content);
				int flag =  (Integer)json.get("flag");
				// Only a flag of 10000 with non-blank data counts as success. For a reply
				// {"flag":10000,"data":"a.jpg"}, the avatar is loaded from getImageUrl("a.jpg"),
				// "a.jpg" is saved as the figure URL, a refresh broadcast is sent and the success
				// text is shown. Any other flag, blank data or unparsable JSON gives the failure
				// text.
				if(flag==10000){
					msg = (String)json.get("data");
					if(!StringUtil.isBlank(msg)){
						imageLoader.displayImage(getImageUrl(msg), user_image, options);
						AppDefaultUtil.getInstance(application,mContext).saveFigureUrl(msg);
						msg = getString(R.string.my_data_upload_success);
						//发送刷新广播
						Intent intent = new Intent("com.stv.desktop.refresh.all");
						mContext.sendBroadcast(intent);
					}else{
						msg = getString(R.string.my_data_upload_fail);
					}
				}else{
					msg = getString(R.string.my_data_upload_fail);
				}
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage(),e);
				msg = getString(R.string.my_data_upload_fail);
			}
		}
		showMessage(msg);
	}
	
}
