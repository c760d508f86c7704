/*
 * Hosts the app's tab screens inside one window: each tab's activity is started through the local
 * activity manager, and its decor view is swapped into a ViewFlipper. initData and initUI must run
 * before the first tab is loaded, because startActivity reads the tab marks, bar list and flipper
 * that they fill. A per-tab refresh map decides when a tab's activity is destroyed and rebuilt on
 * its next display; a five-minute timer and local broadcasts set it. Back is routed to a
 * home-first, press-twice-to-quit flow. The push client id is tagged at start, and device open and
 * close reports are sent in the background.
 */
package com.bratanor.liveshare.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.igexin.sdk.PushManager;
import com.igexin.sdk.Tag;
import com.bratanor.liveshare.VideoApplication;
import com.bratanor.liveshare.httprequest.HttpRequestType;
import com.bratanor.liveshare.receiver.NetworkConnectChangedReceiver;
import com.bratanor.liveshare.util.AppDefaultUtil;
import com.bratanor.liveshare.util.BaseTools;
import com.bratanor.liveshare.util.DesktopBar;
import com.bratanor.liveshare.util.PreferenceUtil;
import com.bratanor.liveshare.util.ReportCloseTast;
import com.bratanor.liveshare.util.TaskStack;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import roboguice.activity.RoboActivityGroup;

public class Desktop extends RoboActivityGroup implements View.OnClickListener{
	private static final String TAG="Desktop";
	
	  /**
     * 刷新全部的广播事件
     */
	  public static final String REFRESHALLACTION="com.stv.desktop.refresh.all";
	    /**
	     * 刷新首页的广播事件
	     */
	  public static final String REFRESHHOMEACTION="com.stv.desktop.refresh.home";
	    /**
	     * 刷新推荐的广播事件
	     */
  public static final String REFRESHRECOMMENDACTION="com.stv.desktop.refresh.recommend";
   /**
    * Besides flagging home for refresh, this action also switches the display to the home tab at
    * once.
    */
   public static final String SHOWHOMEACTION="com.stv.desktop.show.home";
/**
 * 底部tab栏
 */
List<DesktopBar> barList =new ArrayList<DesktopBar>();

ViewFlipper viewFlipper;
/**
 * Static so other screens can call showDesktopBtn and hideDesktopBtn; it is null until initUI has
 * run, and both methods check for that.
 */
private static RelativeLayout desktop_btn_rl;

/**
 * Index into barList of the tab shown in the flipper: 0 for home, 2 for recommend. Opening the
 * live tab starts a separate activity and leaves this value unchanged.
 */
private static int currFocusId = 0;
/**
 * Set to the current instance in onCreate, giving static access to the running desktop.
 */
public static Desktop desktop = null;
private VideoApplication application;
private TaskStack taskStack;
 
// 按两次返回键退出程序
private boolean isExit = true;
/**
 * Two Back presses on the home tab at most 5000 ms apart quit the app; exitPreTime keeps the time
 * of the earlier press.
 */
private static final long EXITTIMEKEY = 5000;
private long exitPreTime = 0;
/**
 * 刷新提示时间间隔时间差
 */
private static final long TIMEINTERVAL=5*60*1000;
//记录哪个tab页刷新过数据或者哪个需要动态刷新
private Map<String,Boolean> isRefreshMap=new HashMap<String,Boolean>();
//存放tab_item字符串
String[] tabArray;

//存放tab_item字符串
String[] tabMarkArray;

//存放对应的share_perference字符串
String[] shareKey;
//退出弹窗标题提示文字
String dialogTipString;
String dialogCancelString;
String dialogOkString;
//退出弹窗message
String dialogQuitMsgString;
//退出提示信息
String showQuitMsgString;

private Context mContext;

/**
 * Starts at 0, so the first tab load is always more than five minutes after it and triggers
 * setRefresh.
 */
private long lastRefreshTime;

/**
 * True once a device report has succeeded, in this launch or an earlier one; it gates the close
 * report sent on quit.
 */
private boolean isReportStart=false;

/**
 * First comma-separated part of the push client id, sent as pushToken in the device report.
 */
private String pushToken;

@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.desktop);
	
	// 设置成透明的
	getWindow().setFormat(PixelFormat.TRANSLUCENT);
	application = (VideoApplication) getApplication();
	mContext = this;
	taskStack = new TaskStack();
	VideoApplication.isAppStart= true;
     
	PushManager.getInstance().initialize(this.getApplicationContext());
	String clientid= PushManager.getInstance().getClientid(getApplicationContext());
	
	Log.i(TAG, "个推clientId="+clientid);
	
	// String concatenation turns a null id into the text "null" instead of throwing, so the split
	// below always has input; each comma-separated part becomes one push tag, and the first part
	// is kept as pushToken.
	String s=""+clientid;
	
	String[] arr=s.split(",");
	
	Tag[] tagParam=new Tag[arr.length];
	
	for (int i = 0; i < arr.length; i++) {
	  Tag t=new Tag();
	  t.setName(arr[i]);
	  tagParam[i]=t;
	  if(i==0)
		  pushToken=arr[i];
	}
	// Until the push service has given a client id there is nothing to tag or report.
	if(clientid!=null)
		PushManager.getInstance().setTag(this,tagParam);

	Desktop.desktop = this;
	MobclickAgent.getConfigParams(this, "YOUR_UMENG_APPKEY");
	MobclickAgent.setCatchUncaughtExceptions(true);
	// Makes later Java network lookups in this process prefer IPv4 addresses.
	System.setProperty("java.net.preferIPv6Addresses", "false");

	// Order matters: initData fills the tab marks and bar list, initUI finds the flipper and
	// buttons, and only then can the home tab be loaded.
	initData();
	initUI();
	startActivity(tabMarkArray[0], new Intent(this, barList.get(0).getBarStartClass()));
	
	//请求数据上报
	isReportStart=PreferenceUtil.getInstance(mContext, shareKey[0]).getBoolean("isReport", false);
	
	// The device report is sent, once there is a client id, only until one post succeeds.
	// ReportOpenTast then stores isReport=true under shareKey[0].
	if(!isReportStart&&clientid!=null)
		new ReportOpenTast().execute();
	
	//监听网络状态改变
	networkReceiver = new NetworkConnectChangedReceiver(mContext,application);
	// networkReceiver is created just above, before it is registered here; onDestroy unregisters
	// both receivers.
	registConfigBroadcast();
	registNetworkChangeBroadcast();
}

  private NetworkConnectChangedReceiver networkReceiver;
  
