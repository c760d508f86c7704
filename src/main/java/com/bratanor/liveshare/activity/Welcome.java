/*
 * Splash screen that starts the push manager and image loader, shows an animated welcome image,
 * then decides where the app goes next. Without a network it shows a dialog whose only button
 * closes the screen. With a network and VideoApplication.GETNEWURL set, GetBaseUrlTast posts
 * client details to the init URL off the main thread. Its reply is applied to the application:
 * service URLs, live timing, version, record parameters, token and labels. It also loads an ad
 * image whose tap opens linkUrl. startMyActivity then opens the help screen on first start or
 * Desktop otherwise.
 */
package com.bratanor.liveshare.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.reflect.TypeToken;
import com.igexin.sdk.PushManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.bratanor.liveshare.VideoApplication;
import com.bratanor.liveshare.bean.LiveRecordParams;
import com.bratanor.liveshare.bean.ServiceUrl;
import com.bratanor.liveshare.bean.SuperModel;
import com.bratanor.liveshare.bean.Version;
import com.bratanor.liveshare.customeView.HuzAlertDialog;
import com.bratanor.liveshare.customeView.MyGifViewScreen;
import com.bratanor.liveshare.httprequest.HttpRequestType;
import com.bratanor.liveshare.service.UpdateService;
import com.bratanor.liveshare.util.AppDefaultUtil;
import com.bratanor.liveshare.util.BaseTools;
import com.bratanor.liveshare.util.NetworkUtil;
import com.bratanor.liveshare.util.PreferenceUtil;
import com.bratanor.liveshare.util.StringUtil;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * 欢迎界面
 */
public class Welcome extends BaseActivity {
	private final static String TAG = "Welcome";

	
	/**
	 * Preference key read with a default of true, so a missing value counts as a first start.
	 */
	private static final String ISFIRSTSTART = "isFirstStart";

	/**
	 * Ad image options: memory and disk cache with RGB_565 bitmaps, built once in onCreate.
	 */
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	
	/**
	 * Assigned only on the network-available path; both GetBaseUrlTast and the non-first-start
	 * branch of startMyActivity read it.
	 */
	private VideoApplication application;
	
	private Context mContext;

	private MyGifViewScreen welcome_img;
	private ImageView welcom_ad_img;
	
	/**
	 * One builder serves both the no-network and the failed-request dialogs.
	 */
	private AlertDialog.Builder bd;
	
	/**
	 * Filled only from a successful reply with a non-blank link; until then a tap on the ad does
	 * nothing.
	 */
	private String linkUrl;
	
	/**
	 * Set only after a successful reply, so when the request is skipped it keeps its default of 0.
	 */
	private long startTime;
	
	/**
	 * Compared against a difference of currentTimeMillis values, so it is in milliseconds.
	 */
	private final static long STOPTIME = 10;
	
	String ok;
	String netExptionString;
	String[] shareKey;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.mContext = this;
		setContentView(R.layout.welcome_activity);
		
		bd = new HuzAlertDialog.Builder(mContext);
		PushManager.getInstance().initialize(mContext);
		
		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc().bitmapConfig(Bitmap.Config.RGB_565).build();
		
