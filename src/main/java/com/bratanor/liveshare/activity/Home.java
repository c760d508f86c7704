/*
 * Home screen that loads a video feed from two server requests, shows it in a pull-to-refresh list
 * and keeps the visible rows' countdowns current. ListVideoFirstTask puts live-now and "my" videos
 * into firstList, ListVideoSecondTask puts the rest into secondList, and each rebuilds listValue
 * as firstList followed by secondList. HomeAdapter reads listValue directly. A main-thread Handler
 * runs countdownRunnable once a second while the activity is resumed and the list is idle,
 * updating time labels, play buttons and live posters of on-screen rows. Row clicks open watching,
 * subscribing, sharing, recording or a user popup, and a registered broadcast receiver reloads
 * both feeds.
 */
package com.bratanor.liveshare.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.bratanor.liveshare.activity.R;
import com.bratanor.liveshare.VideoApplication;
import com.bratanor.liveshare.adapter.HomeAdapter;
import com.bratanor.liveshare.bean.HomeList;
import com.bratanor.liveshare.bean.SuperModel;
import com.bratanor.liveshare.bean.Video;
import com.bratanor.liveshare.customeView.CustomSharePopup;
import com.bratanor.liveshare.customeView.HuzAlertDialog;
import com.bratanor.liveshare.customeView.UserHomePagePopup;
import com.bratanor.liveshare.datainterface.FollowCountInterface;
import com.bratanor.liveshare.httprequest.HttpRequestType;
import com.bratanor.liveshare.util.BaseTools;
import com.bratanor.liveshare.util.DateUtil;
import com.bratanor.liveshare.util.NetworkUtil;
import com.bratanor.liveshare.util.ShareUtil;
import com.bratanor.liveshare.util.StringUtil;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.UMSsoHandler;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 主页面
 */
public class Home extends BaseActivity implements PullToRefreshBase.OnRefreshListener<ListView>, FollowCountInterface,AbsListView.OnScrollListener{
	
	private final static String TAG = "Home";
	
	private VideoApplication application;
	private Activity mActivity;
	
	/**
	 * Shared builder for the "network invalid" dialog, reused by listTask and every click handler
	 * and recreated if it is null.
	 */
	private AlertDialog.Builder bd;
	
	/**自定义的弹出框类*/
	private UserHomePagePopup userHomePagePopup;
	/**下拉刷新控件*/
	private PullToRefreshListView mPullRefreshListView;
	/**ListView*/
	private ListView listView;
	/**用于刷新*/
	private HomeAdapter homeAdapter;
	/**填充值*/
	private LinkedList<Video> listValue = new LinkedList<Video>();
	/**暂存的第一批数据*/
	private List<Video> firstList = new ArrayList<Video>();
	/**暂存的第二批数据*/
	private List<Video> secondList = new ArrayList<Video>();
	/**Listview加载List图片及显示时配置 */
	private DisplayImageOptions bgOptions;
	private int screen_width;
	/**选中的item*/
	private Integer mPosition = 0;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Share service set in onShareClick; onActivityResult reads its SSO configuration, so it needs
	 * a share to have happened first.
	 */
	private UMSocialService mController;
	
	/**订阅操作是否已完成*/
	private volatile boolean isHomeSubFinish = true;
	
	private ImageView head_logo;
	/**无内容布局*/
	private View home_nocontent;
	private RelativeLayout loading_data_gif_rl;
	private RelativeLayout loading_data_gif_root;
	
	/**
	 * First visible position from the previous onScroll call, compared with the new one to tell
	 * the scroll direction.
	 */
	private int lastVisibleItemPosition = 0;
	
	private UMSsoHandler ssoHandler;
	
	/**
	 * Action the refresh receiver listens for; receiving it reruns both loading tasks.
	 */
	public static final String FINISHREFRESHHOMEACTION = "com.stv.refresh.home";
	
	
	
	/**<将传入的postDelayed方法或sendMessageDelayed方法中延迟时间数（1000=1秒）*/
	private static final int POSTDELAYED = 1000;
	/**<覆盖直播图片时间间隔(15秒)*/
	private static final int REFRESHDELAYED = 15000;
	/**
	 * Starting at 0 makes the first countdown tick refresh every visible live poster at once.
	 */
	private long preRefreshPosterTime = 0;//记录上一次刷新直播海报的时间（单位：ms）
	