@Override
protected void onResume() {
	super.onResume();
	MobclickAgent.onResume(this);
	MobclickAgent.onPageStart("Desktop");
}

@Override
protected void onPause() {
	super.onPause();
	MobclickAgent.onPause(this);
	MobclickAgent.onPageEnd("Desktop");
}

private void initData(){
	dialogTipString=getString(R.string.dialog_tip);
	dialogCancelString=getString(R.string.app_leave);
	dialogOkString=getString(R.string.dialog_ok);
	dialogQuitMsgString=getString(R.string.dialog_msg_quit);
	showQuitMsgString=getString(R.string.show_msg_quit);
	
	
	tabArray = this.getResources().getStringArray(R.array.tab_item_name);
	tabMarkArray = this.getResources().getStringArray(R.array.tab_item_mark);
	shareKey=this.getResources().getStringArray(R.array.share_perference_key);
	
	// Every tab mark starts flagged, so the first display of each tab destroys any old activity
	// with that id and creates a fresh one.
	if(tabMarkArray.length>0){
		for(String s:tabMarkArray)
		  isRefreshMap.put(s, true);
	}
	// Bars are added in the same order as the mark array; other methods rely on index 0 being
	// home, 1 live and 2 recommend.
	barList.add(new DesktopBar(R.drawable.tab_home_off, R.drawable.tab_home_on, tabArray[0], Home.class,tabMarkArray[0]));
	barList.add(new DesktopBar(R.drawable.tab_live, R.drawable.tab_live, tabArray[1], LiveIndexActivity.class,tabMarkArray[1]));
	barList.add(new DesktopBar(R.drawable.tab_recommend_off, R.drawable.tab_recommend_on, tabArray[2], RecommendActivity.class,tabMarkArray[2]));
}

 private void initUI(){
	//底部控件
	  desktop_btn_rl = (RelativeLayout) findViewById(R.id.desktop_btn_rl);
	viewFlipper = (ViewFlipper) findViewById(R.id.desktop_vf);
	desktop_btn_rl.setVisibility(View.VISIBLE);
	 homeTabBtn = (ImageButton) findViewById(R.id.tab_home_btn);
	homeTabBtn.setOnClickListener(this);

	 liveTabBtn = (ImageButton) findViewById(R.id.tab_live_btn);
	liveTabBtn.setOnClickListener(this);
	
	recommendTabBtn = (ImageButton) findViewById(R.id.tab_recommend_btn);
	recommendTabBtn.setOnClickListener(this);

}

  /**
   * Visibility is only changed when it differs, and nothing happens before initUI has stored the
   * bar layout.
   */
  public static void showDesktopBtn(){
   if(desktop_btn_rl!=null){
	  if(desktop_btn_rl.getVisibility()!=View.VISIBLE)
		  desktop_btn_rl.setVisibility(View.VISIBLE);
   }
  }
	
  public static  void hideDesktopBtn(){
   if(desktop_btn_rl!=null){
	  if(desktop_btn_rl.getVisibility()!=View.GONE)
		  desktop_btn_rl.setVisibility(View.GONE);
   }
  }
  
  ImageButton homeTabBtn;
  ImageButton liveTabBtn;
  ImageButton recommendTabBtn;
