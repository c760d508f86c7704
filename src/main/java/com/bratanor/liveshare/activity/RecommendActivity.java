/*
 * Shows recommended users as a paged, two-column grid inside a pull-to-refresh scroll view, with
 * follow buttons and a popup for each user's home page. Pull-down resets to page 1 and replaces
 * the list; pull-up moves to the next page and appends it. Both go through listTask, which checks
 * the network and starts ListUserTask; that task's onPostExecute updates totalPageNum and
 * listValue, then rebuilds the grid with showData. The refresh callbacks and the task share
 * pageNum, totalPageNum and listValue, and pageNum is stepped back whenever a requested later page
 * is not loaded. Follow icons come from the static VideoApplication.myAttentionOwlIds, which
 * MyAttentionOpera updates after a successful server call.
 */
package com.bratanor.liveshare.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.bratanor.liveshare.activity.R;
import com.bratanor.liveshare.VideoApplication;
import com.bratanor.liveshare.bean.ListObject;
import com.bratanor.liveshare.bean.SuperModel;
import com.bratanor.liveshare.bean.User;
import com.bratanor.liveshare.customeView.HuzAlertDialog;
import com.bratanor.liveshare.customeView.UserHomePagePopup;
import com.bratanor.liveshare.datainterface.FollowCountInterface;
import com.bratanor.liveshare.httprequest.HttpRequestType;
import com.bratanor.liveshare.util.BaseTools;
import com.bratanor.liveshare.util.NetworkUtil;
import com.bratanor.liveshare.util.StringUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 用户推荐列表
 */
