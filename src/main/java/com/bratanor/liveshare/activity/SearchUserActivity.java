/*
 * Shows recommended users on open and searches users by keyword with paged results. onCreate
 * starts RecommendUsersTask when the network is up; the search button takes the keyword, resets
 * paging and calls loadUsers, which runs SearchUsersTask. Pulling the search list calls onRefresh,
 * which asks for the next page or, past the last one, runs a task that fetches nothing and only
 * ends the pull. Each task downloads on a background thread and in onPostExecute updates the lists
 * and which of the recommend list, search list, user label and empty view are visible. currentPage
 * and totalPages are shared by onRefresh, loadUsers and SearchUsersTask, which roll the page back
 * when a load-more fails.
 */
package com.bratanor.liveshare.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.bratanor.liveshare.VideoApplication;
import com.bratanor.liveshare.adapter.UserAdapter;
import com.bratanor.liveshare.bean.ListObject;
import com.bratanor.liveshare.bean.SuperModel;
import com.bratanor.liveshare.bean.User;
import com.bratanor.liveshare.customeView.HuzAlertDialog;
import com.bratanor.liveshare.customeView.MyAutoCompleteTextView;
import com.bratanor.liveshare.customeView.UserHomePagePopup;
import com.bratanor.liveshare.datainterface.FollowInterface;
import com.bratanor.liveshare.httprequest.HttpRequestType;
import com.bratanor.liveshare.util.BaseTools;
import com.bratanor.liveshare.util.MyFollowOpera;
import com.bratanor.liveshare.util.NetworkUtil;
import com.bratanor.liveshare.util.StringUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchUserActivity extends BaseActivity implements View.OnClickListener, PullToRefreshBase.OnRefreshListener<ListView> {
	/**
	 * Sent as the page size and used to turn the returned total into totalPages.
	 */
	private final static int pageSize = 10;
	/**
	 * Flags go to SearchUsersTask as strings because its execute parameters are Strings.
	 */
	private final static String trueValue = "true";
	private final static String falseValue = "false";
	private final static String logTag = "SearchUserActivity";
	private AlertDialog.Builder dialogBuilder;
	ListView recommendListView;
	ListView searchListView;
	PullToRefreshListView searchPullList;
	private TextView backView, searchButton;
	private MyAutoCompleteTextView searchEdit;
	private TextView userLabel,noContentView;
	private RelativeLayout loadingRoot, loadingGif;
	Activity activity;
	VideoApplication application;
	private UserHomePagePopup userPopup;
	UserAdapter recommendAdapter, searchAdapter;
	/**
	 * Reassigned by RecommendUsersTask on its background thread when data comes back.
	 */
	List<User> recommendUsers = new ArrayList<User>();
	/**
	 * Reassigned to the first non-empty result list; after that only cleared and appended to.
	 */
	List<User> searchUsers = new ArrayList<User>();
	private String keyword;
	/**
	 * currentPage is the page number sent next; totalPages comes from the last non-empty result
	 * and limits onRefresh.
	 */
	private int currentPage = 1;
	private int totalPages = 1;
	volatile boolean active = true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_user_activity);
		application = (VideoApplication) getApplication();
		activity = this;
		dialogBuilder = new HuzAlertDialog.Builder(activity);

		initViews();

		// Without network no request is made and the recommend list stays empty.
		if (NetworkUtil.isNetworkAvailable(this)) {
			new RecommendUsersTask().execute();
		}
	}

	private void initViews() {
		backView = (TextView) findViewById(R.id.search_head_back);
		searchEdit = (MyAutoCompleteTextView) findViewById(R.id.search_head_edit);
		userLabel = (TextView) findViewById(R.id.search_user_label);
		noContentView = (TextView) findViewById(R.id.search_no_content);
		searchButton = (TextView) findViewById(R.id.search_head_right);
		recommendListView = (ListView) findViewById(R.id.recommend_listview);
		searchPullList = (PullToRefreshListView) findViewById(R.id.search_listview);
		searchListView = searchPullList.getRefreshableView();
		
		backView.setOnClickListener(this);
		searchButton.setOnClickListener(this);
		searchPullList.setOnRefreshListener(this);
		
		recommendListView.setOnItemClickListener(recommendItemClickListener);
		searchListView.setOnItemClickListener(searchItemClickListener);

		loadingGif = (RelativeLayout) findViewById(R.id.loading_data_gif_rl);
		loadingRoot = (RelativeLayout) findViewById(R.id.loading_data_gif_root);

		recommendListView.setVisibility(View.VISIBLE);
		searchPullList.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_head_back:
			finish();
			break;
		case R.id.search_head_right:
			// A blank keyword restores the recommend view instead of searching.
			keyword = searchEdit.getText().toString().trim();
			if(StringUtil.isNotBlank(keyword)){
				if(recommendListView.getVisibility() == View.VISIBLE){
					recommendListView.setVisibility(View.GONE);
				}
				if(searchPullList.getVisibility() == View.GONE){
					searchPullList.setVisibility(View.VISIBLE);
					searchListView.setVisibility(View.VISIBLE);
				}				
				
				// A new search starts again at its first page.
				currentPage = 1;
				totalPages = 1;
				// First page of a new search, with a request made.
				loadUsers(falseValue, falseValue);
			} else
			{
				if(userLabel.getVisibility() == View.GONE){
					userLabel.setVisibility(View.VISIBLE);
				}
				if(recommendListView.getVisibility() == View.GONE){
					recommendListView.setVisibility(View.VISIBLE);
				}
				if(searchPullList.getVisibility() == View.VISIBLE){
					searchPullList.setVisibility(View.GONE);
					searchListView.setVisibility(View.GONE);
				}
				noContentView.setVisibility(View.GONE);
			}
			break;
		default:
			break;
		}
	}

	public void loadUsers(String loadMore, String noMore) {
		if (NetworkUtil.isNetworkAvailable(this)) {
			// 显示加载
			if(searchUsers.size()==0){
				showLoadingDataGif(loadingGif, this.loadingRoot);
			}
			// 加载数据
			new SearchUsersTask().execute(loadMore, noMore);
		} else {
			if (!isFinishing()) {
				if (dialogBuilder == null) {
					dialogBuilder = new HuzAlertDialog.Builder(activity);
				}
				dialogBuilder.setMessage(R.string.network_invalide);
				dialogBuilder.setNegativeButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				dialogBuilder.show();
			}
			// No request is made, so the pull ends here and a page not loaded is asked for again.
			searchPullList.onRefreshComplete();
			// onRefresh raised currentPage only for the ("true", "false") call, so only that one
			// is undone.
			if (trueValue.equals(loadMore) && falseValue.equals(noMore)) {
				currentPage--;
			}
		}
	}

	/**
	 * Positions come from the adapter and index recommendUsers directly.
	 */
	UserAdapter.IOnUserItemClickListener recommendUserClickListener = new UserAdapter.IOnUserItemClickListener() {
		@Override
		public void onAttentClick(int position) {
			String userId = recommendUsers.get(position).getOwlId();
			new MyFollowOpera(application, activity, userId, followCallback).execute();
		}

		@Override
		public void onUserHomeClick(int position) {
			showUserPopup(recommendUsers.get(position));
		}
	};

	/**
	 * Shows the loading gif before the download; a null response or null data still counts as
	 * success and keeps the current list.
	 */
	class RecommendUsersTask extends AsyncTask<Void, Void, Integer> {
		private final int successCode = 0;
		private final int failureCode = 1;
		private String error = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showLoadingDataGif(loadingGif, loadingRoot);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			Map<String, Object> parameters = new HashMap<String, Object>();
			parameters.put("token", application.token);
			Type type = new TypeToken<SuperModel<List<User>>>() {
			}.getType();
			try {
				// Any exception in the download becomes an error string for onPostExecute.
				SuperModel<List<User>> result = (SuperModel<List<User>>) application.downloadInstance.download(application.recommendUserUrl, parameters,HttpRequestType.Post, type);
				if (result != null && result.getData() != null) {
					recommendUsers = result.getData();
				}
			} catch (Exception e) {
				error = application.errorCodeInstance.getErrorString(e);
				return failureCode;
			}
			return successCode;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			cancelLoadingDataGif(loadingGif,loadingRoot);
			switch (result) {
			case successCode:
				if (recommendUsers != null) {
					// The adapter is built once, on the first successful load, and refreshed
					// afterwards.
					if (recommendAdapter == null) {
						recommendAdapter = new UserAdapter(activity, application.owlId, recommendUsers, recommendUserClickListener);
						recommendListView.setAdapter(recommendAdapter);
					}
					recommendAdapter.notifyDataSetChanged();
				} 
				break;
			case failureCode:
				showMessage(error);
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Carries loadMore and noMore from doInBackground to onPostExecute; result stays null when no
	 * request is made.
	 */
	class SearchUsersTask extends AsyncTask<String, Void, Integer> {
		private final int successCode = 0;
		private final int failureCode = 1;
		private String error = null;
		private ListObject<User> result;
		private boolean loadMore;
		private int totalCount = 0;
		private boolean noMore;

		@Override
		protected Integer doInBackground(String... params) {
			loadMore = params[0].equals(trueValue);
			noMore = params[1].equals(trueValue);
			// A blank keyword or the no-more case skips the request and reports success with a
			// null result.
			if (StringUtil.isBlank(keyword) || noMore) {
				result = null;
			} else {
				Map<String, Object> parameters = new HashMap<String, Object>();
				parameters.put("token", application.token);
				parameters.put("pageSize", String.valueOf(pageSize));
				// currentPage is read when the background work runs, after onRefresh has raised
				// it.
				parameters.put("pageNum", String.valueOf(currentPage));
				parameters.put("keyWord", keyword);
				Type type = new TypeToken<SuperModel<ListObject<User>>>() {
				}.getType();
				try {
					SuperModel<ListObject<User>> value = (SuperModel<ListObject<User>>) application.downloadInstance.download(application.searchUserUrl,parameters, HttpRequestType.Post,type);
					if (value != null && value.getData() != null) {
						result = value.getData();
					}
				} catch (Exception e) {
					error = application.errorCodeInstance.getErrorString(e);
					return failureCode;
				}
			}
			return successCode;
		}

		@Override
		protected void onPostExecute(Integer resultCode) {
			super.onPostExecute(resultCode);
			if (searchPullList.isRefreshing()) {
				searchPullList.onRefreshComplete();
			}
			cancelLoadingDataGif(loadingGif,loadingRoot);
			
			// For a pull past the last page, ending the pull and hiding the gif is all that
			// happens.
			if(noMore){
				return;
			}
			
			switch (resultCode) {
			case successCode:
				if (result != null && result.getList() != null) {
					if(result.getList().size() > 0)
					{
						// The total comes back as a string and is parsed; with 23 users and 10 per
						// page, 23 / 10 = 2 plus 1 for the remainder gives 3 pages, while 20 gives
						// exactly 2.
						totalCount = Integer.valueOf(result.getTotal());
						totalPages = totalCount / pageSize + (totalCount % pageSize > 0 ? 1 : 0);
						
						// The first non-empty result builds the adapter; afterwards a load-more
						// appends and a new search replaces the contents.
						if (searchAdapter == null) {
							searchUsers = result.getList();
							searchAdapter = new UserAdapter(activity,application.owlId, searchUsers,searchUserClickListener);
							searchListView.setAdapter(searchAdapter);
						} else if (loadMore) {
							searchUsers.addAll(result.getList());
						} else {
							searchUsers.clear();
							searchUsers.addAll(result.getList());
						}
						searchAdapter.notifyDataSetChanged();
					}else{
						//搜到为0，清空列表
						if(!loadMore){
							searchUsers.clear();
						}
					}					
				}
				
				//隐藏推荐用户列表
				if(recommendListView.getVisibility() == View.VISIBLE){
					recommendListView.setVisibility(View.GONE);
				}
				
				//搜索用户列表 为空
				if(searchUsers.size() == 0){
					//隐藏”用户“标签
					if(userLabel.getVisibility() == View.VISIBLE){
						userLabel.setVisibility(View.GONE);
					}//切换显示
					if(searchPullList.getVisibility() == View.VISIBLE){
						searchPullList.setVisibility(View.GONE);
					}
					
					if(noContentView.getVisibility() == View.GONE){
						noContentView.setVisibility(View.VISIBLE);
					}
				}
				else{
					//显示”用户“标签
					if(userLabel.getVisibility() == View.GONE){
						userLabel.setVisibility(View.VISIBLE);
					}//切换显示
					if(searchPullList.getVisibility() == View.GONE){
						searchPullList.setVisibility(View.VISIBLE);
						searchListView.setVisibility(View.VISIBLE);
					}
					
					if(noContentView.getVisibility() == View.VISIBLE){
						noContentView.setVisibility(View.GONE);
					}
				}
				break;
			case failureCode:
				showMessage(error);
				// The page that failed is asked for again on the next pull.
				if (loadMore) {
					// A failed first page needs no rollback, since currentPage is still 1.
					currentPage--;
				}
				break;
			default:
				break;
			}
		}

	}

	AdapterView.OnItemClickListener recommendItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			// Guards against a position beyond the loaded users.
			if(position < recommendUsers.size()){
				User user = (User) recommendAdapter.getItem(position);
				showUserPopup(user);
			}
		}
	};

	AdapterView.OnItemClickListener searchItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The pull-to-refresh list's header row counts in position.
			position -= searchListView.getHeaderViewsCount();
			if(position < searchUsers.size()){
				User user = (User) searchAdapter.getItem(position);
				showUserPopup(user);
			}
			
		}
	};

	UserAdapter.IOnUserItemClickListener searchUserClickListener = new UserAdapter.IOnUserItemClickListener() {
		@Override
		public void onAttentClick(int position) {
			// Ignores positions beyond the current search list.
			if(position < searchUsers.size()){
				String userId = searchUsers.get(position).getOwlId();
				new MyFollowOpera(application, activity, userId, followCallback).execute();
			}
			
		}

		@Override
		public void onUserHomeClick(int position) {
			showUserPopup(searchUsers.get(position));
		}
	};
	FollowInterface followCallback = new FollowInterface() {
		@Override
		public void followOpera(final int operation) {
			// The user may stand in either list, so both are refreshed.
			if (recommendAdapter != null) {
				recommendAdapter.notifyDataSetChanged();
			}
			if(searchAdapter != null){
				searchAdapter.notifyDataSetChanged();
			}
		}

		@Override
		public void followFail(int operation) {
		}
	};

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// On a touch down, the soft keyboard is hidden when BaseTools.isShouldHideInput says so
		// for the focused view, then the event is dispatched normally.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (BaseTools.isShouldHideInput(v, ev)) {
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
				if (inputMethodManager != null) {
					inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
			return super.dispatchTouchEvent(ev);
		}
		// 必不可少，否则所有的组件都不会有TouchEvent了
		if (getWindow().superDispatchTouchEvent(ev)) {
			return true;
		}
		return onTouchEvent(ev);
	}

	private void showUserPopup(User user)
	{
		// 弹出个人主页
		if (userPopup != null) {
			userPopup.dismiss();
		}
		userPopup = UserHomePagePopup.getInstance(activity, application);
		// 显示PopupWindow
		userPopup.showAtLocation(backView, Gravity.CENTER, 0, 0);
		// The second argument is true only when the tapped user has the signed-in user's id.
		if (user.getOwlId().equals(application.owlId)) {
			userPopup.getUserDetail(user.getOwlId(), true, null);
		} else {
			userPopup.getUserDetail(user.getOwlId(), false, null);
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// With totalPages 3, currentPage 2 becomes 3 and page 3 is requested; at currentPage 3 the
		// no-more call is made instead.
		if (currentPage < totalPages) {
			currentPage++;
			loadUsers(trueValue, falseValue);
		} else{
			loadUsers(trueValue, trueValue);
		}
	}
	
}