/** 点击TAB处理 */
	@Override
	public void onClick(View v) {

		// Home and recommend load their activity into the flipper under their mark; the live tab
		// opens as an ordinary activity on top of the desktop.
		switch (v.getId()) {
			case R.id.tab_home_btn:
				currFocusId = 0;
				DesktopBar bar=barList.get(currFocusId);
				startActivity(bar.getActivityMark(), new Intent(this, bar.getBarStartClass()));
				break;
				
			case R.id.tab_recommend_btn:
				currFocusId =2;
				DesktopBar barRecommend=barList.get(currFocusId);
				startActivity(barRecommend.getActivityMark(), new Intent(this, barRecommend.getBarStartClass()));
				break;
			case R.id.tab_live_btn:
				Intent it = new Intent(mContext, LiveIndexActivity.class);
				startActivity(it);
				break;
			default:
				break;
		}

	}
	@Override
	protected void onDestroy() {
		if (isExit) {
			System.exit(0);
		}	
		// Releases the receivers that onCreate registered.
		if(refreshReceiver!=null)
			unregisterReceiver(refreshReceiver);
		
		if (networkReceiver != null) {
			unregisterReceiver(networkReceiver);
		}
		
		super.onDestroy();
	}

	
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Only Back is handled here; any other key falls through to the default handling.
	    boolean ret = false;	    	       
		if(keyCode==KeyEvent.KEYCODE_BACK){
				endActivity();
				ret=true;
		}
	    return  ret?ret:super.onKeyDown(keyCode, event);
	}

	// The focused tab's activity would get Back first and close Desktop with itself; it is sent here.
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back down runs the desktop's own Back flow; Back up is reported as consumed, so no tab
		// sees either.
		if(event.getKeyCode()==KeyEvent.KEYCODE_BACK)
			return event.getAction()!=KeyEvent.ACTION_DOWN || onKeyDown(event.getKeyCode(), event);
		return super.dispatchKeyEvent(event);
	}

	/**
	 * 
	 * 加载新Activity
	 * 
	 * @param currentActicityMark
	 * @param intent
	 *            void
	 */
