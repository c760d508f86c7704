/*
 * Shows the users the current account follows, ten per page, in a pull-to-refresh list. Every load
 * goes through listTask, which checks the network, shows the loading animation when the list is
 * empty and starts ListUserTask with the string flags "true"/"false". The task either posts the
 * page request or, on the last page, fetches nothing and only stops the spinner. Its result
 * replaces or extends listValue, the list the adapter also holds. Tapping follow runs
 * MyFollowOpera, one at a time. On success page 1 is reloaded. Leaving the screen returns the last
 * known total as the result.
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
 * 我的关注
 * <p>
 * Screen listing the users the current account follows, paged from the server ten at a time,
 * with pull-down to reload page 1 and pull-up to load the next page.
 */
public class MyAttentActivity extends BaseActivity implements View.OnClickListener, PullToRefreshBase.OnRefreshListener2<ListView> {
	private static final String TAG = "MyAttentActivity";
	private static final String TRUE = "true";
	private static final String FALSE = "false";

	private VideoApplication application;
	private Context mContext;
	private Activity mActivity;
	private TextView head_back, head_title_txt;
	private PullToRefreshListView mPullRefreshListView;
	private ListView attent_listview;
	private RelativeLayout loading_data_gif_rl, loading_data_gif_root;

	/**
	 * Paging state: pageNum is the 1-based page last asked for, totalPageNum is rebuilt from the
	 * server total after each success, and totalCount is handed back to the caller when the screen
	 * closes.
	 */
	private int pageSize = 10;
	private int pageNum = 1;
	private int totalPageNum = 1;
	private Integer totalCount = 0;
	/**
	 * The adapter receives this same list object, so later clear/addAll calls plus
	 * notifyDataSetChanged update the view without a new adapter.
	 */
	private List<User> listValue = new ArrayList<User>();
	private UserAdapter userAdapter;
	private Integer position = 0;
	/**
	 * Cleared when a follow request starts and set again in both FollowInterface callbacks, so
	 * only one request runs at a time.
	 */
	private volatile boolean isAttentFollowFinish = true;//关注列表操作是否完成

