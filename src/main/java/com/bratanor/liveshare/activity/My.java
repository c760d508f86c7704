/*
 * Personal center screen: it shows the signed-in user's name, profile text, avatar, header
 * background, points and follow and fan counts from the shared VideoApplication fields, then
 * GetUserDetailTast fetches fresh counts and any changed avatar or profile from the server. The
 * profile text is edited in place and sent by UpdateUserData when a touch outside the focused
 * input hides the keyboard; the summary field carries that text from dispatchTouchEvent to the
 * task. A photographed or picked image is cropped and then uploaded on UploadThread. The reply
 * reaches the main thread through handler, which loads the returned URL as the header background
 * and saves it.
 */
package com.bratanor.liveshare.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.bratanor.liveshare.VideoApplication;
import com.bratanor.liveshare.bean.SuperModel;
import com.bratanor.liveshare.bean.User;
import com.bratanor.liveshare.crop.Crop;
import com.bratanor.liveshare.customeView.ClearEditText;
import com.bratanor.liveshare.customeView.HuzAlertDialog;
import com.bratanor.liveshare.httprequest.HttpRequestType;
import com.bratanor.liveshare.util.AppDefaultUtil;
import com.bratanor.liveshare.util.BaseTools;
import com.bratanor.liveshare.util.StringUtil;
import com.bratanor.liveshare.util.TakePicDialogUtil;
import com.bratanor.liveshare.util.UploadUtil;

import java.io.File;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人中心
 */
