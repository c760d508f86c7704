/*
 * Shows the signed-in user's fans as a pull-to-refresh list that loads one page at a time.
 * listTask checks the network and starts a ListUserTask, which posts owlId, token, pageSize and
 * pageNum and then either replaces the list (first load or pull-down) or appends to it (pull-up).
 * The shared fields pageNum, totalPageNum and totalCount tie the pull handlers to the task: totals
 * from each response decide whether a later pull-up asks for more. Tapping an avatar opens a user
 * page popup, and tapping the follow button runs one follow or unfollow operation at a time.
 * Leaving through the header back button or the Back key returns totalCount to the caller.
 */
package com.bratanor.liveshare.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.bratanor.liveshare.activity.R;
import com.bratanor.liveshare.VideoApplication;
import com.bratanor.liveshare.adapter.UserAdapter;
import com.bratanor.liveshare.bean.ListObject;
import com.bratanor.liveshare.bean.SuperModel;
import com.bratanor.liveshare.bean.User;
import com.bratanor.liveshare.customeView.HuzAlertDialog;
import com.bratanor.liveshare.customeView.UserHomePagePopup;
import com.bratanor.liveshare.datainterface.FollowInterface;
import com.bratanor.liveshare.httprequest.HttpRequestType;
import com.bratanor.liveshare.util.MyFollowOpera;
import com.bratanor.liveshare.util.NetworkUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 我的粉丝列表
 */
public class MyFansActivity extends BaseActivity implements View.OnClickListener,PullToRefreshBase.OnRefreshListener2<ListView> {
	private static final String TAG = "MyFansActivity";
	
	private static final String	FALSE		= "false";
	private static final String	TRUE		= "true";
	private VideoApplication 	application;
	//上下文对象
	private Context mContext;
	private Activity mActivity ;
	private TextView head_back;
	private TextView head_title_txt;
	private RelativeLayout loading_data_gif_rl;
	private RelativeLayout loading_data_gif_root;
	
	private PullToRefreshListView 	mPullRefreshListView;
	private ListView 				fans_listview;
	//分页
	private int pageSize = 10;//单页多少项
	/**
	 * Starts at 1; onPullUpToRefresh raises it before an append request and a failed request
	 * lowers it again.
	 */
	private int pageNum = 1;//第几页
	/**
	 * Computed from the server's total after each successful load. It is reset to 1 on pull-down
	 * until the next response arrives.
	 */
	private int totalPageNum = 1;//总共页数
	/**
	 * Last total reported by the server; it stays 0 if no load has succeeded and is returned to
	 * the caller on exit.
	 */
	private Integer	totalCount = 0;
	/**
	 * The adapter holds this same list object, so the task changes it in place with clear and
	 * addAll rather than replacing it.
	 */
	private List<User> listValue = new ArrayList<User>();
	
	private UserHomePagePopup userHomePagePopup;//用户个人主页弹出层
	
	/**
	 * Index of the last row whose avatar or follow button was tapped; initData scrolls to it when
	 * it sets the adapter.
	 */
	private Integer position = 0;
	/**
	 * Set to false when a follow request starts and back to true in either callback of
	 * mFollowInterface. While it is false, further taps only show a "too often" message.
	 */
	private volatile boolean isAttentFollowFinish = true;//控制加关注&&取消关注是否完成
	