	private AlertDialog.Builder bd;
	private UserHomePagePopup userHomePagePopup;//用户主页面

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_attent_activity);
		application = (VideoApplication) getApplication();
		mContext = this;
		mActivity = this;
		// Kept in a field so the no-network dialog can reuse it.
		bd = new HuzAlertDialog.Builder(mContext);
		
		initView();
		initListener();
		initData();
		// Initial load: page 1, replacing content.
		listTask(FALSE, FALSE);
	}

	/**
	 * 刷新列表<br>
	 * isAdd：是否是追加数据（true：追加，false：不追加）<br>
	 * isLast：此次刷新是否刷去最后一页（true：刷新尾页，false：不刷新尾页）
	 * @param isAdd
	 * @param isLast
	 */
	public void listTask(String isAdd, String isLast) {
		// With no network the task is never started, so the pull-to-refresh spinner is completed
		// here and a page not loaded is asked for again.
		if (!NetworkUtil.isNetworkAvailable(MyAttentActivity.this)) {
			if (!isFinishing()) {
				if (bd == null) {
					bd = new HuzAlertDialog.Builder(mContext);
				}
				bd.setMessage(R.string.network_invalide);
				bd.setNegativeButton(R.string.dialog_ok, null);
				bd.show();
			}
			mPullRefreshListView.onRefreshComplete();
			if (TRUE.equals(isAdd)) {
				pageNum--;
			}
			return;
		}
		// On later refreshes over existing rows only the pull spinner shows progress.
		if (listValue.size() == 0) {//如果无内容，则显示动画
			showLoadingDataGif(loading_data_gif_rl, loading_data_gif_root);
		}
		new ListUserTask().execute(isAdd, isLast);
	}

	private void initView() {
		head_back = (TextView) findViewById(R.id.head_back);
		head_title_txt = (TextView) findViewById(R.id.head_title_txt);
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.user_listview);
		attent_listview = mPullRefreshListView.getRefreshableView();
		loading_data_gif_rl = (RelativeLayout) findViewById(R.id.loading_data_gif_rl);
		loading_data_gif_root = (RelativeLayout) findViewById(R.id.loading_data_gif_root);

		head_back.setVisibility(View.VISIBLE);
		head_title_txt.setVisibility(View.VISIBLE);
		head_title_txt.setText(R.string.my_user_attent);
	}

	private void initListener() {
		head_back.setOnClickListener(this);
		mPullRefreshListView.setOnRefreshListener(this);
	}

	private void initData() {
		if (listValue != null) {
			if (userAdapter == null) {
				userAdapter = new UserAdapter(mContext, application.owlId, listValue, mUserItemInterface);
			}
			attent_listview.setAdapter(userAdapter);
			// position is 0 at creation, so the list starts at the top.
			attent_listview.setSelection(position);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head_back :
			finishAndBackData();
			break;
		}
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// totalPageNum is also reset to 1, so a pull-up before the reply arrives is treated as the
		// last page and sends no request.
		pageNum = 1;
		totalPageNum = 1;
		listTask(FALSE, FALSE);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Example: total 25 gives totalPageNum 3, so on page 3 a pull-up passes isLast=true, and
		// the task skips the request and only ends the refresh animation.
		if (pageNum >= totalPageNum) {
			listTask(FALSE, TRUE);
		} else {
			// pageNum is advanced before the request, and it is rolled back if the request
			// fails.
			pageNum++;
			listTask(TRUE, FALSE);
		}
	}

	public class ListUserTask extends AsyncTask<String, Void, Integer> {
		private final int STATE_FINISH = 0;
		private final int STATE_EXCEPTION = 1;
		private int totalNum = 0;
		private boolean isAdd, isLast;
		private String errorString = null;
		private ListObject<User> listValueParent;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * params 参数：<br>
		 * isAdd：是否是追加数据（true：追加，false：不追加）<br>
		 * isLast：此次刷新是否刷去最后一页（true：刷新尾页，false：不刷新尾页）
		 * @param params
		 */
		@Override
		protected Integer doInBackground(String... params) {
			// Params must be non-null strings; only the TRUE constant counts as true.
			isAdd = params[0].equals(TRUE);
			isLast = params[1].equals(TRUE);

			if (!isLast) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("owlId", application.owlId);
				map.put("token", application.token);
				// Page values are sent as strings.
				map.put("pageSize", pageSize + "");
				map.put("pageNum", pageNum + "");

				// The anonymous TypeToken subclass keeps the nested generic type so the response
				// can be parsed into SuperModel<ListObject<User>>.
				Type type = new TypeToken<SuperModel<ListObject<User>>>() {}.getType();
				try {
					SuperModel<ListObject<User>> superModel = (SuperModel<ListObject<User>>) application.downloadInstance
							.download(
									application.url_account_followList,
									map,
									HttpRequestType.Post,
									type);

					// A null model or null data leaves listValueParent null; the task still
					// reports STATE_FINISH, and the list is left unchanged.
					if (superModel != null && superModel.getData() != null) {
						listValueParent = superModel.getData();
					}
				} catch (Exception e) {
					Log.e(TAG, "MyAttentActivity", e);
					// The error text is built here so onPostExecute can show it on the UI thread.
					errorString = application.errorCodeInstance.getErrorString(e);
					return STATE_EXCEPTION;
				}
			}
			return STATE_FINISH;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Loading feedback is cleared before the isLast return, so a last-page pull also stops
			// spinning.
			cancelLoadingDataGif(loading_data_gif_rl, loading_data_gif_root);
			mPullRefreshListView.onRefreshComplete();
			if (isLast) {
				return;
			}

			switch (result) {
			case STATE_FINISH : // 刷新完成
				if (listValueParent != null) {
					totalNum = Integer.valueOf(listValueParent.getTotal());
					totalCount = totalNum;
					// Ceiling division: 25 items gives 2 + 1 = 3 pages, 20 gives 2, and 0 gives 0.
					// With 0 pages every pull-up takes the last-page path.
					totalPageNum = totalNum / pageSize + (totalNum % pageSize > 0 ? 1 : 0);
					if (userAdapter == null) {
						listValue = listValueParent.getList();
						userAdapter = new UserAdapter(mContext, application.owlId, listValue, mUserItemInterface);
						attent_listview.setAdapter(userAdapter);
					} else if (isAdd) {
						if (listValue != null) {
							listValue.addAll(listValueParent.getList());
						}
					} else {
						// Replaced in place rather than reassigned, because the adapter still
						// holds this list.
						listValue.clear();
						listValue.addAll(listValueParent.getList());
					}
					userAdapter.notifyDataSetChanged();
				}
				break;
			case STATE_EXCEPTION : // 服务端出错
				showMessage(errorString);
				// Undoes the increment made in onPullUpToRefresh, so the same page is asked for
				// again next time.
				if (isAdd) {
					pageNum--;
				}
				break;
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {            
			// Sets the count result before super handles the back key.
			finishAndBackData();
		} 
		return super.onKeyDown(keyCode, event);      
	}

	private void finishAndBackData() {
		Intent it = new Intent();
		// 0 if no page has loaded successfully yet.
		it.putExtra("my_count_key", totalCount.toString());
		setResult(RESULT_OK, it);
		finish();
	}

	FollowInterface mFollowInterface = new FollowInterface() {
		@Override
		public void followOpera(int operation) {
			// 1 and 2 pick the follow and unfollow messages. After a success the list is reloaded
			// from page 1 and replaced; totalPageNum is rebuilt when the reply arrives.
			if (operation == 1) {
				showMessage(R.string.attention_success);
			} else if (operation == 2) {
				showMessage(R.string.attention_cancel_success);
			}
			pageNum = 1;
			listTask(FALSE, FALSE);//重新刷新列表数据
			isAttentFollowFinish = true;
		}

		@Override
		public void followFail(int operation) {
			if (operation == 1) {
				showMessage(R.string.attention_fail);
			} else if (operation == 2) {
				showMessage(R.string.attention_cancel_fail);
			}
			isAttentFollowFinish = true;
		}
	};

	UserAdapter.IOnUserItemClickListener mUserItemInterface = new UserAdapter.IOnUserItemClickListener() {

		@Override
		public void onUserHomeClick(int pos) {
			// pos indexes listValue directly, which is valid because the adapter draws from this
			// same list.
			User user = listValue.get(pos);
			position = pos;
			if (user != null) {
				// Any earlier popup is dismissed before a new instance is shown.
				if (userHomePagePopup != null) {
					userHomePagePopup.dismiss();
				}
				application.userHomeOwlId = user.getOwlId();
				userHomePagePopup = UserHomePagePopup.getInstance(mActivity, application);
				userHomePagePopup.showAtLocation(attent_listview, Gravity.CENTER, 0, 0);
				// The second argument is true only when the tapped user is the current account.
				if (user.getOwlId().equals(application.owlId)) {//判断是否是自己的个人主页
					userHomePagePopup.getUserDetail(user.getOwlId(), true, null);
				} else {
					userHomePagePopup.getUserDetail(user.getOwlId(), false, null);
				}
			}
		}

		@Override
		public void onAttentClick(int pos) {
			User user = listValue.get(pos);
			position = pos;
			// The follow button does nothing on the user's own entry. A tap while a request is
			// running only shows the operate_often message.
			if (user != null && !application.owlId.equals(user.getOwlId())) {
				if (isAttentFollowFinish) {
					isAttentFollowFinish = false;
					new MyFollowOpera(application, mContext, user.getOwlId(), mFollowInterface).execute();
				} else {
					showMessage(R.string.operate_often);
				}
			}
		}
	};

}
