/*
 * Shows a popup with a user's profile: nickname, points, bio, avatar, follow and fan counts, a
 * follow button, and two lists hosted by fragments that can be toggled open. getInstance hands out
 * one shared popup, and getUserDetail must be called with a user id before it is shown. That call
 * stores the id, resets the list views, starts GetUserDetailTast to fetch the profile, and asks
 * both fragments to load their lists. onClick toggles which list fragment is visible and starts
 * MyFollowOpera for follow presses. The follow result comes back through mFollowInterface, which
 * adjusts the fan count and the button image.
 */
package com.bratanor.liveshare.customeView;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.bratanor.liveshare.VideoApplication;
import com.bratanor.liveshare.activity.LoginActivity;
import com.bratanor.liveshare.activity.R;
import com.bratanor.liveshare.bean.SuperModel;
import com.bratanor.liveshare.bean.User;
import com.bratanor.liveshare.datainterface.FollowInterface;
import com.bratanor.liveshare.fragment.AttentFragment;
import com.bratanor.liveshare.fragment.FansFragment;
import com.bratanor.liveshare.httprequest.HttpRequestType;
import com.bratanor.liveshare.util.BaseTools;
import com.bratanor.liveshare.util.MyFollowOpera;
import com.bratanor.liveshare.util.StringUtil;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * 描述：用户中心窗口
 */
@SuppressLint({ "ViewConstructor", "NewApi" })
public class UserHomePagePopup extends PopupWindow implements View.OnClickListener {
	// Passed as the first two arguments of both fragments' listTask calls in getUserDetail.
	private static final String FALSE = "false";
	private static final String POSTERSTARTWITH = "http://";
	// The one shared popup. getUserDetail sets it to null when the list fragments cannot be found,
	// so the next getInstance builds a fresh one.
	private static UserHomePagePopup userHomePage = null;
	private View rootView;
	private Activity mActivity;
	private VideoApplication application;
	private ImageButton my_home_close, my_home_attent_img;
	private ImageView my_home_head_img,my_home_attent_select, my_home_fans_select;
	private View my_home_attent_ll, my_home_fans_ll, my_home_list;
	private TextView my_home_nick, my_home_point, my_home_profile,
			my_home_attent_count, my_home_fans_count;
	private FragmentManager fragmentManager;
	private FragmentTransaction fragmentTransaction;
	private AttentFragment attentFragment;
	private FansFragment fansFragment;
	private IAttentViewBack viewBackRefresh;
	private String owlId;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;
	// onClick sets at most one of the two open flags at a time. isByself controls whether
	// followCountUpdate may fall back to the size of the global followed-id list.
	private boolean attentIsOpen = false, fansIsOpen = false,isByself=false;
	// Seeded from the fetched profile in onPostExecute. fansCount is then moved up or down by one
	// in the follow callback.
	private Integer followCount = 0, fansCount = 0;
	// Lets only one follow request run at a time. It is cleared before MyFollowOpera starts and
	// set again by either callback or by the next getUserDetail.
	private volatile boolean isUserHomeFollowFinish;