	private UserAdapter userAdapter ;
	private AlertDialog.Builder bd ;//对话框

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_attent_activity);
		
		application = (VideoApplication) getApplication();
		mContext = this;
		mActivity = this;
		bd = new  HuzAlertDialog.Builder(mContext);
		
		initView();
		initListener();
		initData();
		
		// First page load. The list is still empty here, so listTask shows the loading animation.
		listTask(FALSE,FALSE);
	}
	
	/**
	 * 请求数据
	 * @param isAdd 是否加载
	 * @param isLast 是否到最低项
	 */
	public void listTask(String isAdd,String isLast){
		if(NetworkUtil.isNetworkAvailable(this)){//有网络
			//没有数据，显示loading动画
			if(listValue.size() == 0) showLoadingDataGif(loading_data_gif_rl, loading_data_gif_root);
			
			new ListUserTask().execute(isAdd,isLast);
		}else{//没有网络
			// The dialog is shown only while the activity is not finishing, so it is never
			// attached to a window that is being closed.
			if (!isFinishing()) {
				if(bd == null)bd = new HuzAlertDialog.Builder(mContext);
				bd.setMessage(R.string.network_invalide);
				bd.setNegativeButton(R.string.dialog_ok, null);
				bd.show();
			}
			// No request is made, so the pull ends here and a page not loaded is asked for again.
			mPullRefreshListView.onRefreshComplete();
			if(TRUE.equals(isAdd)) pageNum--;
		}
	}
	
	private void initView() {
		head_back = (TextView) findViewById(R.id.head_back);
		head_title_txt = (TextView) findViewById(R.id.head_title_txt);
		mPullRefreshListView = (PullToRefreshListView) this.findViewById(R.id.user_listview);
		fans_listview = mPullRefreshListView.getRefreshableView();
		loading_data_gif_rl = (RelativeLayout) findViewById(R.id.loading_data_gif_rl);
		loading_data_gif_root = (RelativeLayout) findViewById(R.id.loading_data_gif_root);
		head_back.setVisibility(View.VISIBLE);
		head_title_txt.setVisibility(View.VISIBLE);
		head_title_txt.setText(R.string.my_user_fans);
	}
	
	private void initListener() {
		head_back.setOnClickListener(this);
		mPullRefreshListView.setOnRefreshListener(this);
	}

	private void initData() {
		if(listValue != null){
			if(userAdapter == null){
				// The adapter gets the signed-in owlId and the click listener along with the list,
				// so each row can act on taps.
				userAdapter = new UserAdapter(mContext, application.owlId, listValue, mUserItemInterface);
			}
			fans_listview.setAdapter(userAdapter);
			fans_listview.setSelection(position);
		}
	}


	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.head_back:
			finishAndBackData();
			break;
		}
	}
	
	@Override
	public void onPullDownToRefresh(
			PullToRefreshBase<ListView> refreshView) {
		// Starts again from page one. The task called with isAdd false clears the list and refills
		// it from the response.
		pageNum = 1;
		totalPageNum = 1;
		listTask(FALSE,FALSE);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// On the last known page (or past it, with no fans) no request is made. The task still
		// runs with isLast true so that onPostExecute ends the pull-up animation.
		if (pageNum >= totalPageNum) {
			listTask(FALSE,TRUE);
		} else {
			// pageNum goes up before the request is built, and the task reads it from the field
			// when it runs; a failed request takes it back.
			pageNum ++;
			listTask(TRUE,FALSE);
		}
	}

	private void finishAndBackData(){
		Intent it=new Intent();
		// totalCount is sent back as a string under "my_count_key", with RESULT_OK.
		it.putExtra("my_count_key", totalCount.toString());
		setResult(RESULT_OK,it);
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// The result is set here, before the superclass handles Back as usual.
			finishAndBackData();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	//列表适配器的点击事件
	UserAdapter.IOnUserItemClickListener mUserItemInterface = new UserAdapter.IOnUserItemClickListener() {
		@Override
		public void onUserHomeClick(int pos) {//点击头像
			// pos indexes listValue, the same list the adapter is showing.
			User user = listValue.get(pos);
			position = pos;
			if(user != null){
				// Any popup already open is dismissed first, so at most one user page is shown.
				if(userHomePagePopup != null)userHomePagePopup.dismiss();
				application.userHomeOwlId = user.getOwlId();
				userHomePagePopup = UserHomePagePopup.getInstance(mActivity, application);
				userHomePagePopup.showAtLocation(fans_listview, Gravity.CENTER, 0, 0);
				// The second argument to getUserDetail is true only when the tapped user is the
				// signed-in user.
				if(user.getOwlId().equals(application.owlId)){//自己
					userHomePagePopup.getUserDetail(user.getOwlId(), true, viewBackRefresh);
				}else{//别人
					userHomePagePopup.getUserDetail(user.getOwlId(), false, viewBackRefresh);
				}
			}
		}
		
		@Override
		public void onAttentClick(int pos) {//关注操作
			User user = listValue.get(pos);
			position = pos;
			// Tapping the follow button on your own entry does nothing.
			if(user != null && !application.owlId.equals(user.getOwlId())){
				if(isAttentFollowFinish){
					isAttentFollowFinish = false;
					new MyFollowOpera(application, mContext, user.getOwlId(), mFollowInterface).execute();
				}else{
					showMessage(R.string.operate_often);
				}
			}
		}
		
	};
	
	/**
	 * 关注取消关注之后的回调接口
	 */
	FollowInterface mFollowInterface = new FollowInterface(){
		@Override
		public void followOpera(int operation) {
			// Operation 1 is a follow and operation 2 is an unfollow. The list is redrawn only on
			// success, and the guard flag is cleared on both success and failure.
			if(operation == 1){//关注成功
				showMessage(R.string.attention_success);
			}else if(operation == 2){//取消关注成功
				showMessage(R.string.attention_cancel_success);
			}
			if(userAdapter != null) userAdapter.notifyDataSetChanged();
			isAttentFollowFinish = true;
		}

		@Override
		public void followFail(int operation) {
			if(operation == 1){//关注失败
				showMessage(R.string.attention_fail);
			}else if(operation == 2){//取消关注失败
				showMessage(R.string.attention_cancel_fail);
			}
			isAttentFollowFinish = true;
		}
		
	};
	
	/**
	 * 窗口返回刷新数据的接口
	 */
	UserHomePagePopup.IAttentViewBack viewBackRefresh = new UserHomePagePopup.IAttentViewBack() {
		@Override
		public void refreshView() {
			if(userAdapter != null) userAdapter.notifyDataSetChanged();
		}
	};
	
	
	/**
	 * Takes two string parameters, isAdd and isLast, each "true" or "false". The page number is
	 * read from the activity field when doInBackground runs, not passed in.
	 */
	public class ListUserTask extends AsyncTask<String, Void, Integer> {
		private ListObject<User> listValueParent;
		private String errorString = null;
		private final int STATE_FINISH = 0;
		private final int STATE_EXCEPTION = 1;
		private boolean isAdd;
		private boolean isLast;
		private int totalNum = 0;
		
		public ListUserTask(){
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... params) {
			isAdd = params[0].equals(TRUE);
			isLast = params[1].equals(TRUE);
			Integer state = STATE_FINISH;

			// When isLast is true, no request is sent and the task returns STATE_FINISH. Only
			// onPostExecute's animation cleanup then has any effect.
			if (!isLast) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("owlId", application.owlId);
				map.put("token", application.token);
				map.put("pageSize", pageSize+"");
				map.put("pageNum", pageNum+"");
				Type type = new TypeToken<SuperModel<ListObject<User>>>() {
				}.getType();
				SuperModel<ListObject<User>> res = null;
				try {
					res = (SuperModel<ListObject<User>>) application.downloadInstance
							.download(application.url_account_fansList, map,
									HttpRequestType.Post, type);
					// If the response or its data is null, listValueParent stays null and the
					// state stays STATE_FINISH, so onPostExecute leaves the list unchanged.
					if(res != null && res.getData()!= null){
						listValueParent = res.getData();
					}
				} catch (Exception e) {
					Log.e(TAG, TAG, e);
					errorString = application.errorCodeInstance.getErrorString(e);
					state = STATE_EXCEPTION;
				}
			}
			return state;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Both the loading animation and the pull animation are ended on every outcome,
			// including the isLast case.
			cancelLoadingDataGif(loading_data_gif_rl, loading_data_gif_root);
			mPullRefreshListView.onRefreshComplete();
			if (!isLast) {
				switch (result.intValue()) {
				case STATE_FINISH:
					if(listValueParent != null){
						totalNum = Integer.valueOf(listValueParent.getTotal());
						totalCount = totalNum;
						// This is rounding up. For example, a total of 23 with pageSize 10 gives 2
						// + 1 = 3 pages, and a total of 20 gives 2. A total of 0 gives 0 pages, so
						// a later pull-up sees pageNum 1 >= 0 and sends no request.
						totalPageNum = totalNum/pageSize + (totalNum%pageSize>0?1:0);
						if (userAdapter == null) {
							listValue = listValueParent.getList();
							userAdapter = new UserAdapter(mContext, application.owlId, listValue, mUserItemInterface);
							fans_listview.setAdapter(userAdapter);
						}else{
							// A pull-up page is appended to the end. Any other load replaces the
							// contents, keeping the same list object the adapter holds.
							if(isAdd){
								if(listValue != null){
									listValue.addAll(listValueParent.getList());
								}
							}else{
								listValue.clear();
								listValue.addAll(listValueParent.getList());
							}
						}
						userAdapter.notifyDataSetChanged();
					}
					
					break;
				case STATE_EXCEPTION:
					showMessage(errorString);
					// Undoes the pageNum++ from onPullUpToRefresh, so the next pull-up asks for
					// the same page again.
					if(isAdd) pageNum--;
					break;
				}
			}
		}
	}
	
	
}
