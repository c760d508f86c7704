/*
 * Shows a paged, pull-to-refresh list of the users one user follows, fetched from
 * application.url_account_followList ten rows at a time. onCreate takes the user id from the
 * "owlId" argument or from application.userHomeOwlId and starts the first load. Pull-down reloads
 * page one, pull-up appends the next page, and listTask can switch to another user. Each load runs
 * a ListUserTask: its background step reads the fragment's owlId and pageNum, and its UI step
 * merges the page into listValue, recomputes totalPageNum and reports the total to a hosting
 * FollowCountInterface. Row taps open a user-home popup or start a follow request, one at a time.
 */
package com.bratanor.liveshare.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.bratanor.liveshare.VideoApplication;
import com.bratanor.liveshare.activity.R;
import com.bratanor.liveshare.adapter.UserAdapter;
import com.bratanor.liveshare.bean.ListObject;
import com.bratanor.liveshare.bean.SuperModel;
import com.bratanor.liveshare.bean.User;
import com.bratanor.liveshare.customeView.UserHomePagePopup;
import com.bratanor.liveshare.datainterface.FollowCountInterface;
import com.bratanor.liveshare.datainterface.FollowInterface;
import com.bratanor.liveshare.httprequest.HttpRequestType;
import com.bratanor.liveshare.util.BaseTools;
import com.bratanor.liveshare.util.MyFollowOpera;
import com.bratanor.liveshare.util.StringUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AttentFragment extends Fragment implements
		PullToRefreshBase.OnRefreshListener2<ListView> {

	private static final String TAG = "AttentFragment";

	private Activity mActivity;
	private Context mContext;
	private  VideoApplication application;
	/**
	 * Rows per request, and also the divisor that turns the server total into totalPageNum.
	 */
	private int pageSize = 10;
	/**
	 * 1-based page last requested; onPullUpToRefresh raises it before the request and
	 * onPostExecute lowers it again if that page is not delivered.
	 */
	private int pageNum = 1;
	/**
	 * Page count from the last successful load; starting at 1 makes a pull-up before any load end
	 * without a request.
	 */
	private int totalPageNum = 1;
	/**
	 * Shared with the adapter and refilled in place on reload, except when the task creates the
	 * adapter and swaps in the page's own list.
	 */
	private List<User> listValue = new ArrayList<User>();
	private UserAdapter userAdapter;
	
	private PullToRefreshListView mPullRefreshListView;
	private ListView attent_listview;
	
		
	/**
	 * Flags travel through AsyncTask.execute as strings; ListUserTask compares against TRUE, so
	 * any other value counts as false.
	 */
	private static final String TRUE = "true";
	private static final String FALSE = "false";
	
	/**
	 * Last tapped row, restored with setSelection in onResume.
	 */
	private Integer position = 0;
	
	
	/**
	 * User whose followed list is shown; if it is blank, onCreate starts no load.
	 */
	private String owlId;
	
	/**
	 * 弹出个人主页 popupwindow
	 */
	private UserHomePagePopup userHomePagePopup;
	
	/**
	 * 关注操作是否完成
	 */
	private volatile boolean isAttentFollowFinish = true;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = (VideoApplication) this.getActivity().getApplication();
		mContext = this.getActivity().getBaseContext();
		
		Bundle bundle = this.getArguments();				
		if(bundle != null) {
			owlId = bundle.getString("owlId");
		}
		if(StringUtil.isBlank(owlId)) {
			owlId = application.userHomeOwlId;
		}
		
		
		// With no user id nothing is requested, and the list stays empty until listTask is called
		// with one.
		if(!StringUtil.isBlank(owlId)) {
			listTask(FALSE, FALSE, null);
		}
		
	}
	
	/**
	 * Starts one page load; a null or blank owlId keeps the current user. Example: switching from
	 * user A to user B while on page 3 resets pageNum and totalPageNum to 1 before the task reads
	 * them, and with isAdd FALSE the rows are replaced.
	 */
	public void listTask(String isAdd, String isLast, String owlId) {
		if(StringUtil.isNotBlank(owlId)) {
			// Another user's list starts at its first page.
			if(!owlId.equals(this.owlId)) {
				pageNum = 1;
				totalPageNum = 1;
			}
			this.owlId = owlId;
		}
		
		// The task reads owlId and pageNum when its background step runs, so both must already
		// hold the wanted values here.
		new ListUserTask().execute(new String[] { isAdd, isLast });
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Binds the adapter on every resume, creating it over the current listValue if no load has
		// created one yet, then scrolls back to the last tapped row.
		if(listValue != null) {
			if (userAdapter == null) {
				userAdapter = new UserAdapter(mContext, application.owlId, listValue, mUserItemInterface);
				
			}
			attent_listview.setAdapter(userAdapter);
			attent_listview.setSelection(position);
		}
		
		
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = LayoutInflater.from(mActivity).inflate(
				R.layout.user_list_fragment, null);
		mPullRefreshListView = (PullToRefreshListView) view.findViewById(R.id.user_listview);
		
		
		initListener();
		return view;
	}

	private void initListener() {
		mPullRefreshListView.setOnRefreshListener(this);
		// attent_listview is set only here, so onResume and the task's UI step depend on
		// onCreateView having run.
		attent_listview = mPullRefreshListView.getRefreshableView();
		
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}


	/** 下拉事件 **/
	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Resetting paging makes the reload request page 1 and replace the rows, because isAdd is
		// FALSE.
		pageNum = 1;
		totalPageNum = 1;
		listTask(FALSE, FALSE,null);
	}

	/** 上拉事件 **/
	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// On the last page (or with no pages at all) no request is made; the task only ends the
		// refresh spinner.
		if (pageNum >= totalPageNum){ 
			listTask(FALSE, TRUE,null);
		} else{ 
			// Raised before the task starts so doInBackground asks for the new page. Example: with
			// 25 users totalPageNum is 3, so pulls fetch pages 2 and 3, and a pull on page 3 only
			// ends the spinner.
			pageNum = pageNum + 1;
			listTask(TRUE, FALSE,null);
		}
	}

	/**
	 * Loads one page off the UI thread and applies it on the UI thread; each instance serves a
	 * single execute call.
	 */
	public class ListUserTask extends AsyncTask<String, Void, Integer> {

		private boolean isAdd, isLast;
		private String errorString = null;
		private final int STATE_FINISH = 0;
		private final int STATE_EXCEPTION = 1;
		/**
		 * Page from the server; it stays null when the response or its data is null, which
		 * onPostExecute treats as an undelivered page.
		 */
		private ListObject<User> listValueParent;
		private int totalNum = 0;

		@Override
		protected Integer doInBackground(String... params) {
			int result = STATE_FINISH;
			// params[0] is isAdd and params[1] is isLast; both must be non-null.
			isAdd = params[0].equals(TRUE);
			isLast = params[1].equals(TRUE);
			if (!isLast) {
				Map<String, Object> myparams = new HashMap<String, Object>();
				myparams.put("owlId", owlId);
				myparams.put("token", application.token);
				myparams.put("pageSize", pageSize + "");
				myparams.put("pageNum", pageNum + "");
				// The anonymous TypeToken subclass captures the full generic type, which a plain
				// class literal cannot express, for the download call.
				Type type = new TypeToken<SuperModel<ListObject<User>>>() {
				}.getType();
				SuperModel<ListObject<User>> model;
				try {
					model = (SuperModel<ListObject<User>>) application.downloadInstance
							.download(application.url_account_followList, myparams, HttpRequestType.Post,
									type);
					if (model != null && model.getData() != null) {
						listValueParent = model.getData();
					}
				} catch (Exception e) {
					Log.e(TAG, TAG, e);
					// The failure is turned into display text while still off the UI thread and
					// shown in onPostExecute.
					errorString = application.errorCodeInstance.getErrorString(e);
					result = STATE_EXCEPTION;
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The spinner is stopped on every outcome, including the isLast case where no request
			// was made.
			mPullRefreshListView.onRefreshComplete();
			if (!isLast) {
				// A next page that failed or came back empty is asked for again on the next pull-up.
				if (isAdd && (result != STATE_FINISH || listValueParent == null)) {
					pageNum = pageNum - 1;
				}
				switch (result) {
				case STATE_FINISH:
					if(listValueParent != null) {
						totalNum = Integer.valueOf(listValueParent.getTotal());
						// Ceiling of totalNum / pageSize: 25 users give 2 + 1 = 3 pages, 20 give
						// 2, and 0 give 0, after which every pull-up takes the isLast path.
						totalPageNum = (totalNum) / pageSize
								+ ((totalNum) % pageSize > 0 ? 1 : 0);
						
						// No adapter yet: it is built over the page's own list and bound here.
						if (userAdapter == null) {
							listValue = listValueParent.getList();
							userAdapter = new UserAdapter(mContext, application.owlId, listValue, mUserItemInterface);
							attent_listview.setAdapter(userAdapter);
						} else {
							if (isAdd) {
								if (listValue != null)
									listValue.addAll(listValueParent.getList());
							} else {
								// A reload or a user switch replaces the rows in place so the
								// existing adapter sees them.
								listValue.clear();
								listValue.addAll(listValueParent.getList());
							}
						}
						userAdapter.notifyDataSetChanged();
						// The reported total is the server's count of followed users, not the
						// number of rows loaded so far.
						if(getActivity() instanceof FollowCountInterface) {
							((FollowCountInterface)getActivity()).followCountUpdate(totalNum);
						}
					}
					
					break;

				case STATE_EXCEPTION:
					// Only a thrown exception reaches this message; an empty response shows
					// nothing.
					BaseTools.showMessage(errorString, mContext);
					break;
				}
			}
		}
	}
	
	/**
	 * 
	 * listview item click
	 */

	UserAdapter.IOnUserItemClickListener mUserItemInterface = new UserAdapter.IOnUserItemClickListener(){

		@Override
		public void onUserHomeClick(int position) {
			// The position indexes listValue directly, so it must match the adapter's rows.
			User user = AttentFragment.this.listValue.get(position);
			AttentFragment.this.position = position;
			if(user!=null) {
				
				//装载用户主页的popup
				if(userHomePagePopup != null) {
					// Only one user-home popup is kept; the earlier one is dismissed before a new
					// one is obtained.
					userHomePagePopup.dismiss();
				}
				// Setting userHomeOwlId first lets code that falls back to it, such as onCreate
				// here, list the tapped user.
				application.userHomeOwlId = user.getOwlId();
				
				userHomePagePopup = UserHomePagePopup.getInstance(mActivity, application);
				userHomePagePopup.showAtLocation(attent_listview, Gravity.CENTER, 0, 0);
				
				// getUserDetail gets true only when the tapped user is the logged-in user,
				// application.owlId.
				if(user.getOwlId().equals(application.owlId)) {
					userHomePagePopup.getUserDetail(user.getOwlId(), true, null);
				} else {
					userHomePagePopup.getUserDetail(user.getOwlId(), false, null);
				}
			}
			
		}

		@Override
		public void onAttentClick(int u_position) {
			User user = AttentFragment.this.listValue.get(u_position);
			AttentFragment.this.position = u_position;
			if(user != null) {
				// The logged-in user's own row never starts a follow request.
				if(!(application.owlId.equals(user.getOwlId()))) {
					
					// One follow request at a time: the flag is cleared before MyFollowOpera
					// starts and set again by either FollowInterface callback, and a tap in
					// between shows the operate_often message.
					if (isAttentFollowFinish) {
						isAttentFollowFinish = false;
						
						new MyFollowOpera(application, mContext, user.getOwlId(), mFollowInterface).execute();
						
					} else {
						BaseTools.showMessage(R.string.operate_often, mContext);
					}
					
				}
			}
			
		}
		
	};
	/**
	 * 关注操作回调：刷新列表并更新关注数
	 */
	FollowInterface mFollowInterface = new FollowInterface(){

		@Override
		public void followOpera(int position) {
			if(AttentFragment.this.userAdapter != null) {
				AttentFragment.this.userAdapter.notifyDataSetChanged();
				if(getActivity() instanceof FollowCountInterface) {
					((FollowCountInterface)getActivity()).followCountUpdate(null);
				}
			}
			// Reset even without an adapter, so the next tap can start a request.
			isAttentFollowFinish = true;
			
		}

		@Override
		public void followFail(int position) {
			// A failed request only reopens the guard; the rows are not redrawn.
			isAttentFollowFinish = true;
		}
	};
}