	private UserHomePagePopup(VideoApplication application, Activity mActivity) {
		super();
		this.application = application;
		this.mActivity = mActivity;
		// The stub image covers both the loading state and an empty URI, so a null poster (turned
		// into "" by getImageUrl) shows the default head. RGB_565 drops alpha to use half the
		// memory of ARGB_8888.
		options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.def_head_big)
		.showImageForEmptyUri(R.drawable.def_head_big).cacheInMemory()
		.cacheOnDisc().bitmapConfig(Bitmap.Config.RGB_565)
		.displayer(new RoundedBitmapDisplayer(300)).build();
		LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootView = inflater.inflate(R.layout.my_home_page, null);
		my_home_close = (ImageButton) rootView.findViewById(R.id.my_home_close);
		my_home_head_img = (ImageView) rootView.findViewById(R.id.my_home_head_img);
		my_home_attent_img = (ImageButton) rootView.findViewById(R.id.my_home_attent_img);
		my_home_nick = (TextView) rootView.findViewById(R.id.my_home_nick);
		my_home_point = (TextView) rootView.findViewById(R.id.my_home_point);
		my_home_profile = (TextView) rootView.findViewById(R.id.my_home_profile);
		my_home_attent_count = (TextView) rootView.findViewById(R.id.my_home_attent_count);
		my_home_fans_count = (TextView) rootView.findViewById(R.id.my_home_fans_count);
		my_home_attent_ll = rootView.findViewById(R.id.my_home_attent_ll);
		my_home_fans_ll = rootView.findViewById(R.id.my_home_fans_ll);
		my_home_attent_select = (ImageView) rootView.findViewById(R.id.my_home_attent_select);
		my_home_fans_select = (ImageView) rootView.findViewById(R.id.my_home_fans_select);
		my_home_list = rootView.findViewById(R.id.my_home_list);
		// Raised so the avatar and follow button draw above siblings they overlap in the layout.
		my_home_head_img.bringToFront();
		my_home_attent_img.bringToFront();
		this.setContentView(rootView);
		this.setWidth(LayoutParams.FILL_PARENT);
		this.setHeight(LayoutParams.WRAP_CONTENT);
		this.setFocusable(true);
		this.setAnimationStyle(R.style.AnimBottom);
		// PopupWindow needs a non-null background for outside taps and the back key to dismiss a
		// focusable popup. An empty BitmapDrawable gives it one without drawing anything.
		this.setBackgroundDrawable(new BitmapDrawable());
		my_home_close.setOnClickListener(this);
		my_home_attent_ll.setOnClickListener(this);
		my_home_fans_ll.setOnClickListener(this);
		my_home_attent_img.setOnClickListener(this);
	}

	// The first call builds the popup; later calls return the cached instance and ignore the
	// Activity and application passed in, so the popup stays bound to its Activity until
	// userHomePage is cleared or that Activity is destroyed, when the next call builds a new one.
	public static UserHomePagePopup getInstance(Activity mActivity,VideoApplication application) {
		if (userHomePage == null || userHomePage.mActivity.isDestroyed()) {
			userHomePage = new UserHomePagePopup(application,mActivity);
		}
		return userHomePage;
	}

	// Must run before showing the popup. It rebinds every piece of per-user state, and the profile
	// fields fill in later, when the background fetch finishes.
	public void getUserDetail(String owlId, boolean isByself,IAttentViewBack viewBackRefresh) {
		this.owlId = owlId;
		this.viewBackRefresh = viewBackRefresh;
		this.isByself=isByself;
		// Reopens the follow gate for the newly shown user.
		isUserHomeFollowFinish=true;
		my_home_list.setVisibility(View.GONE);
		my_home_attent_select.setImageBitmap(null);
		my_home_fans_select.setImageBitmap(null);
		// Viewing your own profile hides the follow button. INVISIBLE rather than GONE keeps its
		// layout space.
		if (owlId.equals(application.owlId)) {
			my_home_attent_img.setVisibility(View.INVISIBLE);
		} else {
			my_home_attent_img.setVisibility(View.VISIBLE);
			// The button image reflects the app-wide followed-id set. When that set is null, the
			// user is treated as not followed.
			if (VideoApplication.myAttentionOwlIds != null
					&& VideoApplication.myAttentionOwlIds.contains(owlId)) {
				my_home_attent_img.setImageResource(R.drawable.btn_attent_ok);
			} else {
				my_home_attent_img.setImageResource(R.drawable.btn_attent_add);
			}
		}
		if (mActivity!=null) {
			new GetUserDetailTast().execute();
			fragmentManager = mActivity.getFragmentManager();
			fansFragment = (FansFragment) fragmentManager
					.findFragmentById(R.id.my_home_fans_fragment);
			attentFragment = (AttentFragment) fragmentManager
					.findFragmentById(R.id.my_home_attent_fragment);
			// Both fragments are looked up in the Activity's own fragment manager. If either is
			// missing, the singleton is dropped, the popup closes and a message is shown instead
			// of leaving half-initialized lists.
			if (fansFragment == null || attentFragment == null) {
				userHomePage=null;
				this.dismiss();
				BaseTools.showMessage(R.string.server_data_init_tip,
						mActivity);
			} else {
				fansFragment.listTask(FALSE, FALSE, owlId);
				attentFragment.listTask(FALSE, FALSE, owlId);
				fragmentTransaction = fragmentManager.beginTransaction();
				// Both lists start hidden, matching the GONE container set above.
				fragmentTransaction.hide(fansFragment).hide(attentFragment);
				fragmentTransaction.commitAllowingStateLoss();
			}
		}else{
			this.dismiss();
		}
	}

	// Turns a poster value into a loadable URL. For example, "a/b.jpg" becomes
	// VideoApplication.picUrl + "a/b.jpg", and null becomes "".
	private String getImageUrl(String poster) {
		if (poster == null) {
			poster = "";
		} else {
			if (!poster.startsWith(POSTERSTARTWITH) && !poster.startsWith("https://")) {
				poster = VideoApplication.picUrl + poster;
			}
		}
		return poster;
	}

	/**
	 * 控制用户中心界面的关闭、帐号关注的动态展现效果
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.my_home_close:
			this.dismiss();
			break;
		case R.id.my_home_attent_img:
			// A blank token or any loginState other than 1 counts as logged out. That sends the
			// user to LoginActivity and closes the popup.
			if (StringUtil.isBlank(application.token)
					|| application.loginState != 1) {
				Intent it = new Intent(mActivity, LoginActivity.class);
				mActivity.startActivity(it);
				this.dismiss();
			} else {
				// A press while a follow request is still pending only shows the "too often"
				// message.
				if (isUserHomeFollowFinish) {
					isUserHomeFollowFinish=false;
					new MyFollowOpera(application, mActivity, owlId,
							mFollowInterface).execute();
				} else {
					BaseTools.showMessage(R.string.operate_often, mActivity);
				}
			}
			break;
		case R.id.my_home_attent_ll:
			// Toggling is skipped when the label reads "0". The check uses the displayed text, so
			// it follows whatever value was last written to the label.
			if (!"0".equals(my_home_attent_count.getText().toString())) {
				// Every toggle first hides both fragments. Only the opening branch commits the
				// transaction, with the chosen fragment shown. For example, with the follow list
				// open, tapping fans switches the flags and shows only fansFragment.
				fragmentTransaction = fragmentManager.beginTransaction()
						.hide(fansFragment).hide(attentFragment);
				if (attentIsOpen) {
					attentIsOpen = false;
					fansIsOpen = false;
					my_home_list.setVisibility(View.GONE);
					my_home_attent_select.setImageBitmap(null);
				} else {
					attentIsOpen = true;
					fansIsOpen = false;
					my_home_list.setVisibility(View.VISIBLE);
					my_home_fans_select.setImageBitmap(null);
					my_home_attent_select
							.setImageResource(R.drawable.icon_item_select);
					fragmentTransaction.show(attentFragment)
							.commitAllowingStateLoss();
				}
			}
			break;
		case R.id.my_home_fans_ll:
			if (!"0".equals(my_home_fans_count.getText().toString())) {
				fragmentTransaction = fragmentManager.beginTransaction()
						.hide(fansFragment).hide(attentFragment);
				if (fansIsOpen) {
					attentIsOpen = false;
					fansIsOpen = false;
					my_home_list.setVisibility(View.GONE);
					my_home_fans_select.setImageBitmap(null);
				} else {
					attentIsOpen = false;
					fansIsOpen = true;
					my_home_list.setVisibility(View.VISIBLE);
					my_home_attent_select.setImageBitmap(null);
					my_home_fans_select
							.setImageResource(R.drawable.icon_item_select);
					fragmentTransaction.show(fansFragment)
							.commitAllowingStateLoss();
				}
			}
			break;
		default:
			break;
		}

	}

	// For your own profile, with the global list loaded, a blank total falls back to the number of
	// followed ids. In every other case, a blank total leaves the label unchanged.
	public void followCountUpdate(Integer total) {
		if (VideoApplication.myAttentionOwlIds != null&&isByself) {
			if (StringUtil.isNotBlank(total)) {
				followCount = total;
			} else {
				followCount = VideoApplication.myAttentionOwlIds.size();
			}
			my_home_attent_count.setText(followCount.toString());
		} else {
			if (StringUtil.isNotBlank(total)) {
				followCount = total;
				my_home_attent_count.setText(followCount.toString());
			}
		}
	}

	// A blank total resets both the stored count and the label to 0.
	public void fansCountUpdate(Integer total) {
		if (StringUtil.isNotBlank(total)) {
			fansCount = total;
			my_home_fans_count.setText(total.toString());
		} else {
			fansCount = 0;
			my_home_fans_count.setText("0");
		}
	}

	// Implemented by the caller of getUserDetail and called after each successful follow change,
	// so the caller can refresh its own views.
	public interface IAttentViewBack {
		public void refreshView();
	}

	// MyFollowOpera reports back through this object. followOpera reads the global followed-id set
	// after the operation to decide the direction. For example, with fansCount 5 and the id now
	// present, the count becomes 6. No count change is made when the shown user is the current
	// user. The position argument is not used.
	FollowInterface mFollowInterface = new FollowInterface() {

		@Override
		public void followOpera(int position) {
			if (VideoApplication.myAttentionOwlIds != null
					&& VideoApplication.myAttentionOwlIds.contains(owlId)) {
				if (!application.owlId.equals(owlId)) {
					fansCount=fansCount+1;
					fansCountUpdate(fansCount);
				}
				my_home_attent_img.setImageResource(R.drawable.btn_attent_ok);
			} else {
				if (!application.owlId.equals(owlId)) {
					fansCount=fansCount-1;
					fansCountUpdate(fansCount);
				}
				my_home_attent_img.setImageResource(R.drawable.btn_attent_add);
			}
			isUserHomeFollowFinish = true;
			if (viewBackRefresh != null) {
				viewBackRefresh.refreshView();
			}
		}

		@Override
		public void followFail(int position) {
			// A failure only reopens the gate; the button image and counts stay as they were.
			isUserHomeFollowFinish = true;
		}

	};

	// Fetches the profile off the UI thread and fills the views in onPostExecute. It reads the
	// owlId field at run time, so it uses whatever id getUserDetail stored last.
	private class GetUserDetailTast extends AsyncTask<Void, Void, Integer> {
		private final static String TAG = "GetUserDetailTast";
		private final int RESULT_SUCCESS = 0, RESULT_FAIL = 1;
		private User user;

		@Override
		protected Integer doInBackground(Void... param) {
			try {
				// Posts the token and owlId to the account-home URL. The TypeToken carries the
				// generic SuperModel<User> type for parsing.
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("token", application.token);
				map.put("owlId", owlId);
				Type type = new TypeToken<SuperModel<User>>() {
				}.getType();
				@SuppressWarnings("unchecked")
				SuperModel<User> userModel = (SuperModel<User>) application.downloadInstance
						.download(application.url_account_home, map,
								HttpRequestType.Post, type);
				// A null model or null data leaves user null but still returns success, which
				// leads to the empty-profile branch below.
				if (userModel != null) {
					if (userModel.getData() != null) {
						user = userModel.getData();
					}
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				return RESULT_FAIL;
			}
			return RESULT_SUCCESS;
		}

		@Override
		protected void onPostExecute(Integer result) {
			switch (result) {
			case RESULT_FAIL:
				// The failure path shows a guest nickname with zero counts and the default avatar
				// and bio.
				my_home_nick.setText("游客");
				my_home_point.setText("0");
				my_home_attent_count.setText("0");
				my_home_fans_count.setText("0");
				my_home_head_img.setImageResource(R.drawable.def_head_big);
				my_home_profile.setText(mActivity
						.getString(R.string.my_user_userProfile));
				break;
			case RESULT_SUCCESS:
				if (user != null) {
					my_home_nick.setText(user.getName());
					if (StringUtil.isBlank(user.getPoint())) {
						my_home_point.setText("0");
					} else {
						my_home_point.setText(user.getPoint());
					}
					// Counts arrive as strings. Blank becomes 0, otherwise the string is parsed,
					// for example "12" becomes 12. The result is kept in the fields so later
					// follow callbacks adjust from it.
					if (StringUtil.isBlank(user.getFollowCount())) {
						followCount = 0;
					} else {
						followCount = Integer.valueOf(user.getFollowCount());
					}
					my_home_attent_count.setText(followCount.toString());
					if (StringUtil.isBlank(user.getFansCount())) {
						fansCount = 0;
					} else {
						fansCount = Integer.valueOf(user.getFansCount());
					}
					my_home_fans_count.setText(fansCount.toString());
					// The avatar URL goes through getImageUrl, so relative paths get the picture
					// host prefix.
					imageLoader.displayImage(getImageUrl(user.getFigureUrl()),
							my_home_head_img, options);
					if (!StringUtil.isBlank(user.getUserProfile())) {
						my_home_profile.setText(user.getUserProfile());
					} else {
						my_home_profile.setText(mActivity
								.getString(R.string.my_user_userProfile));
					}
				} else {
					// A successful call with no data differs from a failure only in showing an
					// empty nickname instead of the guest text.
					my_home_nick.setText("");
					my_home_point.setText("0");
					my_home_attent_count.setText("0");
					my_home_fans_count.setText("0");
					my_home_head_img.setImageResource(R.drawable.def_head_big);
					my_home_profile.setText(mActivity
							.getString(R.string.my_user_userProfile));
				}
				break;
			default:

				break;
			}
		}

	}
}
