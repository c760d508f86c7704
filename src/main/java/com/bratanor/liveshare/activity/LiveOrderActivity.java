/*
 * Books a future live broadcast. The user picks a start time on three wheels in a bottom popup and
 * a square-cropped cover image, then sends both with the title, short URL and an optional location
 * on a background thread; the server reply comes back through a Handler. One Video object is
 * filled in stage by stage: title, short URL and creator at start, begin time on saving the
 * wheels, id and poster after a successful reply. The share buttons reuse that object, so sharing
 * needs a chosen time first. clickState moves from 0 to 2 when a booking is sent and to 1 once the
 * server confirms it, and that value decides the result handed back on close.
 */
package com.bratanor.liveshare.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.bratanor.liveshare.VideoApplication;
import com.bratanor.liveshare.bean.SuperModel;
import com.bratanor.liveshare.bean.Video;
import com.bratanor.liveshare.crop.Crop;
import com.bratanor.liveshare.customeView.HuzAlertDialog;
import com.bratanor.liveshare.httprequest.HttpRequestType;
import com.bratanor.liveshare.util.DateUtil;
import com.bratanor.liveshare.util.MyBookingAlarmTask;
import com.bratanor.liveshare.util.NetLocation;
import com.bratanor.liveshare.util.ShareUtil;
import com.bratanor.liveshare.util.StringUtil;
import com.bratanor.liveshare.util.TakePicDialogUtil;
import com.bratanor.liveshare.util.UploadUtil;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;

import java.io.File;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 直播预约
 */