@SuppressLint("NewApi")
public class RecommendActivity extends BaseActivity implements
		PullToRefreshBase.OnRefreshListener2<ScrollView>, View.OnClickListener, FollowCountInterface {
	private final static String TAG = "RecommendActivity";
	/**
	 * String flags passed as AsyncTask parameters; ListUserTask tests them with equals against
	 * TRUE, so any other string counts as false.
	 */
	private final static String TRUE = "true";
	private final static String FALSE = "false";
	/**
	 * Fade-in duration in milliseconds for background posters.
	 */
	private static final int FADETIME = 800;
	/**
	 * Every user loaded so far across pages; page 1 replaces it, later pages append, and showData
	 * redraws all of it.
	 */
	private List<User> listValue = new ArrayList<User>();
	private PullToRefreshScrollView mPullRefreshScrollView;
	private ScrollView scrollView;
	private VideoApplication application;
	private Activity mActivity;
	private ImageView user_head_img, head_right_img, app_logo;
	private AlertDialog.Builder bd;
	private LinearLayout layout01, layout02;
	private static final int pageSize = 20; // 每页的个数
	/**
	 * One-based page last requested; the task reads this field when it runs, not when it is
	 * started.
	 */
	private int pageNum = 1;
	/**
	 * Page count derived from the server's total in ListUserTask; pull-up compares pageNum with it
	 * to decide whether to request more.
	 */
	private int totalPageNum = 1;
	private ImageLoader imageLoader;
	private DisplayImageOptions headOptions;
	/**
	 * Avatar URL last shown in the header, kept so onResume reloads the image only when the
	 * application's URL has changed.
	 */
	private String oldFigureUrl;
	private DisplayImageOptions bgOptions;
	private RelativeLayout loading_data_gif_rl, loading_data_gif_root;
	private UserHomePagePopup userHomePagePopup;
	/**
	 * Card width, half the window less 10 px; also used as both sides of the square poster, e.g. a
	 * 720 px window gives 350 px cards.
	 */
	private int item_width;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = (VideoApplication) getApplication();
		mActivity = this;
		setContentView(R.layout.recommend_activity);
		bd = new HuzAlertDialog.Builder(this.mContext);
		oldFigureUrl = application.figureUrl;
		// Example: BaseTools width 1080 gives 1080 / 2 - 10 = 530 px per card.
		item_width = BaseTools.getWindowsWidth(this) / 2 - 10;
		imageLoader = ImageLoader.getInstance();
		// RGB_565 stores 2 bytes per pixel instead of 4, halving memory for the cached images; the
		// 300 px corner radius rounds the avatar.
		headOptions = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.def_head_small)
				.showImageForEmptyUri(R.drawable.def_head_small)
				.cacheInMemory().cacheOnDisc().bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new RoundedBitmapDisplayer(300)).build();
		bgOptions = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.def_user)
				.showImageForEmptyUri(R.drawable.def_user).cacheInMemory()
				.cacheOnDisc().displayer(new FadeInBitmapDisplayer(FADETIME))
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		// initView must run first: the listener setup and listTask both use the views it finds.
		initView();
		initListener();
		listTask(FALSE, FALSE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		VideoApplication.isHome = false;
		// Reloads the header avatar only if the application's figureUrl changed while this screen
		// was away.
		if (!oldFigureUrl.equals(application.figureUrl)) {
			oldFigureUrl = application.figureUrl;
			// A blank token or a loginState other than 1 counts as logged out and shows the
			// default head.
			if (StringUtil.isBlank(application.token) || application.loginState != 1) {
				user_head_img.setImageResource(R.drawable.def_head_small);
			} else {
				imageLoader.displayImage(getImageUrl(application.figureUrl), user_head_img, headOptions);
			}
		}
	}

	/**
	 * isAdd TRUE appends the current pageNum's result; isLast TRUE means no page is left, so the
	 * task makes no request and only ends the refresh.
	 */
	private void listTask(String isAdd, String isLast) {
		if (NetworkUtil.isNetworkAvailable(RecommendActivity.this)) {
			// The full-screen loading animation appears only while nothing is listed yet; later
			// loads show just the pull spinner.
			if (listValue.size() == 0)
				RecommendActivity.this.showLoadingDataGif(loading_data_gif_rl,
						loading_data_gif_root);
			new ListUserTask().execute(isAdd, isLast);
		} else {
			if (!isFinishing()) {
				if (bd == null) {
					bd = new HuzAlertDialog.Builder(mContext);
				}
				bd.setMessage(R.string.network_invalide);
				bd.setNegativeButton(R.string.dialog_ok, null);
				bd.show();
			}
			// No request is made, so the pull ends here and a page not loaded is asked for again.
			mPullRefreshScrollView.onRefreshComplete();
			if (TRUE.equals(isAdd)) {
				pageNum--;
			}
		}
	}

	private void initView() {
		user_head_img = (ImageView)findViewById(R.id.user_head_img);
		user_head_img.setVisibility(View.VISIBLE);
		if (StringUtil.isBlank(application.token) || application.loginState != 1) {
			user_head_img.setImageResource(R.drawable.def_head_small);
		} else {
			imageLoader.displayImage(getImageUrl(application.figureUrl), user_head_img, headOptions);
		}
		
		app_logo = (ImageView)findViewById(R.id.app_logo);
		app_logo.setVisibility(View.VISIBLE);
		
		head_right_img = (ImageView)findViewById(R.id.head_right_img);
		head_right_img.setVisibility(View.VISIBLE);
		
		mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.recommend_scrollview);
		scrollView = mPullRefreshScrollView.getRefreshableView();
		layout01 = (LinearLayout) findViewById(R.id.recommend_ll_1);
		layout02 = (LinearLayout) findViewById(R.id.recommend_ll_2);
		loading_data_gif_rl = (RelativeLayout)findViewById(R.id.loading_data_gif_rl);
		loading_data_gif_root = (RelativeLayout)findViewById(R.id.loading_data_gif_root);
	}

	private void initListener() {
		user_head_img.setOnClickListener(this);
		head_right_img.setOnClickListener(this);
		mPullRefreshScrollView.setOnRefreshListener(this);

		// Hides the desktop button when the list scrolls down and shows it when it scrolls up or
		// nears the top, comparing the current offset with the offset at the gesture's first move.
		// Example: first move at 100, now 180 gives Cha 80 and hides it; now 40 shows it.
		scrollView.setOnTouchListener(new View.OnTouchListener() {
				private int ScrollY_Move;
				private int First_ScrollY_Move;
				private int ScrollY_Up;
				private int Cha;
				boolean isFirst = true; // 是否为本次触摸的首次移动

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_MOVE:
						// 首次移动时，存储数值。
						if (isFirst) {
							First_ScrollY_Move = v.getScrollY();
							isFirst = false;
						}
						ScrollY_Move = v.getScrollY();
						Cha = ScrollY_Move - First_ScrollY_Move;
						if (First_ScrollY_Move < ScrollY_Move || Cha > 50) {
							// 向下滚动：隐藏桌面应用按钮
							Desktop.hideDesktopBtn();
						}else if(First_ScrollY_Move > ScrollY_Move || Cha < -50 || ScrollY_Move < 50){
							// 向上滚动或接近顶部：显示桌面应用按钮
							Desktop.showDesktopBtn();
						}
						break;
					case MotionEvent.ACTION_UP:
						// 手指抬起
						ScrollY_Up = v.getScrollY();
						// Resetting the flag makes the next gesture capture a new starting offset.
						isFirst = true;
						// 接近顶部时显示桌面应用按钮
						if(ScrollY_Up <= 50){
							Desktop.showDesktopBtn();
						}
						break;
					default:
						break;
					}
					// Returning false leaves the touch to the ScrollView, so scrolling still
					// works.
					return false;
				}
		});
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
		// Both counters reset before reload; totalPageNum is recomputed when the response arrives.
		this.pageNum = 1;
		this.totalPageNum = 1;
		listTask(FALSE, FALSE);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
		// On the server's last page the request is sent with isLast true, which makes no network
		// call and only ends the refresh spinner.
		if (pageNum >= totalPageNum) {
			listTask(FALSE, TRUE);
		} else {
			// Advanced before the request because the task reads pageNum while it runs; a failure
			// steps it back.
			++pageNum;
			listTask(TRUE, FALSE);
		}
	}

	/**
	 * Clears both columns and inflates a new card for every user in listValue, so each call
	 * rebuilds the whole grid and its cost grows with the list.
	 */
	private void showData() {
		layout01.removeAllViews();
		layout02.removeAllViews();
		User value;
		View convertView;
		int y = 0;
		for (int i = 0; i < listValue.size(); i++) {
			value = listValue.get(i);
			convertView = LayoutInflater.from(mContext).inflate(R.layout.recommend_item, null);
			ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(item_width, ViewGroup.LayoutParams.WRAP_CONTENT);

			convertView.setLayoutParams(layoutParams);
			convertView.setTag(value.getOwlId());
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.recommend_item_poster = (ImageView)convertView.findViewById(R.id.recommend_item_poster);
			// Square poster: item_width on both sides.
			LinearLayout.LayoutParams layoutParamPoster = new LinearLayout.LayoutParams(item_width, item_width);
			viewHolder.recommend_item_poster.setLayoutParams(layoutParamPoster);
			viewHolder.recommend_item_head_poster = (ImageView)convertView.findViewById(R.id.recommend_item_head_poster);
			viewHolder.recommend_item_nick = (TextView)convertView.findViewById(R.id.recommend_item_nick);
			viewHolder.recommend_item_num = (TextView)convertView.findViewById(R.id.recommend_item_num);
			viewHolder.recommend_item_title = (TextView)convertView.findViewById(R.id.recommend_item_title);
			viewHolder.recommend_item_add = (ImageView)convertView.findViewById(R.id.recommend_item_add);
			viewHolder.recommend_item_title_ll = (LinearLayout)convertView.findViewById(R.id.recommend_item_title_ll);

			imageLoader.displayImage(getImageUrl(value.getFigureUrl()), viewHolder.recommend_item_head_poster, headOptions);
			imageLoader.displayImage(getImageUrl(value.getBackgroundUrl()), viewHolder.recommend_item_poster, bgOptions);
			viewHolder.recommend_item_nick.setText(value.getName());
			if(StringUtil.isNotBlank(value.getUserProfile())){
				viewHolder.recommend_item_title.setText(value.getUserProfile());
				viewHolder.recommend_item_title_ll.setVisibility(View.VISIBLE);
			} else {
				viewHolder.recommend_item_title_ll.setVisibility(View.GONE);
			}
			viewHolder.recommend_item_num.setText(value.getPoint());
			viewHolder.recommend_item_poster.setOnClickListener(new PosterOnClickListener(value));
			viewHolder.recommend_item_head_poster.setOnClickListener(new PosterOnClickListener(value));
			
			// The current user's own card gets no follow button; others show unfollow or follow
			// according to the shared set.
			if(!application.owlId.equals(value.getOwlId())){
				viewHolder.recommend_item_add.setVisibility(View.VISIBLE);
				if(VideoApplication.myAttentionOwlIds != null && VideoApplication.myAttentionOwlIds.contains(value.getOwlId())){
					viewHolder.recommend_item_add.setImageResource(R.drawable.attention_del);
				} else{
					viewHolder.recommend_item_add.setImageResource(R.drawable.attention_add);
				}
				// The card view is kept so the task can swap this card's icon after the server
				// call succeeds.
				viewHolder.recommend_item_add.setOnClickListener(new AttentionOnClickListener(value.getOwlId(), convertView));
			} else {
				viewHolder.recommend_item_add.setVisibility(View.GONE);
			}
			
			// Cards alternate columns by index: with 5 users, indices 0, 2, 4 go left and 1, 3 go
			// right.
			if (y == 0) {
				layout01.addView(convertView);
			} else if (y == 1) {
				layout02.addView(convertView);
			}
			if(++y >= 2) {
				y = 0;
			}
		}
	}

	@Override
	public void onClick(View v) {
		// The header avatar opens My and the right icon opens SearchUserActivity; other views fall
		// through with no action.
		Intent it = new Intent();
		switch (v.getId()) {
		case R.id.user_head_img:
			it.setClass(mContext, My.class);
			this.startActivity(it);
			break;
		case R.id.head_right_img:
			it.setClass(mContext, SearchUserActivity.class);
			this.startActivity(it);
			break;

		default:
			break;
		}
	}

	/**
	 * Loads one page: doInBackground posts token, pageSize and pageNum to url_account_topList off
	 * the UI thread, and onPostExecute applies the result on the UI thread.
	 */
	public class ListUserTask extends AsyncTask<String, Void, Integer> {
		private boolean isAdd, isLast;
		private ListObject<User> listValueParent;
		private String errorString = null;
		private final int STATE_FINISH = 0, STATE_EXCEPTION = 1;
		private int totalNum = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... params) {
			// Both parameters must be non-null, since equals is called on them.
			isAdd = params[0].equals(TRUE);
			isLast = params[1].equals(TRUE);
			if (isLast) { // 最后一页的请求不执行
				return STATE_FINISH;
			}
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("token", application.token);
			map.put("pageSize", pageSize + "");
			map.put("pageNum", pageNum + "");
			// The TypeToken keeps the full generic type so the response can be parsed into
			// SuperModel of ListObject of User.
			Type type = new TypeToken<SuperModel<ListObject<User>>>() {
			}.getType();
			try {
				SuperModel<ListObject<User>> superModel = (SuperModel<ListObject<User>>) application.downloadInstance
						.download(application.url_account_topList,
								map, HttpRequestType.Post,
								type);
				// A null response or null data leaves listValueParent null, so onPostExecute
				// changes nothing but still ends the spinner.
				if (superModel != null && superModel.getData() != null)
					listValueParent = superModel.getData();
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
			// The spinner and loading animation are cleared for every outcome, including the
			// isLast case that made no request.
			mPullRefreshScrollView.onRefreshComplete();
			RecommendActivity.this.cancelLoadingDataGif(loading_data_gif_rl,
					loading_data_gif_root);
			if (!isLast) {
				switch (result) {
					case STATE_FINISH:
						if (listValueParent != null) {
							totalNum = Integer.valueOf(listValueParent.getTotal());
							// Rounds up to whole pages: total 45 gives 2 + 1 = 3 pages, total 40
							// gives 2, total 0 gives 0, after which any pull-up takes the isLast
							// path.
							totalPageNum = (totalNum / pageSize + (totalNum % pageSize > 0 ? 1 : 0));
							if (isAdd) {
								// A later page is appended only when earlier items are already
								// held.
								if (listValue != null && listValue.size() > 0)
									listValue.addAll(listValueParent.getList());
							} else {
								// A first-page load replaces everything held before.
								listValue.clear();
								listValue.addAll(listValueParent.getList());
							}
							RecommendActivity.this.showData();
						}
						break;
					case STATE_EXCEPTION:
						mContext.sendBroadcast(new Intent("com.stv.desktop.refresh.recommend")); // 刷新桌面数据
						showMessage(errorString);
						// The page that failed is asked for again on the next pull-up.
						if (isAdd) {
							pageNum--;
						}
						break;
				}
			}
		}
	}

	/**
	 * Holds one card's views while showData fills them; a new holder is made for each card.
	 */
	class ViewHolder {
		private ImageView recommend_item_poster;
		private ImageView recommend_item_head_poster;
		private TextView recommend_item_nick;
		private TextView recommend_item_num;
		private ImageView recommend_item_add;
		private TextView recommend_item_title;
		private LinearLayout recommend_item_title_ll;
	}

	/**
	 * Opens the user-home popup for the tapped card's user, centred on screen, after storing that
	 * user's owlId in the application.
	 */
	private class PosterOnClickListener implements View.OnClickListener {
		private User value;

		public PosterOnClickListener(User value) {
			this.value = value;
		}

		@Override
		public void onClick(View view) {
			if (NetworkUtil.isNetworkAvailable(mActivity)) {
				application.userHomeOwlId = value.getOwlId();
				userHomePagePopup = UserHomePagePopup.getInstance(mActivity, application);
				userHomePagePopup.showAtLocation(view, Gravity.CENTER, 0, 0);
				// true marks the signed-in user's own card; viewBackRefresh lets the popup redraw
				// this grid afterwards.
				if(value.getOwlId().equals(application.owlId)){
					userHomePagePopup.getUserDetail(value.getOwlId(), true, viewBackRefresh);
				} else {
					userHomePagePopup.getUserDetail(value.getOwlId(), false, viewBackRefresh);
				}
			} else {
				if (isFinishing()) { // 如果finish掉，则直接提示
					showMessage(R.string.network_invalide);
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
	 * Posts owlId, operation and token to url_account_follow; AttentionOnClickListener passes 1 to
	 * follow and 2 to unfollow. The response body is not read: success means only that no
	 * exception was thrown.
	 */
	private class MyAttentionOpera extends AsyncTask<Void, Void, Boolean>{
		private String owlId;
		private int operation;
		private View convertView;
		private String errorString;
		
		public MyAttentionOpera(String owlId, int operation, View convertView){
			super();
			this.owlId = owlId;
			this.operation = operation;
			this.convertView = convertView;
		}
		
		@Override
		protected Boolean doInBackground(Void... param) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("owlId", owlId);
			map.put("operation", operation);
			map.put("token", application.token);
			Type type = new TypeToken<SuperModel<String>>() {
			}.getType();
			try {
				application.downloadInstance.download(
						application.url_account_follow, map, HttpRequestType.Post,
						type);
			}catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				errorString = application.errorCodeInstance.getErrorString(e);
				return false;
			}
			return true;
		}
		
		@Override
        protected void onPostExecute(Boolean result) {
            if(result){
            	ImageView delView = (ImageView) convertView.findViewById(R.id.recommend_item_add);
            	// The shared set may not have been loaded yet; it starts here then.
            	if (VideoApplication.myAttentionOwlIds == null) {
            		VideoApplication.myAttentionOwlIds = new ArrayList<String>();
            	}
            	// Any operation other than 1 is applied as an unfollow: the icon goes back to add
            	// and the id leaves the set.
            	if(operation == 1){
            		// 设置为删除状态
                	delView.setImageResource(R.drawable.attention_del);
                	VideoApplication.myAttentionOwlIds.add(owlId);
            	} else {
            		// 设置为添加状态
            		delView.setImageResource(R.drawable.attention_add);
            		VideoApplication.myAttentionOwlIds.remove(owlId);
            	}
            }else {
            	if(operation == 1){
            		// The error text from errorCodeInstance is appended directly to the localised
            		// failure message.
            		showMessage(mContext.getResources().getString(R.string.attention_fail) + errorString);
            	} else {
            		showMessage(mContext.getResources().getString(R.string.attention_cancel_fail) + errorString);
            	}
            }
        }
	}
	
	/**
	 * Sends logged-out users to LoginActivity; otherwise picks unfollow when owlId is already in
	 * the shared set, else follow, and starts a new task for each tap.
	 */
	private class AttentionOnClickListener implements View.OnClickListener{
		private String owlId;
		private View convertView;
		
		public AttentionOnClickListener(String owlId, View convertView){
			this.owlId = owlId;
			this.convertView = convertView;
		}
		
		@Override
		public void onClick(View view) {
			if (!StringUtil.isBlank(application.token) && application.loginState == 1) {
				if(VideoApplication.myAttentionOwlIds != null && VideoApplication.myAttentionOwlIds.contains(owlId)){
					new MyAttentionOpera(owlId, 2, convertView).execute();
				} else {
					new MyAttentionOpera(owlId, 1, convertView).execute();
				}
			}else {
				Intent it = new Intent(mContext, LoginActivity.class);
				RecommendActivity.this.startActivity(it);
			}
		}
		
	}
	
	@Override
	public void followCountUpdate(Integer total) {
		if(userHomePagePopup != null){
			userHomePagePopup.followCountUpdate(total);
		}
	}
	
	@Override
	public void fansCountUpdate(Integer total) {
		if(userHomePagePopup != null){
			userHomePagePopup.fansCountUpdate(total);
		}
	}
	
	/**
	 * Rebuilds the whole grid so follow icons match the shared set after the popup changes it.
	 */
	UserHomePagePopup.IAttentViewBack viewBackRefresh = new UserHomePagePopup.IAttentViewBack() {
		@Override
		public void refreshView() {
			RecommendActivity.this.showData();
		}
	};
}