public class My extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "My";
	private VideoApplication application;
	private Context mContext;
	private TextView head_back;// 返回
	private TextView head_title;// title

	private RelativeLayout loading_data_gif_rl;// 加载数据gif
	private RelativeLayout loading_data_gif_root;
	private RelativeLayout my_user_detail_rl;// 用户信息背景
	private ImageButton my_user_head_img;// 用户信息头像
	private TextView my_user_detail_point;// 用戶積分
	private ClearEditText my_user_detail_profile_et;// 用戶簡介
	private TextView my_user_detail_profile_tv;// 用戶簡介
	private View my_user_attent_ll,my_user_fans_ll;// 我的关注和粉丝
	private TextView my_user_attent_count,my_user_fans_count; // 我的关注和粉丝计数
	private ImageView my_user_attent_select,my_user_fans_select; // 我的关注和粉丝底下那根选择条
	private ImageView my_user_bg_upload,my_user_detail_profile_iv;
	private View my_order_rl;// 我的标签
	private View my_about_rl;// 关于
	private View my_feedback_rl; // 投诉建议
	private View my_setting_rl;// 设置
	
	private View my_list;// 底部列表

	
	/**
	 * One shared loader instance; options gives avatars rounded corners, and optionsBackground
	 * loads header backgrounds without rounding.
	 */
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options; //图片加载设置
	private DisplayImageOptions optionsBackground; //图片加载设置
	
	/**
	 * Token that was current when user details were last fetched; initData compares it with
	 * application.token to decide whether to fetch again.
	 */
	private String oldToken;
	
	/**
	 * Builder for the empty-profile prompt; created in onCreate and created again in
	 * dispatchTouchEvent if it is null.
	 */
	private AlertDialog.Builder bd;
	/**
	 * Text that UpdateUserData posts: the edit box content, or the default profile string when the
	 * user confirms an empty profile.
	 */
	private String summary;
	
	private TakePicDialogUtil takePicUtil;

	
	@SuppressLint("NewApi")
	ImageLoadingListener listener = new ImageLoadingListener() {
		public void onLoadingStarted(String imageUri, View view) {
		}
		public void onLoadingFailed(String imageUri, View view,
				FailReason failReason) {
		}
		@SuppressLint("NewApi")
		@SuppressWarnings("deprecation")
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				
                BitmapDrawable bd = new BitmapDrawable(My.this.getResources(),loadedImage);

                // setBackground exists only from API level 16, which is why the NewApi lint check
                // is suppressed.
                my_user_detail_rl.setBackground(bd); 
			}

		}
		public void onLoadingCancelled(String imageUri, View view) {
		}
	};
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_activity);
		application = (VideoApplication) getApplication();
		
		mContext = this;
		// Built up front so the dialog in dispatchTouchEvent normally reuses it.
		bd = new HuzAlertDialog.Builder(mContext);
		//图片显示选项
		options = new DisplayImageOptions.Builder()
		  .showStubImage(R.drawable.def_head_big)
		  .showImageForEmptyUri(R.drawable.def_head_big)
		  .cacheInMemory()
		  .cacheOnDisc()
		  .bitmapConfig(Bitmap.Config.RGB_565)
		  .displayer(new RoundedBitmapDisplayer(300))
		  .build();
		
		optionsBackground = new DisplayImageOptions.Builder()
		  .showStubImage(R.drawable.def_user)
		  .showImageForEmptyUri(R.drawable.def_user)
		  .cacheInMemory()
		  .cacheOnDisc()
		  .bitmapConfig(Bitmap.Config.RGB_565)
		  .build();
		
		// Captured before initView and initData run, so the first initData sees an unchanged token
		// and does not repeat the fetch that initView already started.
		oldToken = application.token;
		
		this.takePicUtil = new TakePicDialogUtil(this);
		
		// initView must come first because initData and initListener use the views it looks up; it
		// also starts the first fetch of user details.
		initView();
		initData();
		initListener();
	}
	
	/** 初始化数据 */
	private void initData() {
		// Logged in means a non-blank token and loginState equal to 1; most click cases in onClick
		// test the same condition.
		if (!StringUtil.isBlank(application.token) && application.loginState == 1) {
			
			my_user_detail_point.setVisibility(View.VISIBLE);
			if (StringUtil.isBlank(application.nickName)) {
				head_title.setText(R.string.my_user_name);
			} else {
				head_title.setText(application.nickName);
			}
			if (StringUtil.isBlank(application.userProfile)) {
				my_user_detail_profile_et.setText(R.string.my_user_userProfile);
				my_user_detail_profile_tv.setText(R.string.my_user_userProfile);
			} else {
				my_user_detail_profile_et.setText(application.userProfile);
				my_user_detail_profile_tv.setText(application.userProfile);
			}
			
			if (!StringUtil.isBlank(application.figureUrl)) {
				imageLoader.displayImage(
						getImageUrl(application.figureUrl), 
						my_user_head_img, 
						options);	//图片加载
			}
			
			// The background goes through loadImage and listener, so it is applied to
			// my_user_detail_rl only after the bitmap finishes loading.
			if (!StringUtil.isBlank(application.backgroundUrl)) {
				imageLoader.displayImage(
						getImageUrl(application.figureUrl), 
						my_user_head_img, 
						options);	//图片加载
				imageLoader.loadImage(
						getImageUrl(application.backgroundUrl), 
						optionsBackground, 
						listener);		//背景加载
			}
			
			// token变化，则重新获取数据
			if (!oldToken.equals(application.token)) {
				// Example: after signing in as another account, application.token no longer equals
				// oldToken, so details are fetched once and oldToken is updated, and later resumes
				// skip the request.
				oldToken = application.token;
				loadData();
			}
		} else {
			// The logged-out branch puts placeholders into the text and avatar views and hides the
			// points label; the header background is left as it is.
			head_title.setText(R.string.my_user_name);
			my_user_attent_count.setText(R.string.my_user_count);
			my_user_fans_count.setText(R.string.my_user_count);
			my_user_detail_point.setVisibility(View.GONE);
			my_user_detail_profile_et.setText(R.string.my_user_login);
			my_user_detail_profile_tv.setText(R.string.my_user_login);
			my_user_head_img.setImageResource(R.drawable.def_head_big);
		}
		
		// Runs in both branches, so every initData call, including each onResume, hides my_list
		// and clears both selection-bar images.
		my_list.setVisibility(View.INVISIBLE);
		my_user_attent_select.setImageBitmap(null);
		my_user_fans_select.setImageBitmap(null);
	}
	
	/**
	 * 初始化View对象
	 */
	private void initView() {
		head_back = (TextView) findViewById(R.id.head_back);
		head_back.setVisibility(View.VISIBLE);
		head_title = (TextView) findViewById(R.id.head_title_txt);
		head_title.setVisibility(View.VISIBLE);
		
		loading_data_gif_rl = (RelativeLayout) findViewById(R.id.loading_data_gif_rl);
		loading_data_gif_root=  (RelativeLayout) findViewById(R.id.loading_data_gif_root);
		my_user_detail_rl = (RelativeLayout) findViewById(R.id.my_user_detail_rl);
		my_user_head_img = (ImageButton) findViewById(R.id.my_user_head_img);
		my_user_detail_point = (TextView) findViewById(R.id.my_user_detail_point);
		my_user_detail_profile_et = (ClearEditText) findViewById(R.id.my_user_detail_profile_et);
		my_user_detail_profile_tv = (TextView) findViewById(R.id.my_user_detail_profile_tv);
		my_user_attent_ll = findViewById(R.id.my_user_attent_ll);
		my_user_fans_ll = findViewById(R.id.my_user_fans_ll);
		my_user_attent_count = (TextView) findViewById(R.id.my_user_attent_count);
		my_user_fans_count = (TextView) findViewById(R.id.my_user_fans_count);
		my_user_attent_select = (ImageView) findViewById(R.id.my_user_attent_select);
		my_user_fans_select = (ImageView) findViewById(R.id.my_user_fans_select);
		my_user_bg_upload = (ImageView) findViewById(R.id.my_user_bg_upload);
		my_user_detail_profile_iv = (ImageView) findViewById(R.id.my_user_detail_profile_iv);
		my_order_rl = findViewById(R.id.my_order_rl);
		my_feedback_rl = findViewById(R.id.my_feedback_rl);
		my_about_rl = findViewById(R.id.my_about_rl);
		my_setting_rl = findViewById(R.id.my_setting_rl);
		my_list = findViewById(R.id.my_list);
		
		//设置头像置于顶层
		my_user_head_img.bringToFront();
		// Runs whether or not the user is logged in, sending whatever token the application holds
		// at that moment.
		loadData();
	}
	
	private void loadData() {
		// A new task object is needed on each call because an AsyncTask instance can be executed
		// only once.
		new GetUserDetailTast().execute();
	}
	
	
	/**
	 * 事件添加
	 */
	private void initListener() {
		head_back.setOnClickListener(this);
		my_user_attent_ll.setOnClickListener(this);
		my_user_fans_ll.setOnClickListener(this);
		my_order_rl.setOnClickListener(this);
		my_setting_rl.setOnClickListener(this);
		my_feedback_rl.setOnClickListener(this);
		my_about_rl.setOnClickListener(this);
		my_user_head_img.setOnClickListener(this);
		my_user_bg_upload.setOnClickListener(this);
		my_user_detail_profile_iv.setOnClickListener(this);
	}


	@Override
	public void onClick(View v) {
		// One Intent is shared by all cases; each case that opens a screen sets its target class
		// before starting it.
		Intent it = new Intent();
		switch (v.getId()) {
		case R.id.head_back: // 返回
			finish();
			break;
		case R.id.my_user_head_img: // 点击头像
			if (!StringUtil.isBlank(application.token) && application.loginState == 1) {
				it.setClass(mContext, MyDataActivity.class);
			} else {
				it.setClass(mContext, LoginActivity.class);
			}
			startActivity(it);
			break;
		case R.id.my_user_bg_upload: //点击上传
			if (!StringUtil.isBlank(application.token) && application.loginState == 1) {
				// Unlike most other cases, a logged-out tap here does nothing at all instead of
				// opening LoginActivity.
				takePicUtil.show();
			} 
			break;
		case R.id.my_user_attent_ll: // 关注
			if (!StringUtil.isBlank(application.token) && application.loginState == 1) {
				String attentCount = my_user_attent_count.getText().toString();
				// The check reads the label text, so the follow list opens only when the label is
				// not exactly "0"; request code 1 ties the result to onActivityResult.
				if (!"0".equals(attentCount)) {
					it.setClass(mContext, MyAttentActivity.class);
					startActivityForResult(it,1);
				}
			} else {
				it.setClass(mContext, LoginActivity.class);
				startActivity(it);
			}
			break;
		case R.id.my_user_fans_ll: // 粉丝
			if (!StringUtil.isBlank(application.token) && application.loginState == 1) {
				String fansCount = my_user_fans_count.getText().toString();
				if (!"0".equals(fansCount)) {
					it.setClass(mContext, MyFansActivity.class);
					// Request code 2 makes onActivityResult write the returned count into the fans
					// label.
					startActivityForResult(it,2);
				}
			} else {
				it.setClass(mContext, LoginActivity.class);
				startActivity(it);
			}
			break;
		case R.id.my_user_detail_profile_iv://简介笔按钮
			if (!StringUtil.isBlank(application.token) && application.loginState == 1) {
				// Enters edit mode by swapping the text and pen icon for the edit box; reflushData
				// swaps them back after a successful save.
				my_user_detail_profile_tv.setVisibility(View.INVISIBLE);
				my_user_detail_profile_iv.setVisibility(View.INVISIBLE);
				my_user_detail_profile_et.setVisibility(View.VISIBLE);
			} else {
				it.setClass(mContext, LoginActivity.class);
				startActivity(it);
			}
			
			break;
		case R.id.my_order_rl: // 我的标签
			if (!StringUtil.isBlank(application.token) && application.loginState == 1) {
				it.setClass(mContext, MyTagActivity.class);
				startActivity(it);
			} else {
				it.setClass(mContext, LoginActivity.class);
				startActivity(it);
			}
			break;
		case R.id.my_feedback_rl: // 投诉建议
			// Feedback and About open whether or not the user is logged in.
			it.setClass(mContext, FeedbackActivity.class);
			startActivity(it);
			break;
		case R.id.my_about_rl: // 关于&应用版本
			it.setClass(mContext, AboutActivity.class);
			startActivity(it);
			break;
		case R.id.my_setting_rl: // 设置
			if (!StringUtil.isBlank(application.token) && application.loginState == 1) {
				it.setClass(mContext, MySettingsActivity.class);
				startActivity(it);
			} else {
				it.setClass(mContext, LoginActivity.class);
				startActivity(it);
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to this screen, so the header shows the application fields as they
		// stand then, and a token change triggers a new fetch.
		initData();
	}

	
	//隐藏软键盘，并提交修改后的简介
	@Override  
	public boolean dispatchTouchEvent(MotionEvent ev) {  
		
		// Only ACTION_DOWN is inspected; BaseTools.isShouldHideInput decides from the focused view
		// and the touch whether the keyboard should close.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {  
		   
			View v = getCurrentFocus();  
			if (BaseTools.isShouldHideInput(v, ev)) {   
				InputMethodManager imm = 
						(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);   
				
				if (imm != null) {   
					imm.hideSoftInputFromWindow(
							v.getWindowToken(), 
							0);   
				}   
				
				// Each such touch submits the current edit box text, whether or not it changed.
				summary = my_user_detail_profile_et.getText().toString();
				
				// With an empty text, OK replaces summary with the default profile string, shows
				// the loading view and uploads it; Cancel sends nothing and leaves the box empty.
				// The non-empty path uploads without showing the loading view.
				if ("".equals(summary)) {
				
					if (!isFinishing()) {
						if (bd == null) {
							bd = new HuzAlertDialog.Builder(mContext);
						}
						bd.setMessage(R.string.my_user_summary_null_tip);
						bd.setPositiveButton(R.string.dialog_ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										showLoadingDataGif(
												loading_data_gif_rl,
												loading_data_gif_root);
										summary = getString(R.string.my_user_userProfile);
										new UpdateUserData().execute();
									}
								});
						bd.setNegativeButton(R.string.dialog_cancel, null);
						bd.show();
					}
				} else {
					new UpdateUserData().execute();
				}
			}   
			
			// After handling, the down event still goes through the normal dispatch, so the
			// touched view receives it.
			return super.dispatchTouchEvent(ev);
   
		}
   
		// Other actions skip super and follow the same route as the default dispatch: the window's
		// view tree first, then onTouchEvent if nothing consumed the event.
		if (getWindow().superDispatchTouchEvent(ev)) {
			return true;  
		}   
		return onTouchEvent(ev);  
	}  
	
	
	/**修改用户信息*/
	private class UpdateUserData extends AsyncTask<Void, Void, Integer> {
		
		/**
		 * Filled from errorCodeInstance only when the request throws, and shown to the user in
		 * onPostExecute.
		 */
		private String errorString = null;
		
		private final int STATE_FINISH = 0;
			
		private final int STATE_EXCEPTION = 1;
		
		@Override
		protected Integer doInBackground(Void... s) {
			
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("token", application.token);
			params.put("userProfile", summary);
			
			try {
				
				// The response is not parsed (no type is passed), so only a thrown exception
				// counts as failure.
				application.downloadInstance.download(
						application.url_account_update_userInfo,
						params,
						HttpRequestType.Post,
						null);
				
			} catch (Exception e) {
				// Any exception lands here, and onPostExecute then shows the error and hides the
				// loading view while the edit box stays open.
				Log.e(TAG, e.getMessage(), e);
				errorString = application.errorCodeInstance.getErrorString(e);
				return STATE_EXCEPTION;
			}
			
			return STATE_FINISH;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
				
			switch (result) {
			
			case STATE_FINISH:
				reflushData();//刷新简介显示
				break;
				
			case STATE_EXCEPTION:
				showMessage(errorString);
				cancelLoadingDataGif(
						loading_data_gif_rl,
						loading_data_gif_root);
				break;
			}
		}
		
		/**
		 * 在输入完成后，刷新原来的TextView 
		 */
		private void reflushData() {
			// An empty summary is not saved; the views are then refilled from
			// application.userProfile, not from summary, so they show the new text only if saving
			// updated that field.
			AppDefaultUtil util = AppDefaultUtil.getInstance(application, mContext);
			if (!"".equals(summary)) {
				util.saveUserSummary(summary);
			}
			my_user_detail_profile_et.setText(application.userProfile);
			my_user_detail_profile_tv.setText(application.userProfile);
			// Leaves edit mode and hides the loading view that the empty-profile path may have
			// shown.
			my_user_detail_profile_et.setVisibility(View.GONE);	
			my_user_detail_profile_tv.setVisibility(View.VISIBLE);
			my_user_detail_profile_iv.setVisibility(View.VISIBLE);
			cancelLoadingDataGif(
					loading_data_gif_rl,
					loading_data_gif_root);
		}
	}//end task
	
	
	/**
	 * 异步获取用户详情
	 */
	private class GetUserDetailTast extends AsyncTask<Void, Void, Integer> {

		private static final String TAG = "GetUserDetailTast";
		private final int RESULT_SUCCESS  = 0;
		private final int RESULT_FAIL = 1;
		
		/**
		 * Stays null when the response or its data is null; the success branch then changes
		 * nothing on screen.
		 */
		private User user;
		
		@SuppressWarnings("unchecked")
		@Override
		protected Integer doInBackground(Void... params) {
			
			try {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("token", application.token);
				map.put("owlId",application.owlId);
				
				// The TypeToken keeps the generic type, so the response can be parsed as
				// SuperModel<User> and not as a raw SuperModel.
				Type type = new TypeToken<SuperModel<User>>(){}.getType();
				
				SuperModel<User> userModel = (SuperModel<User>) application.downloadInstance.download(
						application.url_account_home
						, map
						, HttpRequestType.Post
						, type);
				
				if (userModel != null && userModel.getData() != null) {
					user = userModel.getData();
				}
			} catch (Exception e) {
				// Any exception returns RESULT_FAIL; onPostExecute has no case for it, so the
				// screen keeps its current values.
				Log.d(TAG, e.getMessage(), e);
				return RESULT_FAIL;
			}
			
			return RESULT_SUCCESS;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			
			switch (result) {
			case RESULT_SUCCESS:
				if (user == null) {
					break;
				}
				// Blank values are shown as "0", which the follow and fans click cases read as
				// nothing to open.
				if (StringUtil.isBlank(user.getPoint())) {
					my_user_detail_point.setText("0");
				} else {
					my_user_detail_point.setText(user.getPoint());
				}
				if (StringUtil.isBlank(user.getFollowCount())) {
					my_user_attent_count.setText("0");
				} else {
					my_user_attent_count.setText(user.getFollowCount());
				}
				if (StringUtil.isBlank(user.getFansCount())) {
					my_user_fans_count.setText("0");
				} else {
					my_user_fans_count.setText(user.getFansCount());
				}
				// The avatar reloads only when the server URL is non-blank and differs from the
				// cached one. Example: cached "a.jpg" and server "b.jpg" store and show "b.jpg";
				// equal URLs skip the reload.
				if (!StringUtil.isBlank(user.getFigureUrl()) && !application.figureUrl.equals(user.getFigureUrl())) {
					application.figureUrl = user.getFigureUrl();
					imageLoader.displayImage(getImageUrl(application.figureUrl), my_user_head_img, options);
				}
				// Same rule for the profile: a blank server value never overwrites the local text.
				if (!StringUtil.isBlank(user.getUserProfile()) && !application.userProfile.equals(user.getUserProfile())) {
					application.userProfile = user.getUserProfile();
					my_user_detail_profile_et.setText(application.userProfile);
					my_user_detail_profile_tv.setText(application.userProfile);
				}
				break;
			}
		}
		
	}
	
	/**
	 *页面间信息传递 
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes 1 and 2 match the startActivityForResult calls in onClick; the child's
		// count comes back under "my_count_key", and a missing or blank value leaves the label
		// unchanged. The result code is not checked for these two.
		if (requestCode == 1) {//关注
			if (data != null && StringUtil.isNotBlank(data.getStringExtra("my_count_key")))
				my_user_attent_count.setText(data.getStringExtra("my_count_key"));
		}else if (requestCode == 2) {//粉丝
			if (data != null && StringUtil.isNotBlank(data.getStringExtra("my_count_key")))
				my_user_fans_count.setText(data.getStringExtra("my_count_key"));
		} else if (requestCode == 30001 && resultCode == RESULT_OK) {//拍照
			// The camera branch takes the image location from the static
			// TakePicDialogUtil.photoUri rather than from the returned Intent.
			if (TakePicDialogUtil.photoUri != null) {
				beginCrop(TakePicDialogUtil.photoUri);
			} else {
				showMessage(R.string.upload_no_pic);
			}
		} else if (requestCode == 9162 && resultCode == RESULT_OK) {
	           //裁剪
			beginCrop(data.getData());
        } else if (requestCode == Crop.REQUEST_CROP) {//裁剪结果
        	// The crop result branch runs for any result code; handleCrop separates success from
        	// error.
        	handleCrop(resultCode, data);
        }
		// Called for every request code, after this screen's own handling.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void beginCrop(Uri source) {
		// The cropped image is written to a file URI from takePicUtil; if none is available the
		// crop silently does not start.
		Uri outputUri = takePicUtil.getFileUri(null);
		Log.e(TAG, "outputUri=" + outputUri);
		if (outputUri != null) {
			// Crops to a square of at most 480 by 480 and returns through onActivityResult with
			// Crop.REQUEST_CROP.
			new Crop(source).output(outputUri).asSquare().withMaxSize(480, 480).start(this);
		}
		
    }
	
	private void handleCrop(int resultCode, Intent result) {
		if (resultCode == RESULT_OK) {
			final Uri selectedUri = Crop.getOutput(result);
			if (selectedUri != null) {
				// Only the path of the output URI is used, so the cropped image is read back as a
				// local File for upload.
				String imageFilePath = selectedUri.getPath();
				
				//上传图片
				showLoadingDataGif(
						loading_data_gif_rl,
						loading_data_gif_root);
				File file = new File(imageFilePath);//文件
				// The upload runs off the main thread; the loading view stays visible until
				// handler receives a message.
				new UploadThread (file).start();//开启线程上传
			}
		} else if (resultCode == 404) {//裁剪出错
			// Blank error text becomes the generic crop error, the "No such file or directory"
			// message becomes the no-picture text, and any other message is shown as it is.
			String error = Crop.getError(result).getMessage();
			Log.e(TAG, "CROP error:" + error);
			if (StringUtil.isBlank(error)) {
				error = getString(R.string.select_pic_intercept_error);
			} else if ("No such file or directory".equals(error)) {
				error = getString(R.string.select_pic_null);
			}
			showMessage(error);
        }
    }
	
	/**
	 * A plain Thread that hands its result back through handler rather than touching views itself.
	 */
	private class UploadThread extends Thread{
		private File file;//裁剪后得到的文件
		public UploadThread(File file){
			this.file = file;
		}
		@Override
		public void run(){
			// Example: with token "abc" the request goes to the upload URL plus
			// "?token=abc&type=1", and the file is sent under the field name "figureFile".
			String url = application.url_account_upload_header +
					"?token=" + application.token + 
					"&type=" + "1";
			UploadUtil.uploadFile(
					"figureFile",//对应服务器中的字段
					this.file,//文件
					url,//路径
					null, 
					handler,
					application);
		}
	}
	
	//处理服务器返回图片uri
    @SuppressLint("HandlerLeak")
	Handler handler = new Handler(){
    	
    	@Override
    	public void handleMessage(Message msg){
    		
    		String content = (String) msg.obj;
    		// Handler() without arguments binds to the thread that created it; this field is set
    		// up with the activity on the main thread, so these UI calls run there.
    		Log.i(TAG, "what=" + msg.what + "    obj=" + content);
    		// Hidden for every message before the switch, so a message with any other what value
    		// only clears the loading view.
    		cancelLoadingDataGif(
					loading_data_gif_rl,
					loading_data_gif_root);
    		switch (msg.what) {
    		
    		case UploadUtil.UPLOAD_CONNECT_FAIL://上传失败
    			showMessage(R.string.server_connect_error);
    			break;
    			
    		case UploadUtil.UPLOAD_SUCCESS://上传成功
    			handleContent(content);
    			break;
    		
    		case UploadUtil.UPLOAD_SHOW_MESSAGE://直接显示返回信息
    			showMessage(content);
    			break;
    		
    		}
    	}
    };
    
    /**
     * Expects JSON with an integer "flag" and a string "data". Example:
     * {"flag":10000,"data":"x.jpg"} loads getImageUrl("x.jpg") as background, saves "x.jpg" and
     * shows success; any other flag, blank data, blank content or unparsable JSON shows the
     * failure text.
     */
    private void handleContent(String content){
		String message = getString(R.string.my_data_upload_success);
		
		if (StringUtil.isBlank(content)) {
			message = getString(R.string.my_data_upload_fail);
		} else {
			try {
				JSONObject json = new JSONObject(content);
				if ((Integer) json.get("flag") != 10000) {
					//不成功
					message = getString(R.string.my_data_upload_fail);
				} else {
					message = (String)json.get("data");
					if (!StringUtil.isBlank(message)) {
						//第一步，将新图加载成功
						String backgroundUrl = getImageUrl(message);
						// The load is asynchronous, so the background changes later through
						// listener, while saving the URL and the success message follow at once.
						imageLoader.loadImage(
								backgroundUrl, 
								optionsBackground, 
								listener);	
						//第二步，保存背景图片url
						AppDefaultUtil.getInstance(application, mContext)
								.saveBackgroundUrl(message);
						message = getString(R.string.my_data_upload_success);
						//第三步，通知桌面重新加载
						Intent intent = new Intent("com.stv.desktop.refresh.all");
        				// Sent with a fixed action string so that any receiver registered for it
        				// can reload.
        				mContext.sendBroadcast(intent);//发送广播
					} else {
						message = getString(R.string.my_data_upload_fail);
					}
				}
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage(), e);
				message = getString(R.string.my_data_upload_fail);
			}
		}
		showMessage(message);//显示后台返回消息
    }
}