public class LiveOrderActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = "LiveOrderActivity";

	private VideoApplication application;
	private TextView live_order_time;
	private ImageView live_order_img;
	private Button live_order_commit;
	private ImageButton live_order_back;
	private ImageButton share_item_weibo;
	private ImageButton share_item_qq;
	private ImageButton share_item_weixin;
	private ImageButton share_item_pengyouquan;
	private ImageButton share_item_qzone;
	private ImageView share_item_weibo_select;
	private ImageView share_item_qq_select;
	private ImageView share_item_weixin_select;
	private ImageView share_item_pengyouquan_select;
	private ImageView share_item_qzone_select;
	/**
	 * Same object as this; anonymous listeners and inner classes use it where this would mean the
	 * inner instance.
	 */
	private Activity mActivity;
	private PopupWindow popWindow;
	private WheelView dayView, hourView, minuteView;
	/**
	 * 0 at start, 2 after a booking request is sent, 1 after the server accepts it; read by both
	 * close paths.
	 */
	private int clickState = 0;

	/**
	 * Day labels from DateUtil.getDate(), held only while the popup is open. The wheel listener
	 * treats index 0 as today.
	 */
	private String[] days;
	/**
	 * Pads wheel numbers to two digits, so hour 7 reads "07" and the saved time stays HH:mm.
	 */
	private static final String FORMATTIME = "%02d";
	/**
	 * Gives the yyyy-MM-dd date part of beginTime when the chosen day is today.
	 */
	@SuppressLint("SimpleDateFormat")
	private static final SimpleDateFormat formatMy = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
	private static final SimpleDateFormat format = new SimpleDateFormat("MM月dd日 HH:mm", Locale.CHINA);
	private static final SimpleDateFormat formatYYDD = new SimpleDateFormat("MM月dd日", Locale.CHINA);

	/**
	 * One shared builder for every tip dialog. Message and button are overwritten before each
	 * show, so earlier text never leaks into a later dialog.
	 */
	private AlertDialog.Builder bd;
	/**
	 * Null until saveTime runs. Sharing and committing both refuse while it is blank. It holds the
	 * day string, a space, then HH:mm.
	 */
	private String beginTime;
	private RelativeLayout loading_data_gif_rl;
	private RelativeLayout loading_data_gif_root;
	private ImageView live_order_top_bg;
	private ImageView live_order_bottom_bg;
	private String title;
	private String shareUrl;
	private TakePicDialogUtil takePicUtil;
	/**
	 * Set only by a successful crop; commit is blocked while it is null.
	 */
	private String imageFilePath;
	private Video video;
	/**
	 * Created lazily by setShareData on the first share attempt that has a begin time, then
	 * reused.
	 */
	private UMSocialService mController;
	/**
	 * Null when location is off; the upload then sends empty coordinate and location values.
	 */
	private NetLocation netLocation;

	/**
	 * Views are bound before listeners and data, because initData writes into live_order_time.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.live_order_activity);
		mActivity = this;
		application = (VideoApplication) this.getApplicationContext();
		bd = new HuzAlertDialog.Builder(mContext);
		takePicUtil = new TakePicDialogUtil(mActivity);
		Intent parentIt = getIntent();
		title = parentIt.getStringExtra("live_title_key");
		shareUrl = parentIt.getStringExtra("live_shareurl_key");
		// Location is fetched only when the application has it enabled; otherwise later code must
		// cope with a null netLocation.
		if (application.isLocation)
			netLocation = NetLocation.getInstance(mActivity);
		else
			netLocation = null;
		initView();
		initListener();
		initData();
	}

	/**
	 * The label shows the current time, but beginTime stays null, so the user still has to confirm
	 * a time in the popup. The creator falls back to owlId when the nickname is blank.
	 */
	private void initData() {
		live_order_time.setText(format.format(new Date()));
		video = new Video();
		video.setTitle(title);
		video.setShortUrl(shareUrl);
		if (StringUtil.isBlank(application.nickName))
			video.setCreator(application.owlId);
		else
			video.setCreator(application.nickName);
	}

	/**
	 * Top background hidden, bottom shown; handleContent swaps the two after a successful booking.
	 */
	private void initView() {
		live_order_time = (TextView) this.findViewById(R.id.live_order_time);
		live_order_img = (ImageView) this.findViewById(R.id.live_order_img);
		live_order_commit = (Button) this.findViewById(R.id.live_order_commit);
		live_order_back = (ImageButton) this.findViewById(R.id.live_order_back);
		share_item_weibo = (ImageButton) this.findViewById(R.id.share_item_weibo);
		share_item_qq = (ImageButton) this.findViewById(R.id.share_item_qq);
		share_item_weixin = (ImageButton) this.findViewById(R.id.share_item_weixin);
		share_item_pengyouquan = (ImageButton) this.findViewById(R.id.share_item_pengyouquan);
		share_item_qzone = (ImageButton) this.findViewById(R.id.share_item_qzone);
		share_item_weibo_select = (ImageView) this.findViewById(R.id.share_item_weibo_select);
		share_item_qq_select = (ImageView) this.findViewById(R.id.share_item_qq_select);
		share_item_weixin_select = (ImageView) this.findViewById(R.id.share_item_weixin_select);
		share_item_pengyouquan_select = (ImageView) this.findViewById(R.id.share_item_pengyouquan_select);
		share_item_qzone_select = (ImageView) this.findViewById(R.id.share_item_qzone_select);
		loading_data_gif_rl = (RelativeLayout) this.findViewById(R.id.loading_data_gif_rl);
		loading_data_gif_root = (RelativeLayout) this.findViewById(R.id.loading_data_gif_root);
		live_order_top_bg = (ImageView) this.findViewById(R.id.live_order_top_bg);
		live_order_bottom_bg = (ImageView) this.findViewById(R.id.live_order_bottom_bg);
		live_order_top_bg.setVisibility(View.GONE);
		live_order_bottom_bg.setVisibility(View.VISIBLE);
		share_item_weibo.setImageResource(R.drawable.icon_share_weibo_white);
		share_item_qq.setImageResource(R.drawable.icon_share_qq_white);
		share_item_weixin.setImageResource(R.drawable.icon_share_weixin_white);
		share_item_pengyouquan.setImageResource(R.drawable.icon_share_pyq_white);
		share_item_qzone.setImageResource(R.drawable.icon_share_qzone_white);
	}

	private void initListener() {
		live_order_time.setOnClickListener(this);
		live_order_img.setOnClickListener(this);
		live_order_commit.setOnClickListener(this);
		live_order_back.setOnClickListener(this);
		share_item_weibo.setOnClickListener(this);
		share_item_qq.setOnClickListener(this);
		share_item_weixin.setOnClickListener(this);
		share_item_pengyouquan.setOnClickListener(this);
		share_item_qzone.setOnClickListener(this);
	}

	/**
	 * Returns true only when a begin time has been chosen and a share controller exists. With no
	 * time, it shows the time tip and returns false without touching the controller.
	 */
	private boolean setShareData() {
		boolean flag = false;
		if (StringUtil.isBlank(beginTime)) {
			if (bd == null)
				bd = new HuzAlertDialog.Builder(mContext);
			bd.setMessage(R.string.live_order_time_tip);
			bd.setNegativeButton(R.string.dialog_ok, null);
			bd.show();
		} else {
			if (mController == null)
				mController = ShareUtil.getInstance(mActivity).setShareContent(video, 1);
			if (mController != null)
				flag = true;
		}
		return flag;

	}

	/**
	 * Each share button runs setShareData first, so a share never starts before a time is picked.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.share_item_weibo:
			if (setShareData()) {
				performShare(SHARE_MEDIA.SINA);
			}
			break;
		case R.id.share_item_qq:
			if (setShareData()) {
				performShare(SHARE_MEDIA.QQ);
			}
			break;
		case R.id.share_item_weixin:
			if (setShareData()) {
				performShare(SHARE_MEDIA.WEIXIN);
			}
			break;
		case R.id.share_item_pengyouquan:
			if (setShareData()) {
				performShare(SHARE_MEDIA.WEIXIN_CIRCLE);
			}
			break;
		case R.id.share_item_qzone:
			if (setShareData()) {
				performShare(SHARE_MEDIA.QZONE);
			}
			break;
		// A booked screen returns RESULT_OK. Otherwise it returns RESULT_CANCELED carrying
		// clickState, so the caller can tell an untouched screen (0) from one whose request was
		// sent but not confirmed (2).
		case R.id.live_order_back:
			if (clickState == 1)
				this.setResult(RESULT_OK);
			else {
				Intent it = new Intent();
				it.putExtra("live_order_back_key", clickState);
				this.setResult(RESULT_CANCELED, it);
			}
			finish();
			break;
		case R.id.live_order_time:
			showTimeChoosePopView();
			break;
		case R.id.live_order_img:
			takePicUtil.show();
			break;
		// Checks run in order: time first, then cover image. clickState becomes 2 and the loading
		// view shows before the upload thread starts.
		case R.id.live_order_commit:
			if (StringUtil.isBlank(beginTime)) {
				if (bd == null)
					bd = new HuzAlertDialog.Builder(mContext);
				bd.setMessage(R.string.live_order_time_tip);
				bd.setNegativeButton(R.string.dialog_ok, null);
				bd.show();
			} else if (imageFilePath == null) {
				if (bd == null)
					bd = new HuzAlertDialog.Builder(mContext);
				bd.setMessage(R.string.live_order_pic_title_tip);
				bd.setNegativeButton(R.string.dialog_ok, null);
				bd.show();
			} else {
				clickState = 2;
				showLoadingDataGif(loading_data_gif_rl, loading_data_gif_root);
				Log.i(TAG, "imageFilePath=" + imageFilePath);
				if (imageFilePath == null)
					orderLiveWithoutCover();
				else
					orderLiveWithCover(imageFilePath);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Mirrors the back button's result logic, then still passes the key on to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (clickState == 1)
				LiveOrderActivity.this.setResult(RESULT_OK);
			else {
				Intent it = new Intent();
				it.putExtra("live_order_back_key", clickState);
				LiveOrderActivity.this.setResult(RESULT_CANCELED, it);
			}
			LiveOrderActivity.this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// The time popup belongs to this window, so it closes with the screen.
		hidePopView();
		super.onDestroy();
	}

	/**
	 * 执行分享，进行分享成功后额外操作
	 * 
	 * @param platform
	 */
	private void performShare(SHARE_MEDIA platform) {
		// Shows a retry tip instead of sharing when no controller could be built.
		if (mController == null) {
			showMessage(getString(R.string.live_share_again_tip));
		} else {
			// onComplete builds the message from the platform label plus a success or failure
			// suffix; code 40000 leaves it empty, so nothing is shown.
			mController.postShare(mActivity, platform, new SocializeListeners.SnsPostListener() {
				@Override
				public void onStart() {

				}

				@Override
				public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
					String showText = "";
					if (platform == SHARE_MEDIA.SINA) {
						showText = mActivity.getString(R.string.sina_title);
					} else if (platform == SHARE_MEDIA.QQ) {
						showText = mActivity.getString(R.string.qq_title);
					} else if (platform == SHARE_MEDIA.WEIXIN) {
						showText = mActivity.getString(R.string.weixin_title);
					} else if (platform == SHARE_MEDIA.WEIXIN_CIRCLE) {
						showText = mActivity.getString(R.string.pengyouquan_title);
					} else if (platform == SHARE_MEDIA.QZONE) {
						showText = mActivity.getString(R.string.qzone_title);
					}
					// Code 200 counts as success. The platform maps to a numeric type sent to the
					// server (SINA 1, QQ 2, WEIXIN 3, WEIXIN_CIRCLE 4, QZONE 5), and that
					// platform's button gets a green tick brought above it.
					if (eCode == 200) {
						int type = 1;
						if (platform == SHARE_MEDIA.SINA) {
							type = 1;
							share_item_weibo_select.setImageResource(R.drawable.icon_share_select_green);
							share_item_weibo_select.setVisibility(View.VISIBLE);
							share_item_weibo_select.bringToFront();
						} else if (platform == SHARE_MEDIA.QQ) {
							type = 2;
							share_item_qq_select.setImageResource(R.drawable.icon_share_select_green);
							share_item_qq_select.setVisibility(View.VISIBLE);
							share_item_qq_select.bringToFront();
						} else if (platform == SHARE_MEDIA.WEIXIN) {
							type = 3;
							share_item_weixin_select.setImageResource(R.drawable.icon_share_select_green);
							share_item_weixin_select.setVisibility(View.VISIBLE);
							share_item_weixin_select.bringToFront();
						} else if (platform == SHARE_MEDIA.WEIXIN_CIRCLE) {
							type = 4;
							share_item_pengyouquan_select.setImageResource(R.drawable.icon_share_select_green);
							share_item_pengyouquan_select.setVisibility(View.VISIBLE);
							share_item_pengyouquan_select.bringToFront();
						} else if (platform == SHARE_MEDIA.QZONE) {
							type = 5;
							share_item_qzone_select.setImageResource(R.drawable.icon_share_select_green);
							share_item_qzone_select.setVisibility(View.VISIBLE);
							share_item_qzone_select.bringToFront();
						}
						new MyShareOpera(video, type).execute();
						showText += mActivity.getString(R.string.share_success);
					} else if (eCode == 40000) {
						// sharing cancelled by the user: no message
						showText = "";
					} else {
						showText += mActivity.getString(R.string.share_fail);
					}
					if (StringUtil.isNotBlank(showText)) {
						showMessage(showText);
					}
				}
			});
		}

	}

	/**
	 * Reports a completed share to url_live_share as a POST of videoId, type, token and shortUrl.
	 * Failures are only logged.
	 */
	private class MyShareOpera extends AsyncTask<Void, Void, Boolean> {

		private Video video;
		private int type;

		public MyShareOpera(Video video, int type) {
			this.video = video;
			this.type = type;
		}

		@Override
		protected Boolean doInBackground(Void... param) {
			boolean flag = false;
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("videoId", video.getVideoId());
			map.put("type", type);
			map.put("token", application.token);
			map.put("shortUrl", video.getShortUrl());
			// The map above already captured the int field, before this local Type shadows the
			// name. The response is parsed as SuperModel<String>.
			Type type = new TypeToken<SuperModel<String>>() {
			}.getType();
			try {
				application.downloadInstance.download(application.url_live_share, map, HttpRequestType.Post, type);
				flag = true;
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
			return flag;
		}

	}

	/**
	 * Any open popup is closed first, then a fresh one is inflated and shown at the bottom. Today
	 * is selected at start, so hours and minutes begin at the values from DateUtil.getTime(). If
	 * that returns {14, 30}, the hour wheel lists 14–23 and the minute wheel 30–59.
	 */
	private void showTimeChoosePopView() {
		// A popup still open from an earlier tap goes first, so it is not left orphaned.
		hidePopView();
		View timeView = LayoutInflater.from(mActivity).inflate(R.layout.pop_time, null);
		timeView.findViewById(R.id.cancle_btn).setOnClickListener(clickListener);
		timeView.findViewById(R.id.save_btn).setOnClickListener(clickListener);
		popWindow = new PopupWindow(timeView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		popWindow.showAtLocation(live_order_time, Gravity.BOTTOM, 0, 0);
		dayView = (WheelView) timeView.findViewById(R.id.day);
		hourView = (WheelView) timeView.findViewById(R.id.hour);
		minuteView = (WheelView) timeView.findViewById(R.id.minute);
		dayView.setCyclic(true);
		days = DateUtil.getDate();
		ArrayWheelAdapter<String> dayAdapter = new ArrayWheelAdapter<String>(mActivity, days);
		dayView.setViewAdapter(dayAdapter);
		// Only the day and hour wheels get the change listener; a minute change needs no update
		// elsewhere.
		dayView.addChangingListener(wheelChangedListener);
		dayView.setWheelForeground(R.drawable.wheel_val_holo);
		dayView.setViewAdapter(dayAdapter);
		dayView.setCurrentItem(0);
		hourView.setCyclic(true);
		hourView.setWheelForeground(R.drawable.wheel_val_holo);
		hourView.addChangingListener(wheelChangedListener);
		int[] times = DateUtil.getTime();
		hourView.setViewAdapter(new NumericWheelAdapter(mActivity, times[0], 23, FORMATTIME));
		minuteView.setCyclic(true);
		minuteView.setWheelForeground(R.drawable.wheel_val_holo);
		minuteView.setViewAdapter(new NumericWheelAdapter(mActivity, times[1], 59, FORMATTIME));
	}

	/**
	 * Cancel only closes the popup, so a begin time saved earlier is kept.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.cancle_btn:
				hidePopView();
				break;
			case R.id.save_btn:
				saveTime();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Clears the wheel references and days along with the window. Anything that reads them must do
	 * so before calling this, as saveTime does.
	 */
	private void hidePopView() {
		if (popWindow != null) {
			popWindow.dismiss();
			popWindow = null;
			dayView = null;
			hourView = null;
			minuteView = null;
			days = null;
		}
	}

	/**
	 * Example: today at hour item "09" and minute item "05" gives beginTime "<today yyyy-MM-dd>
	 * 09:05" and label "MM月dd日 09:05". Any other day keeps its label string as is in beginTime.
	 */
	private void saveTime() {
		// An empty day list means nothing can be chosen, so the current time stays unchanged.
		if (days.length == 0) {
			return;
		}
		String day = days[dayView.getCurrentItem()];
		String dayStr;
		// Today's label is replaced by a real date, because the server needs a date rather than
		// the word.
		if (day.equals("今天")) {
			Calendar now = Calendar.getInstance();
			day = formatMy.format(now.getTime());
			dayStr = formatYYDD.format(now.getTime());
		} else {
			dayStr = parseToMMDD(day);
			// A day label that parseToMMDD cannot split only affects the shown text, which falls
			// back to today's month and day; beginTime still uses the raw label.
			if (StringUtil.isBlank(dayStr)) {
				Calendar now = Calendar.getInstance();
				dayStr = formatYYDD.format(now.getTime());
			}
		}
		// Text is read through the adapter, not from the index, because today's lists start at an
		// offset: index 2 on a list starting at 14 reads "16".
		NumericWheelAdapter hourAdapter = (NumericWheelAdapter) hourView.getViewAdapter();
		String hourStr = hourAdapter.getItemText(hourView.getCurrentItem()).toString();
		NumericWheelAdapter minuteAdapter = (NumericWheelAdapter) minuteView.getViewAdapter();
		String minuteStr = minuteAdapter.getItemText(minuteView.getCurrentItem()).toString();
		// Closed only after all three wheels are read, since hidePopView nulls them.
		hidePopView();
		beginTime = day + " " + hourStr + ":" + minuteStr;
		video.setBeginTime(beginTime);
		String time = dayStr + " " + hourStr + ":" + minuteStr;
		live_order_time.setText(time);
	}

	/**
	 * Turns "a-b-c" into "b月c日". Returns null when there is no dash or fewer than three parts,
	 * e.g. "x-y".
	 */
	private String parseToMMDD(String day) {
		String newDay = null;
		if (day.indexOf("-") != -1) {
			String[] d = day.split("-");
			if (d.length > 2)
				newDay = d[1] + "月" + d[2] + "日";
		}
		return newDay;
	}

	private OnWheelChangedListener wheelChangedListener = new OnWheelChangedListener() {

		@Override
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			if (wheel.getId() == R.id.day) {
				// Moving the day wheel back to today limits hours and minutes to those still
				// ahead, starting again at the first of them, since a later position may lie past
				// these shorter lists; any other day opens the full 0–23 and 0–59 range.
				if (newValue == 0) {
					int[] times = DateUtil.getTime();
					hourView.setViewAdapter(new NumericWheelAdapter(mActivity, times[0], 23, FORMATTIME));
					minuteView.setViewAdapter(new NumericWheelAdapter(mActivity, times[1], 59, FORMATTIME));
					hourView.setCurrentItem(0);
					minuteView.setCurrentItem(0);
				} else {
					hourView.setViewAdapter(new NumericWheelAdapter(mActivity, 0, 23, FORMATTIME));
					minuteView.setViewAdapter(new NumericWheelAdapter(mActivity, 0, 59, FORMATTIME));
				}
			} else if (wheel.getId() == R.id.hour) {
				// Hour index 0 on today is the current hour, so minutes start at the current
				// minute and reset to the first item. Any other hour opens 0–59 and keeps the
				// minute position, which stays valid in the longer list.
				if (newValue == 0 && dayView.getCurrentItem() == 0) {
					int[] times = DateUtil.getTime();
					minuteView.setViewAdapter(new NumericWheelAdapter(mActivity, times[1], 59, FORMATTIME));
					minuteView.setCurrentItem(0);
				} else {
					minuteView.setViewAdapter(new NumericWheelAdapter(mActivity, 0, 59, FORMATTIME));
				}
			}
		}
	};

	/**
	 * Request 30001 takes its image from the URI stored in TakePicDialogUtil rather than from
	 * data, while 9162 takes it from data.getData(). Both lead into the crop step. The crop result
	 * clears the preview before handling, so a failed crop leaves no stale image.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e(TAG, "TakePicDialogUtil.photoUri=" + TakePicDialogUtil.photoUri);
		Log.e(TAG, "data=" + data);
		if (data != null)
			Log.e(TAG, "data.getBundleExtra(android.provider.MediaStore.EXTRA_OUTPUT)=" + data.getParcelableExtra("output"));
		if (requestCode == 30001 && resultCode == RESULT_OK) {
			if (TakePicDialogUtil.photoUri != null) {
				beginCrop(TakePicDialogUtil.photoUri);
			} else {
				showMessage(R.string.upload_no_pic);
			}
		} else if (requestCode == 9162 && resultCode == RESULT_OK) {
			beginCrop(data.getData());
		} else if (requestCode == Crop.REQUEST_CROP) {
			live_order_img.setImageBitmap(null);
			handleCrop(resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The cropped file goes to a URI from takePicUtil, cut square and at most 480 by 480. Without
	 * an output URI no crop starts and the user gets no message.
	 */
	private void beginCrop(Uri source) {
		Uri outputUri = takePicUtil.getFileUri(null);
		Log.e(TAG, "outputUri=" + outputUri);
		if (outputUri != null)
			new Crop(source).output(outputUri).asSquare().withMaxSize(480, 480).start(this);
	}

	/**
	 * Success stores the output path, which unlocks commit. Result 404 reads the crop error: a
	 * blank message and a missing-file message are swapped for local strings, and any other text
	 * is shown as is.
	 */
	private void handleCrop(int resultCode, Intent result) {
		if (resultCode == RESULT_OK) {
			Uri outputUri = Crop.getOutput(result);
			if (outputUri != null) {
				live_order_img.setImageURI(outputUri);
				imageFilePath = outputUri.getPath();
			}
		} else if (resultCode == 404) {
			String error = Crop.getError(result).getMessage();
			Log.e(TAG, "CROP error:" + error);
			if (StringUtil.isBlank(error))
				error = getString(R.string.select_pic_intercept_error);
			else if ("No such file or directory".equals(error))
				error = getString(R.string.select_pic_null);
			showMessage(error);
		}
	}

	/**
	 * Sends the cover as the multipart field posterFile, together with the booking fields.
	 */
	private void orderLiveWithCover(String imageFilePath) {
		new UploadThread(new File(imageFilePath)).start();
	}

	/**
	 * Runs off the main thread. The token goes in the query string, and UploadUtil reports back
	 * through handler.
	 */
	private class UploadThread extends Thread {
		private File file;

		public UploadThread(File file) {
			this.file = file;
		}

		@Override
		public void run() {
			String path = application.url_live_subscribe_create + "?token=" + application.token;
			Map<String, String> params = new HashMap<String, String>();
			params.put("title", title);
			params.put("shortUrl", shareUrl);
			// Coordinate is sent as "latitude,longitude" with the address as location. Both keys
			// are always present, empty when no fix is available.
			if (netLocation != null && netLocation.getLoaction() != null) {
				params.put("coordinate", netLocation.getLoaction().getLatitude() + "," + netLocation.getLoaction().getLongitude());
				params.put("location", netLocation.getLoaction().getAddress());
			} else {
				params.put("coordinate", "");
				params.put("location", "");
			}
			params.put("title", title);
			params.put("beginTime", beginTime);
			UploadUtil.uploadFile("posterFile", file, path, params, handler, application);
		}
	}

	/**
	 * Same request without a file, through UploadUtil.uploadNotFile.
	 */
	private void orderLiveWithoutCover() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String path = application.url_live_subscribe_create + "?token=" + application.token;
				Map<String, String> params = new HashMap<String, String>();
				params.put("title", title);
				params.put("shortUrl", shareUrl);
				if (netLocation != null && netLocation.getLoaction() != null) {
					params.put("coordinate", netLocation.getLoaction().getLatitude() + "," + netLocation.getLoaction().getLongitude());
					params.put("location", netLocation.getLoaction().getAddress());
				} else {
					params.put("coordinate", "");
					params.put("location", "");
				}
				params.put("title", title);
				params.put("beginTime", beginTime);
				UploadUtil.uploadNotFile(path, params, handler, application);
			}
		}).start();
	}

	/**
	 * Built during activity construction on the main thread, so messages are handled there and can
	 * touch views. The loading view is always hidden first; a blank payload counts as a connection
	 * error whatever the message code.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String obj = (String) msg.obj;
			Log.i(TAG, "what=" + msg.what + "   obj=" + obj);
			cancelLoadingDataGif(loading_data_gif_rl, loading_data_gif_root);
			if (StringUtil.isBlank(obj)) {
				showMessage(R.string.server_connect_error);
			} else {
				switch (msg.what) {
				case UploadUtil.UPLOAD_CONNECT_FAIL:
					showMessage(R.string.server_connect_error);
					break;
				case UploadUtil.UPLOAD_SUCCESS:
					handleContent(obj);
					break;
				case UploadUtil.UPLOAD_SHOW_MESSAGE:
					showMessage(obj);
					break;
				default:
					break;
				}
			}
		}
	};

	/**
	 * A flag other than 10000 means the server put its message text in data. On 10000 with
	 * non-blank data, id and poster go into video, a broadcast depending on
	 * VideoApplication.isHome asks the home screen to update, the backgrounds swap, clickState
	 * becomes 1 and a reminder alarm is added for the video.
	 */
	private void handleContent(String content) {
		try {
			JSONObject json = new JSONObject(content);
			int flag = (Integer) json.get("flag");
			String result;
			if (flag != 10000) {
				result = (String) json.get("data");
				showMessage(result);
			} else {
				result = mActivity.getString(R.string.live_order_success);
				Object data = json.get("data");
				if (StringUtil.isNotBlank(data)) {
					JSONObject videoJson = new JSONObject(data.toString());
					video.setVideoId((String) videoJson.get("videoId"));
					video.setPoster((String) videoJson.get("poster"));
					if (VideoApplication.isHome)
						mContext.sendBroadcast(new Intent("com.stv.refresh.home"));
					else
						sendBroadcast(new Intent("com.stv.desktop.show.home"));
					live_order_top_bg.setVisibility(View.VISIBLE);
					live_order_bottom_bg.setVisibility(View.GONE);
					live_order_back.setImageResource(R.drawable.selector_btn_home_back_big);
					clickState = 1;
					new MyBookingAlarmTask(mActivity,application).addAlarm(video);
				}
				dismissProgress(result);
			}
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage(), e);
			showMessage(application.errorCodeInstance.getErrorString(e));
		}
	}

	/**
	 * Sets RESULT_OK even when data was blank. Closing later replaces it, because the back paths
	 * set the result again from clickState.
	 */
	private void dismissProgress(String result) {
		showMessage(result);
		this.setResult(RESULT_OK);
	}
}
