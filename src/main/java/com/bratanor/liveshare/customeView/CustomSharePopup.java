/*
 * Shows a popup of share buttons for one video, styled one way when the hosting activity is Home
 * and another way otherwise. A tap on a button passes the matching SHARE_MEDIA constant to
 * performShare, which hands the post to the UMSocialService. Its completion callback builds a
 * message, marks the shared item with a check image on success, and starts MyShareOpera. That task
 * posts the share to the server on a background thread, then calls IShareViewBack.refreshView on
 * the main thread if the post did not throw. The activity, application, video and callback passed
 * to the constructor are held in fields and used by all these steps.
 */
package com.bratanor.liveshare.customeView;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.google.gson.reflect.TypeToken;
import com.bratanor.liveshare.VideoApplication;
import com.bratanor.liveshare.activity.Home;
import com.bratanor.liveshare.activity.R;
import com.bratanor.liveshare.bean.SuperModel;
import com.bratanor.liveshare.bean.Video;
import com.bratanor.liveshare.httprequest.HttpRequestType;
import com.bratanor.liveshare.util.BaseTools;
import com.bratanor.liveshare.util.StringUtil;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("ViewConstructor")
public class CustomSharePopup extends PopupWindow implements
		View.OnClickListener {
	/**
	 * Log tag used both by the share callback and by the background task.
	 */
	private static final String TAG = "CustomSharePopup";
	/**
	 * Check images shown over a button after a successful share to that platform;
	 * share_popup_segline is the divider, visible only in the Home style.
	 */
	private ImageView share_item_qq_select, share_item_qzone_select,
			share_item_weibo_select, share_item_weixin_select,
			share_item_pengyouquan_select, share_popup_segline;
	private Activity activity;
	private ImageButton share_popup_close, share_qq_imgbtn,
			share_qzone_imgbtn, share_weibo_imgbtn, share_weixin_imgbtn,
			share_pengyouquan_imgbtn;
	private UMSocialService mController;
	/**
	 * Video whose id and short URL are sent to the server after a successful share.
	 */
	private Video video;
	/**
	 * Supplies the token, download helper and share URL read by MyShareOpera.
	 */
	private VideoApplication application;
	private View rootView;

	/**
	 * May be null; the refresh after a successful upload is then skipped.
	 */
	private IShareViewBack shareViewBack;

	/**
	 * Every id looked up below must exist in share_pupop, otherwise findViewById returns null and
	 * the setImageResource or setVisibility calls that follow throw NullPointerException.
	 */
	public CustomSharePopup(Activity activity, UMSocialService mController,
			VideoApplication application, Video video,
			IShareViewBack shareViewBack) {
		this.activity = activity;
		this.mController = mController;
		this.application = application;
		this.video = video;
		this.shareViewBack = shareViewBack;

		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent, so layout params on the XML root are ignored; the window size
		// comes from setWidth and setHeight below.
		rootView = inflater.inflate(R.layout.share_pupop, null);
		share_popup_close = (ImageButton) rootView
				.findViewById(R.id.share_popup_close);
		share_weibo_imgbtn = (ImageButton) rootView
				.findViewById(R.id.share_item_weibo);
		share_qq_imgbtn = (ImageButton) rootView
				.findViewById(R.id.share_item_qq);
		share_weixin_imgbtn = (ImageButton) rootView
				.findViewById(R.id.share_item_weixin);
		share_pengyouquan_imgbtn = (ImageButton) rootView
				.findViewById(R.id.share_item_pengyouquan);
		share_qzone_imgbtn = (ImageButton) rootView
				.findViewById(R.id.share_item_qzone);

		share_item_weibo_select = (ImageView) rootView
				.findViewById(R.id.share_item_weibo_select);
		share_item_qq_select = (ImageView) rootView
				.findViewById(R.id.share_item_qq_select);
		share_item_weixin_select = (ImageView) rootView
				.findViewById(R.id.share_item_weixin_select);
		share_item_pengyouquan_select = (ImageView) rootView
				.findViewById(R.id.share_item_pengyouquan_select);
		share_item_qzone_select = (ImageView) rootView
				.findViewById(R.id.share_item_qzone_select);

		share_popup_segline = (ImageView) rootView
				.findViewById(R.id.share_popup_segline);
		// Home gets white icons on a dark translucent background, with the close button, divider
		// and bottom animation; any other activity gets green icons on a transparent background
		// with close and divider removed from layout.
		if (activity instanceof Home) {
			share_weibo_imgbtn
					.setImageResource(R.drawable.icon_share_weibo_white);
			share_qq_imgbtn.setImageResource(R.drawable.icon_share_qq_white);
			share_weixin_imgbtn
					.setImageResource(R.drawable.icon_share_weixin_white);
			share_pengyouquan_imgbtn
					.setImageResource(R.drawable.icon_share_pyq_white);
			share_qzone_imgbtn
					.setImageResource(R.drawable.icon_share_qzone_white);

			rootView.setBackgroundResource(R.color.color_16181a_90);

			share_popup_close.setVisibility(View.VISIBLE);
			share_popup_segline.setVisibility(View.VISIBLE);

			// 设置弹出动画
			setAnimationStyle(R.style.AnimBottom);
		} else {
			share_weibo_imgbtn
					.setImageResource(R.drawable.icon_share_weibo_green);
			share_qq_imgbtn.setImageResource(R.drawable.icon_share_qq_green);
			share_weixin_imgbtn
					.setImageResource(R.drawable.icon_share_weixin_green);
			share_pengyouquan_imgbtn
					.setImageResource(R.drawable.icon_share_pyq_green);
			share_qzone_imgbtn
					.setImageResource(R.drawable.icon_share_qzone_green);

			rootView.setBackgroundResource(R.color.transparent);

			share_popup_close.setVisibility(View.GONE);
			share_popup_segline.setVisibility(View.GONE);
		}

		// 设置PopupWindow的View
		this.setContentView(rootView);
		// 设置PopupWindow弹出窗体的宽
		this.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
		// 设置PopupWindow弹出窗体的高
		this.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		// 设置PopupWindow弹出窗体可获得焦点
		this.setFocusable(true);
		// 设置弹出窗体的背景
		this.setBackgroundDrawable(new BitmapDrawable());

		// Only the close button and the five share buttons get a listener; the check images do not
		// react to taps.
		share_popup_close.setOnClickListener(this);
		share_weibo_imgbtn.setOnClickListener(this);
		share_qq_imgbtn.setOnClickListener(this);
		share_weixin_imgbtn.setOnClickListener(this);
		share_pengyouquan_imgbtn.setOnClickListener(this);
		share_qzone_imgbtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Ids not listed here fall through and do nothing.
		switch (v.getId()) {
		case R.id.share_item_weibo:
			performShare(SHARE_MEDIA.SINA);
			break;
		case R.id.share_item_qq:
			performShare(SHARE_MEDIA.QQ);
			break;
		case R.id.share_item_weixin:
			performShare(SHARE_MEDIA.WEIXIN);
			break;
		case R.id.share_item_pengyouquan:
			performShare(SHARE_MEDIA.WEIXIN_CIRCLE);
			break;
		case R.id.share_item_qzone:
			performShare(SHARE_MEDIA.QZONE);
			break;
		case R.id.share_popup_close:
			// Dismissing does not cancel a share already handed to the controller; its callback
			// still runs and updates this popup's views.
			this.dismiss();
			break;
		}
	}

	/**
	 * Sets no share content itself; postShare sends whatever content mController already holds to
	 * the given platform.
	 */
	private void performShare(SHARE_MEDIA platform) {
		mController.postShare(activity, platform, new SocializeListeners.SnsPostListener() {

			@Override
			public void onStart() {
			}

			// Chooses the message from the platform and result code: 200 is success, 40000 shows
			// nothing, any other code is a failure. Example: SHARE_MEDIA.QQ with 200 gives
			// qq_title plus share_success, a check on the QQ button and a server post with type 2.
			@Override
			public void onComplete(SHARE_MEDIA platform, int eCode,
					SocializeEntity entity) {
				// Every result code is logged at error level, successes included.
				Log.e(TAG, "CustomSharePopup eCode=" + eCode);
				// Starts empty, so a platform outside these five yields just the success or
				// failure suffix.
				String showText = "";
				if (platform == SHARE_MEDIA.SINA) {
					showText = activity.getString(R.string.sina_title);
				} else if (platform == SHARE_MEDIA.QQ) {
					showText = activity.getString(R.string.qq_title);
				} else if (platform == SHARE_MEDIA.WEIXIN) {
					showText = activity.getString(R.string.weixin_title);
				} else if (platform == SHARE_MEDIA.WEIXIN_CIRCLE) {
					showText = activity.getString(R.string.pengyouquan_title);
				} else if (platform == SHARE_MEDIA.QZONE) {
					showText = activity.getString(R.string.qzone_title);
				}
				if (eCode == 200) {
					// Type codes are 1 SINA, 2 QQ, 3 WEIXIN, 4 WEIXIN_CIRCLE, 5 QZONE, identical
					// in both branches; a platform outside these keeps 1.
					int type = 1;
					// The two branches differ only in the check image: green in Home, white
					// elsewhere, contrasting with that style's icons.
					if (activity instanceof Home) {
						if (platform == SHARE_MEDIA.SINA) {
							type = 1;
							share_item_weibo_select
									.setImageResource(R.drawable.icon_share_select_green);
							share_item_weibo_select.setVisibility(View.VISIBLE);
							// bringToFront draws the check above its button within the shared
							// parent.
							share_item_weibo_select.bringToFront();
						} else if (platform == SHARE_MEDIA.QQ) {
							type = 2;
							share_item_qq_select
									.setImageResource(R.drawable.icon_share_select_green);
							share_item_qq_select.setVisibility(View.VISIBLE);
							share_item_qq_select.bringToFront();
						} else if (platform == SHARE_MEDIA.WEIXIN) {
							type = 3;
							share_item_weixin_select
									.setImageResource(R.drawable.icon_share_select_green);
							share_item_weixin_select
									.setVisibility(View.VISIBLE);
							share_item_weixin_select.bringToFront();
						} else if (platform == SHARE_MEDIA.WEIXIN_CIRCLE) {
							type = 4;
							share_item_pengyouquan_select
									.setImageResource(R.drawable.icon_share_select_green);
							share_item_pengyouquan_select
									.setVisibility(View.VISIBLE);
							share_item_pengyouquan_select.bringToFront();
						} else if (platform == SHARE_MEDIA.QZONE) {
							type = 5;
							share_item_qzone_select
									.setImageResource(R.drawable.icon_share_select_green);
							share_item_qzone_select
									.setVisibility(View.VISIBLE);
							share_item_qzone_select.bringToFront();
						}
					} else {
						if (platform == SHARE_MEDIA.SINA) {
							type = 1;
							share_item_weibo_select
									.setImageResource(R.drawable.icon_share_select_white);
							share_item_weibo_select.setVisibility(View.VISIBLE);
							share_item_weibo_select.bringToFront();
						} else if (platform == SHARE_MEDIA.QQ) {
							type = 2;
							share_item_qq_select
									.setImageResource(R.drawable.icon_share_select_white);
							share_item_qq_select.setVisibility(View.VISIBLE);
							share_item_qq_select.bringToFront();
						} else if (platform == SHARE_MEDIA.WEIXIN) {
							type = 3;
							share_item_weixin_select
									.setImageResource(R.drawable.icon_share_select_white);
							share_item_weixin_select
									.setVisibility(View.VISIBLE);
							share_item_weixin_select.bringToFront();
						} else if (platform == SHARE_MEDIA.WEIXIN_CIRCLE) {
							type = 4;
							share_item_pengyouquan_select
									.setImageResource(R.drawable.icon_share_select_white);
							share_item_pengyouquan_select
									.setVisibility(View.VISIBLE);
							share_item_pengyouquan_select.bringToFront();
						} else if (platform == SHARE_MEDIA.QZONE) {
							type = 5;
							share_item_qzone_select
									.setImageResource(R.drawable.icon_share_select_white);
							share_item_qzone_select
									.setVisibility(View.VISIBLE);
							share_item_qzone_select.bringToFront();
						}
					}
					showText += activity.getString(R.string.share_success);
					// Each successful callback starts a new task, so sharing twice records two
					// posts.
					new MyShareOpera(video, type).execute();
				} else if (eCode == 40000) {
					// Clears the platform title too, so the isNotBlank check below suppresses any
					// message.
					showText = "";
				} else {
					showText += activity.getString(R.string.share_fail);
				}
				if (StringUtil.isNotBlank(showText)) {
					BaseTools.showMessage(showText, activity);
				}
			}
		});
	}

	// 分享操作
	private class MyShareOpera extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Copies of the video and type taken at construction, so the upload uses the values from
		 * the moment of success.
		 */
		private Video video;
		private int type;

		public MyShareOpera(Video video, int type) {
			this.video = video;
			this.type = type;
		}

		@Override
		protected Boolean doInBackground(Void... paramas) {
			// Token is read from the application when the task runs, not when the share began.
			Map<String, Object> parames = new HashMap<String, Object>();
			parames.put("videoId", video.getVideoId());
			parames.put("type", type);
			parames.put("token", application.token);
			parames.put("shortUrl", video.getShortUrl());
			// The anonymous TypeToken subclass keeps the generic type SuperModel<String> for the
			// download helper; the parsed result is not read, so success here means only that
			// download returned without throwing.
			Type shareType = new TypeToken<SuperModel<String>>() {
			}.getType();
			try {
				// Runs on the AsyncTask worker thread; any exception is logged and turned into
				// false.
				application.downloadInstance.download(
						application.url_live_share, parames,
						HttpRequestType.Post, shareType);
				return true;
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				return false;
			}
		}

		/**
		 * 上传结果，刷新数据
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the main thread; a false result or a null callback ends with no further
			// action.
			if (result && shareViewBack != null) {
				shareViewBack.refreshView(video);
			}
		}
	}

	/**
	 * Implemented by the caller to redraw the given video once its share has been sent to the
	 * server.
	 */
	public interface IShareViewBack {
		void refreshView(Video video);
	}
}