private void startActivity(String currentActicityMark, Intent intent){
		// Nothing is done when the requested mark is already at the top of the tab stack.
		if(taskStack.top()!=currentActicityMark){
			Date nowTime = new Date();
			// Example: switching tabs 6 minutes (360000 ms) after the last rebuild exceeds 300000
			// ms, so home and recommend are flagged; this path never flags live.
			if((nowTime.getTime()-lastRefreshTime)>=TIMEINTERVAL){
				this.setRefresh();
			}
		   //判断时否需要动态刷新
		   if(isRefreshMap.size()>0&&isRefreshMap.get(currentActicityMark)){
			    isRefreshMap.put(currentActicityMark,false);
		    getLocalActivityManager().destroyActivity(currentActicityMark, true);
		    lastRefreshTime=nowTime.getTime();
		   }
		   
		   // The flipper only ever holds the current tab's view, so showNext just shows that
		   // single child.
		   viewFlipper.removeAllViews();
		   intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // 清除原先的activity
		   Window window = getLocalActivityManager().startActivity(currentActicityMark, intent);
		   View v = window.getDecorView(); // Activity转View
		   ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		   v.setLayoutParams(param);
		   viewFlipper.addView(v); // 添加到切换布局
		   viewFlipper.showNext(); // 执行切换工作
		   // Pushing the mark lets the guard above skip repeated requests for the tab already on
		   // top.
		   taskStack.push(currentActicityMark);
		   updateFocusImageResource(currFocusId);
	
		}
	}

    private void endActivity(){
    	// On the home tab Back goes to the quit flow; on any other tab it clears the stack,
    	// refocuses home and reloads it.
    	if(0==currFocusId){
    		showQuitDialog();
    	}else{
    		taskStack.clear();
    		currFocusId=0;
    		this.startActivity(tabMarkArray[0], new Intent(this, barList.get(0).getBarStartClass()));
    	}
    }
    
    private void showQuitDialog(){
  		long nowTime=System.currentTimeMillis();
  		// Example: a press at 10000 ms after one at 0 is 10000 ms apart, so only the hint shows
  		// and 10000 is stored; a second press at 13000 ms is 3000 ms apart and quits.
  		if(nowTime-exitPreTime>EXITTIMEKEY){
  			exitPreTime=nowTime;
  			BaseTools.showMessage(showQuitMsgString, mContext);
  		}else{
  			// Records that the app is no longer started before the process ends.
  			AppDefaultUtil.getInstance(application, mContext).saveAppStartState(false);
  			// A close report is only sent when an open report succeeded; a timeout or other
  			// failure is logged, and the exit still happens.
  			if(this.isReportStart){
  				try {
  					// The process ends next, so the report is waited for (at most 3 s).
  					new ReportCloseTast(application,mContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get(3, TimeUnit.SECONDS);
  				} catch (Exception e) {
  					Log.e(TAG, e.getMessage(), e);
  				}
  			}
  			System.exit(0);
  		}
      }
    
    /***
     * 注册配置广播
     */
    private void registConfigBroadcast() {
    	IntentFilter filter = new IntentFilter();
    	  // 注册一个广播用来处理其他的事件
        filter.addAction(REFRESHALLACTION);
        filter.addAction(REFRESHHOMEACTION);
        filter.addAction(REFRESHRECOMMENDACTION);
        filter.addAction(SHOWHOMEACTION);
        // refreshReceiver is a field initialized at construction, so it already exists when
        // onCreate registers it.
        registerReceiver(refreshReceiver, filter);

	}
    /**
     * 网络状态改变监听广播
     */
    private void registNetworkChangeBroadcast() {
		IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
		registerReceiver(networkReceiver, filter);
	}
    
    private BroadcastReceiver refreshReceiver=new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Flag-only actions take effect the next time that tab is loaded through
			// startActivity; SHOWHOMEACTION sets the flag and loads home at once, so home is
			// rebuilt.
			if (action.equals(REFRESHALLACTION))
				Desktop.this.setRefresh();
			else if(action.equals(REFRESHHOMEACTION))
				  isRefreshMap.put(tabMarkArray[0], true);
			else if(action.equals(REFRESHRECOMMENDACTION)){
				isRefreshMap.put(tabMarkArray[2], true);
			}
			else if(action.equals(SHOWHOMEACTION)){
				isRefreshMap.put(tabMarkArray[0], true);
		    	currFocusId = 0;
				DesktopBar bar=barList.get(currFocusId);
				Desktop.this.startActivity(bar.getActivityMark(), new Intent(Desktop.this, bar.getBarStartClass()));	
			}
		}
    	
    };
    
    /**
     * Live's flag is set false, so timed refreshes never rebuild the live tab.
     */
    private void setRefresh(){
    	//首页刷新
	   isRefreshMap.put(tabMarkArray[0], true);
	   //直播页不刷新
	   isRefreshMap.put(tabMarkArray[1], false);
	   //推荐页刷新
	   isRefreshMap.put(tabMarkArray[2], true);
    }
    
   /**
    * Swaps the home and recommend icons between their selected and normal images; any other index
    * leaves both icons as they are.
    */
   private void updateFocusImageResource(int index){
	   if(0==index){
		   homeTabBtn.setImageResource(barList.get(0).getBarSelectImage());
		   recommendTabBtn.setImageResource(barList.get(2).getBarImage());
	   }else if(2==index){
		   homeTabBtn.setImageResource(barList.get(0).getBarImage());
		   recommendTabBtn.setImageResource(barList.get(2).getBarSelectImage());
	   }
   }
   
   /**
    * Posts the device report with the push token, terminal type, login token and hardware info;
    * the result is true unless the download call throws.
    */
   private class ReportOpenTast extends AsyncTask<Void, Void, Boolean>{

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean ret=true;
			try {
				Map<String,Object> map=new HashMap<String,Object>();
				map.put("pushToken", pushToken);
				map.put("terminalType", VideoApplication.TERMINALTYPE);
			    map.put("token", application.token);
			    map.put("hardware", VideoApplication.hardware);
				application.downloadInstance.download(application.url_sys_device_report, map, HttpRequestType.Post,null);
				ret= true;
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				ret = false;
			}
			return ret;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Setting isReportStart here enables the close report when the user quits during this
			// session.
			if(result){
				isReportStart=true;
				PreferenceUtil.getInstance(mContext, shareKey[0]).saveBoolean("isReport", true);
			}
		}
		
	}

}