		// Views must be found before initData, because a successful reply writes the ad into
		// welcom_ad_img.
		initUIAndListener();
		initData();
	}

	
	private void initUIAndListener() {
		welcome_img = (MyGifViewScreen) findViewById(R.id.welcome_img);
		welcome_img.setResourceAndSize(BaseTools.getWindowsWidth(this),
				BaseTools.getWindowsHeight(this), R.drawable.gif_welcome);
		
		welcom_ad_img = (ImageView) findViewById(R.id.welcome_ad_img);
		welcom_ad_img.setOnClickListener(new WelcomAdOnClick()); 
	}
	
	private void initData(){
		ok = this.getResources().getString(R.string.dialog_ok);
		netExptionString = this.getResources().getString(R.string.network_invalide);
		// shareKey is loaded before any path can reach startMyActivity, which reads shareKey[0] as
		// the preference file name.
		shareKey = this.getResources().getStringArray(R.array.share_perference_key);
		
		
		
		// 检测网络
		if(NetworkUtil.isNetworkAvailable(this)){
			application = (VideoApplication) getApplication();
			if(VideoApplication.GETNEWURL){
				// The stored token is copied onto the application first, because the task sends
				// application.token.
				application.token = AppDefaultUtil.getInstance(application, mContext).getToken();
				new GetBaseUrlTast().execute();
			} else {
				// Without a fresh config request, startTime is still 0, so startMyActivity opens
				// Desktop with no delay.
				startMyActivity();
			}
		} else {
			// Skips the dialog when the activity is already closing, since it would have no window
			// to attach to.
			if (!isFinishing()) {
				if (bd == null) {
					bd = new HuzAlertDialog.Builder(mContext);
				}
				bd.setMessage(netExptionString);
				
				bd.setPositiveButton(ok,
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// No retry is offered; confirming ends the splash screen.
								Welcome.this.finish();
							}
						});
				
				bd.show();
			}
		}
	}
	
    /**
     * Opens linkUrl in a viewer app when the ad image is tapped.
     */
    private class WelcomAdOnClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if(!StringUtil.isBlank(linkUrl)){  
                Uri uri = Uri.parse(linkUrl);  
                Intent it = new Intent(Intent.ACTION_VIEW, uri);  
                // The stock browser opens the link where the device has it; elsewhere any app that
                // views links does.
                it.setClassName("com.android.browser", "com.android.browser.BrowserActivity");  
                if (getPackageManager().resolveActivity(it, 0) == null) {
                    it.setComponent(null);
                }
                startActivity(it);
            }
        }  
    } 
	
	/**
	 * A missing or true first-start flag leads to HelpActivity; otherwise login data is requested
	 * and Desktop opens once STOPTIME ms have passed since startTime.
	 */
	private void startMyActivity() {
		boolean isFirstStart = PreferenceUtil.getInstance(mContext, shareKey[0]).getBoolean(ISFIRSTSTART, true);
		if (isFirstStart) {

			// 控制到帮助页
			Intent it = new Intent(mContext, HelpActivity.class);
			startActivity(it);
			// Finishing removes the splash from the back stack, so Back does not return to it.
			finish();
			
		} else {
			// 后台构建数据请求
			AppDefaultUtil.getInstance(application, mContext).getLoginAllData();
			
			// Example: if startTime was 4 ms ago, time is 4, and Desktop is posted with a 6 ms
			// delay; if 12 ms have passed, it opens at once.
			long time = System.currentTimeMillis() - startTime;
			if(time < STOPTIME){
				
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent(mContext, Desktop.class);
						startActivity(intent);
						finish();
					}
				}, STOPTIME - time);
				
			} else{
				Intent intent = new Intent(mContext, Desktop.class);
				startActivity(intent);
				finish();
			}
			
		}

	}
	
	/**
	 * Posts version, terminal type, token and network type to url_sys_init and parses a
	 * SuperModel<ServiceUrl>; onPostExecute then acts on the result code.
	 */
	private class GetBaseUrlTast extends AsyncTask<Void, Void, Integer> {

		private final int RESULT_SUCCESS = 0;
		private final int RESULT_FAIL = 1;
		
		String errorMes;
		
		/**
		 * Non-null whenever RESULT_SUCCESS is returned, so onPostExecute can dereference it.
		 */
		ServiceUrl serviceUrl;
		
		@Override
		protected Integer doInBackground(Void... params) {
			try {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("version", VideoApplication.SERVICEVERSION);
				map.put("terminalType", VideoApplication.TERMINALTYPE);
				map.put("token", application.token);
				map.put("network", NetworkUtil.getCurrentNetworkIntType(mContext));
				
				// TypeToken keeps the generic ServiceUrl parameter so the reply body parses into
				// the nested data type.
				Type type = new TypeToken<SuperModel<ServiceUrl>>() {}.getType();
				SuperModel<ServiceUrl> superModel = (SuperModel<ServiceUrl>) application.downloadInstance.download(application.url_sys_init, map, HttpRequestType.Post, type);
				if(superModel != null){
					serviceUrl = superModel.getData();
				}
				// An empty reply, or one without data, fails as data that could not be read.
				if(serviceUrl == null){
					throw new JSONException(application.url_sys_init);
				}
				return RESULT_SUCCESS;
			} catch(Exception e){
				// Any failure, including the forced JSONException, is mapped to a readable message
				// for the dialog.
				errorMes = application.errorCodeInstance.getErrorString(e);
				Log.e(TAG, e.getMessage(), e);
				return RESULT_FAIL;
			}
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			switch (result) {
			case RESULT_SUCCESS:
				if(!StringUtil.isBlank(serviceUrl.getLinkUrl())){
					linkUrl = serviceUrl.getLinkUrl();
				}
				
				if(!StringUtil.isBlank(serviceUrl.getLiveTimeScale()) && serviceUrl.getLiveTimeScale() > 1){
					// The scale is in seconds; for example, 5 gives LIVEPRETIME 5000. Values of 1
					// or less leave the previous value in place.
					VideoApplication.LIVEPRETIME = serviceUrl.getLiveTimeScale() * 1000;
				}
				
				// 更新服务地址
				if(!StringUtil.isBlank(serviceUrl.getRestUrl()) && !StringUtil.isBlank(serviceUrl.getPicUrl())){
					application.updateUrl(serviceUrl.getRestUrl(),
							serviceUrl.getPicUrl(), serviceUrl.getWsUrl());
					
					// 保存到首选项
					AppDefaultUtil.getInstance(application, mContext).saveUrl(
							serviceUrl.getRestUrl(), serviceUrl.getPicUrl(), serviceUrl.getWsUrl(), true);
				}
				
				// 显示画面
				if(!StringUtil.isBlank(serviceUrl.getSourceUrl())){
					imageLoader.displayImage(getImageUrl(serviceUrl.getSourceUrl()), welcom_ad_img, options);   
				}
				// Set right after the ad load is started, so the Desktop delay in startMyActivity
				// is measured from here.
				startTime = System.currentTimeMillis();
				
				// 更新版本
				if(!StringUtil.isBlank(serviceUrl.getForceUpdate()) && !StringUtil.isBlank(serviceUrl.getDownloadUrl())){
					Version version = new Version();
					version.setVerCode(serviceUrl.getVersionCode());
					version.setUrl(serviceUrl.getDownloadUrl());
					version.setState(serviceUrl.getForceUpdate());
					
					application.version = version;
					
					if(application.version.state == 1){
						UpdateService updateService = new UpdateService(Welcome.this, version);
						updateService.versionCompare();
					}
				}
				
				// 保存直播码率
				LiveRecordParams recordParams = new LiveRecordParams();
				recordParams.setPerformance(serviceUrl.getPerformance());
				recordParams.setFrame(serviceUrl.getFrame());
				recordParams.setBitrate_3(serviceUrl.getBitrate_3());
				recordParams.setBitrate_4(serviceUrl.getBitrate_4());
				application.liveRecordParams = recordParams;
				
				
				// 保存token值
				AppDefaultUtil.getInstance(application, mContext).saveToken(serviceUrl.getToken());

				// Blank labels from the server fall back to local string resources.
				if(StringUtil.isBlank(serviceUrl.getViewer())){
					VideoApplication.viewerStr = Welcome.this.getString(R.string.live_finish_label);
				} else {
					VideoApplication.viewerStr = serviceUrl.getViewer();
				}
				
				if(StringUtil.isBlank(serviceUrl.getPoint())){
					VideoApplication.pointStr = Welcome.this.getString(R.string.live_finish_record_label);
				} else {
					VideoApplication.pointStr = serviceUrl.getPoint();
				}

				// 启动下一个Activity
				startMyActivity();
				break;
			case RESULT_FAIL:
				if (!isFinishing()) {
					if (bd == null) {
						bd = new HuzAlertDialog.Builder(mContext);
					}
					bd.setMessage(errorMes);
					
					bd.setPositiveButton(ok,
							new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Welcome.this.finish();
								}
							});
					
					bd.show();
				}
				break;
			}
		}
	}
	
	
}