	//计算实时时间用到的变量
	private int firstVisibleItem;
	/**
	 * Set by onScroll; the countdown walks positions firstVisibleItem up to
	 * firstVisibleItem+visibleItemCount-1.
	 */
	private int visibleItemCount;
	/**
	 * Scratch values for countdownRunnable: nowTime is taken once per tick, and startTime/endTime
	 * bound nowTime plus or minus VideoApplication.LIVEPRETIME.
	 */
	private long startTime;
	private long endTime;
	private long nowTime;
	/** Between onResume and onPause, while the countdown may run. */
	private boolean resumed;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		application = (VideoApplication)getApplication();
		mActivity = Home.this;
	
		setContentView(R.layout.home);
		// Created before listTask so an offline start can show the dialog straight away.
		bd = new HuzAlertDialog.Builder(mContext);
		screen_width = BaseTools.getWindowsWidth(this);
		bgOptions = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.def_home)
		.showImageForEmptyUri(R.drawable.def_home)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.resetViewBeforeLoading()
		.build();
		
		initView();
		initListener();
		
		// The adapter holds listValue itself, so the tasks change that list in place and then call
		// notifyDataSetChanged instead of replacing the adapter.
		homeAdapter = new HomeAdapter(mContext, application, listValue, allItemClickListener, screen_width);
		listView.setAdapter(homeAdapter);
		listView.setSelection(mPosition);
		
		// Starts the feed requests; their results arrive later on the main thread through
		// onPostExecute.
		listTask();
			
		registConfigBroadcast();
		
		if(listValue.size()>0){
			// listTask is asynchronous, so listValue is normally still empty at this point and the
			// countdown starts later from the list tasks, onResume or scroll idle.
			handler.postDelayed(countdownRunnable, POSTDELAYED);
		}
	}
	
	

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		VideoApplication.isHome = true;
		// The adapter is rebuilt only if it is missing; otherwise a redraw picks up counts changed
		// while away, such as subscribe or share counts.
		if(homeAdapter == null){
			homeAdapter = new HomeAdapter(mContext, application, listValue, allItemClickListener, screen_width);
			listView.setAdapter(homeAdapter);
			listView.setSelection(mPosition);
		}else{
			homeAdapter.notifyDataSetChanged();
		}
		// Restarts the once-a-second countdown when data is already loaded; onPause removes it
		// again.
		if(listValue.size()>0){
			handler.postDelayed(countdownRunnable, POSTDELAYED);
		}
	}



	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
		// Stops the self-reposting countdown while the screen is not in front.
		handler.removeCallbacks(countdownRunnable);
	}



	private void listTask(){
		if (NetworkUtil.isNetworkAvailable(this)) {
			// The loading animation appears only when nothing is shown yet, so a pull refresh over
			// existing rows keeps them visible.
			if(listValue.size() == 0){
				showLoadingDataGif(loading_data_gif_rl, loading_data_gif_root);
			}
			
			//获取实时直播的数据
			new ListVideoFirstTask().execute();
			//获取热门、今日热点、回放的数据
			new ListVideoSecondTask().execute();
		} else if (!isFinishing()) {
			// Offline: the dialog is shown only while the activity is not finishing.
			if (bd == null) {
				bd = new HuzAlertDialog.Builder(mContext);
			}
			bd.setMessage(R.string.network_invalide);
			bd.setNegativeButton(R.string.dialog_ok, null);
			bd.show();
		}
	}
	
	/**
	 * 初始化控件
	 */
	private void initView() {
		head_logo = (ImageView) findViewById(R.id.app_logo);
		head_logo.setVisibility(View.VISIBLE);
		
		home_nocontent = findViewById(R.id.home_nocontent);
		
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.home_listview);
		listView = mPullRefreshListView.getRefreshableView();
		listView.setFocusable(true);
		listView.setFocusableInTouchMode(true);
		
		home_nocontent.bringToFront();
		loading_data_gif_rl = (RelativeLayout)findViewById(R.id.loading_data_gif_rl);
		loading_data_gif_root = (RelativeLayout)findViewById(R.id.loading_data_gif_root);
	}
	
	/**
	 * 初始化监听
	 */
	private void initListener(){
		mPullRefreshListView.setOnRefreshListener(this);
		listView.setOnScrollListener(this);
	}

	/**
	 * 下拉刷新列表
	 * 
	 * @param refreshView
	 */
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		listTask();
	}
	
	/**
	 * 后台异步加载实时直播的数据
	 * 
	 */
	public class ListVideoFirstTask extends AsyncTask<Void, Void, Integer> {

		private final int STATE_FINISH = 0;
		private final int STATE_EXCEPTION = 1;
		private String errorString = null;

		private HomeList homeList;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			Map<String, Object>	map = new HashMap<String, Object>();
			
			// Both feed requests send just the session token.
			map.put("token", application.token);

			Type type = new TypeToken<SuperModel<HomeList>>() {}.getType();
			
			try {
				@SuppressWarnings("unchecked")
				SuperModel<HomeList> superModel = (SuperModel<HomeList>)application.downloadInstance
						.download(application.url_live_home_one, map, 
							HttpRequestType.Post, type);
				// A null response or null data leaves homeList null, which onPostExecute treats as
				// "keep the current list".
				if(superModel != null && superModel.getData() != null){
					homeList = superModel.getData();	
				}
			} catch (Exception e) {
				// Any failure is turned into a user-facing text by the application's error-code
				// helper and reported as STATE_EXCEPTION.
				Log.e(TAG, e.getMessage(), e);
				errorString = application.errorCodeInstance.getErrorString(e);
				return STATE_EXCEPTION;
			}
			return STATE_FINISH;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			
			// The loading animation and the pull-to-refresh spinner are ended for every outcome,
			// including errors and empty data.
			cancelLoadingDataGif(loading_data_gif_rl, loading_data_gif_root);
			mPullRefreshListView.onRefreshComplete();
			
			switch (result) {
				case STATE_FINISH: {
					if(homeList==null){
						return;
					}
					// Both lists are emptied before rebuilding, because updateLiveNowState appends
					// into firstList and would otherwise add duplicates.
					listValue.clear();
					firstList.clear();
					
					if(homeAdapter == null){
						homeAdapter = new HomeAdapter(mContext, application, listValue, allItemClickListener, screen_width);
						listView.setAdapter(homeAdapter);
					}
					// Live-now items come first in firstList and are marked state 1, followed by
					// the user's own items.
					if(homeList.getNow()!=null && homeList.getNow().size()>0){
						updateLiveNowState(homeList.getNow());
					}
					
					if(homeList.getMy()!=null && homeList.getMy().size()>0){
						firstList.addAll(homeList.getMy());
					}
					
					if(firstList.size()>0){
						listValue.addAll(firstList);
					}
					
					// secondList holds whatever the other task last stored, possibly nothing yet,
					// so live rows always come before the rest.
					listValue.addAll(secondList);
					
					homeAdapter.notifyDataSetChanged();
					// The list fills after onResume on a first start, so the countdown starts here.
					if (resumed) {
						handler.removeCallbacks(countdownRunnable);
						handler.postDelayed(countdownRunnable, POSTDELAYED);
					}
				    // The empty-state view is shown only when neither list has items.
				    if (listValue.size() > 0) {
				    	
				        home_nocontent.setVisibility(View.GONE);
				        
				    } else {
				    	
				        home_nocontent.setVisibility(View.VISIBLE);
				        
				    }
					
				}
					break;
				case STATE_EXCEPTION: {
					
					// On failure a refresh broadcast with a different action goes out and the
					// error text is shown; the list keeps its old contents.
					mContext.sendBroadcast(new Intent("com.stv.desktop.refresh.home"));
					
					showMessage(errorString);
				}	
					break;
			}
		}
	}
	
	/**
	 * 后台异步加载热门、今日热点、回放的数据
	 * 
	 */
	public class ListVideoSecondTask extends AsyncTask<Void, Void, Integer> {

		private final int STATE_FINISH = 0;
		private final int STATE_EXCEPTION = 1;
		private String errorString = null;

		private List<Video> list;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			Map<String, Object>	map = new HashMap<String, Object>();
			
			map.put("token", application.token);

			Type type = new TypeToken<SuperModel<List<Video>>>() {}.getType();
			
			try {
				@SuppressWarnings("unchecked")
				SuperModel<List<Video>> superModel = (SuperModel<List<Video>>)application.downloadInstance
						.download(application.url_live_home_two, map, 
							HttpRequestType.Post, type);
				if(superModel != null && superModel.getData() != null){
					list = superModel.getData();	
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				errorString = application.errorCodeInstance.getErrorString(e);
				return STATE_EXCEPTION;
			}
			return STATE_FINISH;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			
			cancelLoadingDataGif(loading_data_gif_rl, loading_data_gif_root);
			mPullRefreshListView.onRefreshComplete();
			
			switch (result) {
				case STATE_FINISH: {
					if(list==null){
						return;
					}
					// Mirrors the first task: the combined list is rebuilt from the stored
					// firstList plus this response.
					listValue.clear();
					secondList.clear();
					
					if(homeAdapter == null){
						homeAdapter = new HomeAdapter(mContext, application, listValue, allItemClickListener, screen_width);
						listView.setAdapter(homeAdapter);
					}
					
					listValue.addAll(firstList);
					if(list.size()>0){
						// secondList is replaced only by a non-empty result; an empty one leaves
						// it cleared. Example: 2 live, 1 own and 5 others give 8 rows, live ones
						// first.
						secondList = list;
						listValue.addAll(secondList);
					}

					homeAdapter.notifyDataSetChanged();
					// The list fills after onResume on a first start, so the countdown starts here.
					if (resumed) {
						handler.removeCallbacks(countdownRunnable);
						handler.postDelayed(countdownRunnable, POSTDELAYED);
					}
				    if (listValue.size() > 0) {
				    	
				        home_nocontent.setVisibility(View.GONE);
				        
				    } else {
				    	
				        home_nocontent.setVisibility(View.VISIBLE);
				        
				    }
					
				}
					break;
				case STATE_EXCEPTION: {
					
					mContext.sendBroadcast(new Intent("com.stv.desktop.refresh.home"));
					
					showMessage(errorString);
				}	
					break;
			}
		}
	}
	
	
	/** 监听listItem里相应控件事件 */
	HomeAdapter.IOnItemClickListener allItemClickListener = new HomeAdapter.IOnItemClickListener() {

		@Override
		public void onWatchClick(int position) {
			
			// Every handler records the clicked position, which onCreate and onResume use to
			// restore the list selection.
			mPosition = position;
			if(listValue!=null && listValue.size()>0){
				Video video = listValue.get(mPosition);
				if(video!=null && video.getState().intValue()==1){//当前为直播显示才可以进入，如直播倒计时或反复模式，都将不响应操作
					if(NetworkUtil.isNetworkAvailable(mContext)) {
						Intent it = new Intent();
						it.setClass(Home.this.mContext, LiveWatchActivity.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable("live_object_key", video);
						it.putExtras(bundle);
						startActivity(it);
					}else{
						if (!isFinishing()) {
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
		}

		@Override
		public void onSubscribeClick(int position) {
			
			mPosition = position;
			if(listValue!=null && listValue.size()>0){
				Video video = listValue.get(mPosition);
				// Subscribing and sharing apply only to rows not in the live-now state 1.
				if(video!=null && video.getState().intValue()!=1){
					if(NetworkUtil.isNetworkAvailable(mContext)){
						// Needs a token and loginState 1; otherwise the login screen opens
						// instead.
						if(!StringUtil.isBlank(application.token) && application.loginState == 1){
							// The user cannot subscribe to their own video.
							if(application.owlId.equals(video.getOwlId())){
								showMessage(R.string.subscribe_self_tip);
							}else{
								// isHomeSubFinish lets only one subscribe request run at a time;
								// MySubscribeOpera sets it back when done, and a second tap
								// meanwhile only shows a warning.
								if(isHomeSubFinish){
									isHomeSubFinish = false;
									new MySubscribeOpera(video).execute();
								}else{
									showMessage(R.string.operate_often);
								}
							}
						}else{
							Intent intent = new Intent();
							intent.setClass(Home.this.mContext, LoginActivity.class);
							startActivity(intent);
						}
					}else{
						if (!isFinishing()) {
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
		}
		
		@Override
		public void onShareClick(int position) {
			mPosition = position;
			if(listValue!=null && listValue.size()>0){
				Video video = listValue.get(mPosition);
				if(video!=null && video.getState().intValue()!=1){
					if(NetworkUtil.isNetworkAvailable(mContext)){
						// The share content is built for this video before the popup opens;
						// shareViewBack raises the share count afterwards.
						mController = ShareUtil.getInstance(mActivity).setShareContent(video,1);
						CustomSharePopup sharePopup = new CustomSharePopup(Home.this, mController, 
								application, video, shareViewBack);
						sharePopup.showAtLocation(Home.this.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
					}else{
						if (!isFinishing()) {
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
			
		}

		@Override
		public void onPlayClick(int position) {
			
			mPosition = position;
			if(listValue!=null && listValue.size()>0){
				Video video = listValue.get(mPosition);
				// State 2 is set only by countdownRunnable, when the user's own video is about to
				// start, so only then does play open the recorder.
				if(video!=null && video.getState().intValue()==2){
					if(NetworkUtil.isNetworkAvailable(mContext)) {
						//直播方式选择：观看和直播，live_type值为1，表示观看，为2表示直播
						video.setLiveType(2);
						Intent it = new Intent();
						it.setClass(Home.this.mContext, LiveRecordActivity.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable("live_object_key", video);
						it.putExtras(bundle);
						startActivity(it);
					}else{
						if (!isFinishing()) {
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
		}

		@Override
		public void onUserHomeClick(int position) {
			mPosition = position;
			if(listValue!=null && listValue.size()>0){
				Video vd = listValue.get(mPosition);
				// The else branch covers both a null row and no network.
				if(vd!=null && NetworkUtil.isNetworkAvailable(mActivity)){
					application.userHomeOwlId = vd.getOwlId();
					userHomePagePopup = UserHomePagePopup.getInstance(Home.this, application);
					userHomePagePopup.showAtLocation(head_logo, Gravity.CENTER, 0, 0);
					// Passes true when the row belongs to the logged-in user so the popup can load
					// that user's own details.
					if(vd.getOwlId().equals(application.owlId)){
						userHomePagePopup.getUserDetail(vd.getOwlId(),true,null);
					}else{
						userHomePagePopup.getUserDetail(vd.getOwlId(),false,null);
					}
				}else{
					// While finishing, a message replaces the dialog.
					if(isFinishing()){
						showMessage(R.string.network_invalide);
						return;
					}
					if (bd == null) {
						bd = new HuzAlertDialog.Builder(mContext);
					}
					bd.setMessage(R.string.network_invalide);
					bd.setNegativeButton(R.string.dialog_ok, null);
					bd.show();
				}
			}
			
		}

	};
	
	Handler handler = new Handler();

	//handler.postDelayed不会立即执行，要等上面注册的‘POSTDELAYED’后才执行
	Runnable countdownRunnable = new Runnable(){

		@Override
		public void run() {
			
			// With an empty list the runnable neither updates nor re-posts itself, so ticking
			// stops until something posts it again.
			if(listValue.size()>0){
				int mFirstVisibleItem = 0;
				// The code treats list position i as adapter item i-1, so position 0 is skipped.
				// Example: firstVisibleItem 0 and visibleItemCount 4 visit positions 1 to 3, which
				// are items 0 to 2.
				if(firstVisibleItem == 0){
					mFirstVisibleItem = firstVisibleItem+1;
				}else{
					mFirstVisibleItem = firstVisibleItem;
				}
				
				int maxCount = firstVisibleItem+visibleItemCount;
				nowTime = System.currentTimeMillis();
				
				for(int i=mFirstVisibleItem;i<maxCount;i++){
					
					// getChildAt counts from the first on-screen child, so the absolute position
					// is turned into a child index first.
					int itemIndex = i-listView.getFirstVisiblePosition();
					if(itemIndex>=0){
						View itemView = listView.getChildAt(itemIndex);
						HomeAdapter.ViewHolder viewHolder = (HomeAdapter.ViewHolder) itemView.getTag();
						
						// Rows whose view has no holder or whose item index runs past listValue
						// are skipped.
						if(viewHolder!=null && (i-1)<listValue.size()){
							Video myVideo = (Video)homeAdapter.getItem(i-1);
							
							String beginTime = myVideo.getBeginTime();
							if(!StringUtil.isBlank(beginTime)){
								// The play window is LIVEPRETIME on each side of now; a start time
								// strictly inside it on the user's own video shows the play button
								// and sets state 2.
								startTime = nowTime - VideoApplication.LIVEPRETIME;
								endTime = nowTime + VideoApplication.LIVEPRETIME;
								try {
									Date beginTimeDate = HomeAdapter.dateFormatAll.parse(beginTime);
	    							long beginTimeLong = beginTimeDate.getTime();
		    						
	    							//显示直播按钮
	    							if(beginTimeLong>startTime && beginTimeLong<endTime 
	    									&& myVideo.getOwlId().equals(application.owlId)){
	    								viewHolder.home_item_play_btn.setVisibility(View.VISIBLE);
	    								myVideo.setState(2);//设置为可开始直播状态
	    							}else{
	    								viewHolder.home_item_play_btn.setVisibility(View.GONE);
	    							}
		    						//显示数字或时间
		    						String timeShow = "";
		    						long countdownTime = beginTimeLong - nowTime;
		    						// Over one day (86,400,000 ms) left shows the month-day date.
		    						// Example: 3,600,000 ms left gives 3600 seconds passed to
		    						// DateUtil.secToTime. Zero or less shows the waiting text.
		    						if(countdownTime>86400000L){
		    							timeShow = HomeAdapter.dateFormatMMdd.format(beginTimeDate);
		    						}else if(countdownTime>0 && countdownTime<=86400000L){
		    							int time = (int) (countdownTime/1000);
		    							timeShow = DateUtil.secToTime(time);
		    						}else{
		    							timeShow = mContext.getString(R.string.home_play_wait);
		    						}
		    						
		    						viewHolder.home_item_time.setText(timeShow);
		    					} catch (ParseException e) {
		    						// An unparseable start time leaves that row's label and button
		    						// as they were.
		    						Log.e(TAG, e.getMessage(), e);
		    					} 
		    				}
	    					
	    					//刷新直播海报
							if((nowTime-preRefreshPosterTime >= REFRESHDELAYED) && StringUtil.isNotBlank(myVideo.getPoster()) 
									&& myVideo.getState()==1) {
								imageLoader.displayImage(getImageUrl(myVideo.getPoster()), 
										viewHolder.home_item_poster, bgOptions);
								
							}
						}
					}
				}

				// The refresh time moves on after the loop, so every visible row in the same tick
				// gets its poster reloaded.
				if(nowTime-preRefreshPosterTime>=REFRESHDELAYED){
					preRefreshPosterTime = nowTime;
				}
				// Re-posts itself; onPause and scroll start remove the pending tick.
				handler.postDelayed(this, POSTDELAYED);
			}
			
		}
    };

	
	private class MySubscribeOpera extends AsyncTask<Void, Void, Boolean> {

		private int operation;//1：关注，2：取消关注
		private String errorString;
		private Video video;
		private Integer count;
		
		/**
		 * Chooses unsubscribe (2) when the video id is already in the shared subscribed-id set,
		 * otherwise subscribe (1).
		 */
		public MySubscribeOpera(Video video) {
			this.video = video;
			if(VideoApplication.mySubscribeIds != null && VideoApplication.mySubscribeIds.contains(video.getVideoId())){
				operation = 2;
			}else{
				operation = 1;
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The count is parsed on the main thread before the request so onPostExecute can
			// adjust it.
			count = Integer.valueOf(video.getSubscribeCount());
		}

		@Override
		protected Boolean doInBackground(Void... param) {
			Boolean success = false;
			Map<String, Object> map = new HashMap<String, Object>();

			map.put("videoId", video.getVideoId());
			map.put("operation", operation);//1：关注，2：取消关注
			map.put("token", application.token);

			Type type = new TypeToken<SuperModel<String>>() {}.getType();

			try {
				// The response body is not read; any call that does not throw counts as success.
				application.downloadInstance.download(
						application.url_live_subscribe, map,
						HttpRequestType.Post, type);

				success = true;

			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				errorString = application.errorCodeInstance.getErrorString(e);
				success = false;
			}

			return success;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				if (operation == 1) {
					count = count +1;
					VideoApplication.mySubscribeIds.add(video.getVideoId());
					showMessage(R.string.subscribe_success);
				} else {
					count = count -1;
					VideoApplication.mySubscribeIds.remove(video.getVideoId());
					showMessage(R.string.subscribe_cancel_success);
				}
				// Clamps at zero. Example: unsubscribing with a count of "0" gives -1, stored as
				// "0".
				if(count<0){
					count = 0;
				}
				video.setSubscribeCount(count.toString());
				homeAdapter.notifyDataSetChanged();
			} 
			else {
				if (operation == 1) {
					showMessage(mContext.getResources().getString(R.string.subscribe_fail) + errorString);
				} else {
					showMessage(mContext.getResources().getString(R.string.subscribe_cancel_fail) + errorString);
				}
			}
			// Reset after both success and failure so the next subscribe tap is accepted.
			isHomeSubFinish = true;
		}

	}
	
	
	/**
	 * Called by the share popup after a share; raises the share count text by one, e.g. "9"
	 * becomes "10", and redraws.
	 */
	CustomSharePopup.IShareViewBack shareViewBack = new CustomSharePopup.IShareViewBack() {

		@Override
		public void refreshView(Video obj) {
			Integer count = Integer.valueOf(obj.getShareCount());
			obj.setShareCount((count+1)+"");
			homeAdapter.notifyDataSetChanged();
		}
		
	};
	
	/**
	 * Reloads both feeds with no network check and no loading animation; registered in onCreate
	 * and removed in onDestroy.
	 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(FINISHREFRESHHOMEACTION)) {
				new ListVideoFirstTask().execute();
				new ListVideoSecondTask().execute();
			}
			
		}
    };
    
    
	/**
	 * Marks live-now videos with state 1, which onWatchClick requires and subscribe, share and
	 * poster refresh check, and appends them to firstList, so firstList must be cleared first.
	 */
	private void updateLiveNowState(List<Video> now){
		//实时直播，状态设置为1，表示当前显示的是实时直播的item
		if(now==null || now.size()<=0){
			return;
		}else{
			for(Video video:now){
				video.setState(1);
				firstList.add(video);
			}
		}
	}
	private void registConfigBroadcast() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(FINISHREFRESHHOMEACTION);
		registerReceiver(refreshReceiver, intentFilter);
	}

	@Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Balances the registration made in onCreate.
        if (refreshReceiver != null) {
        	unregisterReceiver(refreshReceiver);
        }
    }
    
	
	
	/**
	 * Follow and fan counts go to the user popup only if one has been opened.
	 */
	@Override
	public void followCountUpdate(Integer total) {
		if(userHomePagePopup!=null){
			userHomePagePopup.followCountUpdate(total);
		}
	}



	@Override
	public void fansCountUpdate(Integer total) {
		if(userHomePagePopup!=null){
			userHomePagePopup.fansCountUpdate(total);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		//使用SSO授权必须添加如下代码
		
        ssoHandler = mController.getConfig().getSsoHandler(requestCode);
        // Hands SSO login results back to the share service that started them.
        if (ssoHandler != null){
        	ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
	}



	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Stored for countdownRunnable, which runs outside this callback.
		this.firstVisibleItem = firstVisibleItem;
		this.visibleItemCount = visibleItemCount;
		// With fewer than two items the desktop button stays shown; otherwise scrolling down hides
		// it, scrolling up shows it, and no change in position leaves it as it is.
		if(listValue.size()<2){
			Desktop.showDesktopBtn();
		}else{
			if(firstVisibleItem > lastVisibleItemPosition){
				Desktop.hideDesktopBtn();
			}else if(firstVisibleItem < lastVisibleItemPosition){
				Desktop.showDesktopBtn();
			}
		}
		lastVisibleItemPosition = firstVisibleItem;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){

			// The pending tick is always removed first, so reaching idle leaves at most one tick
			// queued, and any other scroll state stops updates while rows move.
			handler.removeCallbacks(countdownRunnable);
			if(listValue.size()>0){
				
				handler.postDelayed(countdownRunnable, POSTDELAYED);
				
			}
			
		}else{
			
			handler.removeCallbacks(countdownRunnable);
			
		}
		
	}
	
}
