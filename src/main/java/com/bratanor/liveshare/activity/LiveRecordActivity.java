/*
 * Runs the broadcaster's side of a live stream. A camera preview feeds Streamer, which pushes
 * video to pushStreamUrl, while a websocket SocketClient carries chat, viewer lists and
 * START/PAUSE/STOP notices. onCreate sets rotation and bitrate, builds the views, opens the socket
 * through ChatSocketConnectTask and registers the network and stop receivers; clickRecord then
 * either pushes to an existing URL or first asks the server for one through LiveOrderStartTask.
 * Recorder callbacks, socket messages and network changes are all handled by main-thread Handlers
 * that share the isRecording, isOpenRecording and isStop flags and gifPreType, which picks the
 * overlay gif and drives a delayed stop-then-start restart of the stream.
 */
package com.bratanor.liveshare.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.dalvavel.streamer.CameraPreview;
import com.dalvavel.streamer.IMediaRecorder;
import com.dalvavel.streamer.Streamer;
import com.bratanor.liveshare.VideoApplication;
import com.bratanor.liveshare.adapter.CommentAdapter;
import com.bratanor.liveshare.adapter.CommentatorAdapter;
import com.bratanor.liveshare.bean.Comment;
import com.bratanor.liveshare.bean.Commentator;
import com.bratanor.liveshare.bean.LiveDto;
import com.bratanor.liveshare.bean.LiveFinish;
import com.bratanor.liveshare.bean.LiveTypeEnum;
import com.bratanor.liveshare.bean.SocketTypeEnum;
import com.bratanor.liveshare.bean.SuperModel;
import com.bratanor.liveshare.bean.Video;
import com.bratanor.liveshare.customeView.CommentPopup;
import com.bratanor.liveshare.customeView.HuzAlertDialog;
import com.bratanor.liveshare.customeView.RiseNumberTextView;
import com.bratanor.liveshare.customeView.UserHomePagePopup;
import com.bratanor.liveshare.datainterface.FollowCountInterface;
import com.bratanor.liveshare.gif.GifListener;
import com.bratanor.liveshare.gif.GifView;
import com.bratanor.liveshare.httprequest.HttpRequestType;
import com.bratanor.liveshare.httprequest.SocketClient;
import com.bratanor.liveshare.receiver.PlayNetworkConnectChangedReceiver;
import com.bratanor.liveshare.util.NetLocation;
import com.bratanor.liveshare.util.NetworkUtil;
import com.bratanor.liveshare.util.ShareUtil;
import com.bratanor.liveshare.util.StringUtil;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.sso.UMSsoHandler;

import java.lang.reflect.Type;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.java_websocket.drafts.Draft_17;

/**
 * 直播间
 */
@SuppressLint("NewApi")
public class LiveRecordActivity extends BaseActivity implements
		View.OnClickListener, FollowCountInterface {
	private static final String TAG = "LiveRecordActivity";
	/**
	 * Multiplier for the configured bitrate strings in onCreate; a configured value of 800 becomes
	 * 800 * 1000 = 800000 passed to Streamer.videoBitRate.
	 */
	private static final int BITRATE = 1000;
	/**
	 * Passed to RiseNumberTextView.setDuration for both counter animations in refreshFirstCount.
	 */
	private static final int DURATION = 1000;
	/**
	 * Milliseconds that gifOpera(2) waits before restartRecordRunnable stops and restarts the
	 * push; the cancel button of the exit dialog reschedules with the same delay.
	 */
	private static final long DELAYED = 5000;
	/**
	 * Gap in milliseconds between stopRecord and the following startRecord, used both by
	 * restartRecordRunnable and by the network-reconnected path.
	 */
	private static final long STOP_TO_START_DELAYED = 1000;
	private VideoApplication application;
	private TextView live_record_address;
	private RiseNumberTextView live_record_viewer_total;
	private FrameLayout preview;
	private RelativeLayout live_record_view_rl;

	private NetLocation netLocation;
	private Video video;
	/**
	 * Pixel sizes read from dimension resources in onCreate; refreshCommentator sizes the viewer
	 * grid as list size * (COLUMNWIDTH + HORIZONTALSPACING).
	 */
	private int COLUMNWIDTH;
	private int HORIZONTALSPACING;
	/**
	 * Empty until initData copies it for live type 1 or LiveOrderStartTask receives it;
	 * clickRecord refuses to start a type-1 stream while it is blank, and both restart paths skip
	 * a blank value.
	 */
	private String pushStreamUrl = "";
	/**
	 * Latest total from LIST or JOIN socket messages, clamped to at least 0 and raised to the
	 * viewer list size by refreshFirstCount; shown on the finish panel.
	 */
	private Integer viewerTotal = 0;
	/**
	 * Viewers other than the broadcaster, since the socket handler drops entries whose owlId
	 * equals application.owlId.
	 */
	private List<Commentator> listCommentator = new ArrayList<Commentator>();
	private GridView live_record_user_gv;
	private ListView live_record_comment_list;
	private List<Comment> listComment = new ArrayList<Comment>();
	/**
	 * Built by initClient on a background thread and used and closed on the main thread; set to
	 * null once a stop dialog confirms or the server ends the live.
	 */
	private SocketClient client;

	private Activity mActivity;
	private CameraPreview mPreview;
	private Streamer mStreamer = new Streamer();
	private boolean isFlash = false;
	/**
	 * Set only by mInfoListener when the recorder reports it has started, and cleared by error
	 * code 3 or by the stop dialogs; gates the STOP notice and the PAUSE notice.
	 */
	private boolean isRecording = false;
	/**
	 * Set in onPause to whether the streamer was running; onRestart offers to resume only when it
	 * is true, and mInfoListener uses it to tell a resume from a first start.
	 */
	private boolean isRecorded = false;
	/**
	 * Becomes true only in startRecordOpera and is not reset afterwards, so once the user has
	 * started it makes further clicks on the record button open the exit dialog and lets network
	 * events restart the push.
	 */
	private boolean isOpenRecording = false;
	/**
	 * Set by both finish methods; afterwards toasts, gifs and new reconnect or restart timers are
	 * suppressed.
	 */
	private boolean isStop = false;

	private GifView gifView;
	private RelativeLayout live_record_gif_rl;
	private RelativeLayout live_record_bottom_rl;
	private RelativeLayout live_record_finish_rl;
	private AlertDialog.Builder bd;
	private AlertDialog.Builder bdTwoButton;

	private ImageLoader imageLoader;
	private DisplayImageOptions headOptions;
	private ImageButton live_record_head_poster;
	private TextView live_record_nick;
	private TextView live_record_title;
	private ImageButton live_record_bottom_flash;
	private ImageButton live_record_bottom_orientation;
	private ImageButton live_record_bottom_record;
	private ImageButton live_record_bottom_back;
	private ImageButton live_record_comment_btn;
	private ImageView live_record_finish_head_img;
	private TextView live_record_finish_nick;
	private TextView live_record_finish_viewers;
	private TextView live_record_finish_label;
	private TextView live_record_finish_points;
	private ImageButton live_record_finish_home;
	private ImageView live_record_bottom_starttip;
	private CommentatorAdapter commentatorAdapter;
	private CommentAdapter commentAdapter;
	private UserHomePagePopup userHomePagePopup;
	private CommentPopup commentPopup;

	String dialogCancelString;
	String dialogOkString;
	String dialogQuitMsgString;
	private RiseNumberTextView live_record_viewer_count;
	private UMSocialService mController;
	private UMSsoHandler ssoHandler;
	private RelativeLayout live_record_share_rl;
	private ImageButton share_weibo_imgbtn;
	private ImageButton share_qq_imgbtn;
	private ImageButton share_weixin_imgbtn;
	private ImageButton share_pengyouquan_imgbtn;
	private ImageButton share_qzone_imgbtn;
	private ImageView share_item_weibo_select;
	private ImageView share_item_qq_select;
	private ImageView share_item_weixin_select;
	private ImageView share_item_pengyouquan_select;
	private ImageView share_item_qzone_select;
	/**
	 * True exactly while gifOpera(2) has a restartRecordRunnable pending; every removeCallbacks of
	 * that runnable clears it.
	 */
	private boolean isDelayedStartRecord = false;// 是否延迟重新开始视频录制

	/**
	 * Backoff delays in milliseconds for socket reconnection, indexed by sleepIndex. Traced: first
	 * failure posts 10000 and sets the index to 1, second posts 20000 (index 2), third posts 30000
	 * (index 3), and a fourth failure calls tipNetWorkStopRecord instead.
	 */
	private int[] sleepTime = new int[] { 10 * 1000, 20 * 1000, 30 * 1000 };
	private int sleepIndex = 0;

	/**
	 * Callers compare against it before gifOpera so a looping overlay of the same type is not
	 * rebuilt; it returns to 0 when recording starts or when a scheduled restart is spent.
	 */
	private int gifPreType = 0;// 0：默认状态 1：点赞显示 2：弱网显示 3：视频加载显示
	/**
	 * Main-thread handler that owns timeRunnable, restartRecordRunnable and the delayed start
	 * runnables, so removeCallbacks on it cancels them.
	 */
	Handler handler = new Handler();
	/**
	 * One reconnection attempt, posted with a delay from sleepTime.
	 */
	Runnable timeRunnable = new Runnable() {
		public void run() {
			new ChatSocketConnectTask().execute();
		}
	};
	/**
	 * Opens the profile popup for a tapped viewer; a blank owlId or one starting with "#" gets the
	 * my_user_home_tourist message instead, and getUserDetail receives true only when the viewer
	 * is the broadcaster.
	 */
	AdapterView.OnItemClickListener commontatorOnClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			if (listCommentator.size() > 0) {
				// Guards against a position past the end, since socket messages can shrink the
				// list between drawing and the click.
				if (listCommentator.size() > position) {
					Commentator commentator = listCommentator.get(position);
					if (commentator != null
							&& StringUtil.isNotBlank(commentator.getOwlId())
							&& !commentator.getOwlId().startsWith("#")) {
						if (userHomePagePopup != null) {
							userHomePagePopup.dismiss();
						}
						application.userHomeOwlId = commentator.getOwlId();
						userHomePagePopup = UserHomePagePopup.getInstance(
								mActivity, application);
						userHomePagePopup.showAtLocation(view,
								Gravity.CENTER, 0, 0);
						if (commentator.getOwlId().equals(application.owlId)) {
							userHomePagePopup.getUserDetail(
									commentator.getOwlId(), true, null);
						} else {
							userHomePagePopup.getUserDetail(
									commentator.getOwlId(), false, null);
						}
					} else {
						if (!isStop) {
							showMessage(R.string.my_user_home_tourist);
						}
					}
				}
			}
		}
	};
	/**
	 * Same flow as commontatorOnClick, but for the author of a tapped comment in the comment list.
	 */
	AdapterView.OnItemClickListener commontOnClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			if (listComment.size() > 0) {
				if (listComment.size() > position) {
					Comment comment = listComment.get(position);
					if (comment != null
							&& StringUtil.isNotBlank(comment.getOwlId())
							&& !comment.getOwlId().startsWith("#")) {
						if (userHomePagePopup != null) {
							userHomePagePopup.dismiss();
						}
						application.userHomeOwlId = comment.getOwlId();
						userHomePagePopup = UserHomePagePopup.getInstance(
								mActivity, application);
						userHomePagePopup.showAtLocation(view,
								Gravity.CENTER, 0, 0);
						if (comment.getOwlId().equals(application.owlId)) {
							userHomePagePopup.getUserDetail(comment.getOwlId(),
									true, null);
						} else {
							userHomePagePopup.getUserDetail(comment.getOwlId(),
									false, null);
						}
					} else {
						if (!isStop) {
							showMessage(R.string.my_user_home_tourist);
						}
					}
				}
			}
		}
	};

	/**
	 * Receives socket messages whose Bundle holds a SuperModel under "data" and switches on its
	 * flag: NORMAL appends a comment, LIST replaces the viewer list, JOIN adds one viewer, CARTOON
	 * plays the praise gif and appends a comment, EXIT removes one viewer, END finishes the live.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mChatHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			if (bundle != null) {
				SuperModel model = (SuperModel) bundle.getSerializable("data");
				if (model.getFlag().equals(SocketTypeEnum.NORMAL.toString())) {
					Comment comment = (Comment) model.getData();
					listComment.add(comment);
					refreshComment();
				} else if (model.getFlag().equals(SocketTypeEnum.LIST.toString())) {
					listCommentator.clear();
					List<Commentator> commentatorList = (List<Commentator>) model.getData();
					if (commentatorList.size() > 0) {
						for (Commentator commentator : commentatorList) {
							if (!application.owlId.equals(commentator.getOwlId())) {
								listCommentator.add(commentator);
							}
						}
						refreshCommentator(true);
					}
					// The viewers string is parsed once per comparison and clamped: "12" gives 12,
					// "0" or "-3" gives 0; refreshFirstCount may then raise it to the list size.
					if (!StringUtil.isBlank(model.getViewers())) {
						if (Integer.parseInt(model.getViewers()) > 0) {
							viewerTotal = Integer.parseInt(model.getViewers());
						} else {
							viewerTotal = 0;
						}
						refreshFirstCount();
					}
				} else if (model.getFlag().equals(SocketTypeEnum.JOIN.toString())) {
					if (!StringUtil.isBlank(model.getViewers())) {
						if (Integer.parseInt(model.getViewers()) > 0) {
							viewerTotal = Integer.parseInt(model.getViewers());
						} else {
							viewerTotal = 0;
						}
						// JOIN sets the total text directly with no rise animation, unlike LIST.
						live_record_viewer_total.setText(viewerTotal.toString());
					}
					Commentator commentator = (Commentator) model.getData();
					if (!application.owlId.equals(commentator.getOwlId())) {
						listCommentator.add(commentator);
					}
					// false skips the slide-in layout animation, which LIST requests only for a
					// full refresh.
					refreshCommentator(false);
				} else if (model.getFlag().equals(SocketTypeEnum.CARTOON.toString())) {
					if (!isStop) {
						gifOpera(1);
						Comment comment = (Comment) model.getData();
						listComment.add(comment);
						refreshComment();
					}
				} else if (model.getFlag().equals(SocketTypeEnum.EXIT.toString())) {
					Commentator commentatorTmp = null;
					Commentator commentator = (Commentator) model.getData();
					// The loop has no break, so with duplicate owlIds the last match is chosen,
					// and only that one entry is removed per EXIT.
					for (Commentator old : listCommentator) {
						if (old.getOwlId().equals(commentator.getOwlId())) {
							commentatorTmp = old;
						}
					}
					if (commentatorTmp != null) {
						listCommentator.remove(commentatorTmp);
						refreshCommentator(false);
					}
				} else if (model.getFlag().equals(SocketTypeEnum.END.toString())) {
					// Only an END whose LiveDto type is "1" ends this screen, and only once video
					// is set.
					if ("1".equals(((LiveDto) model.getData()).getType())
							&& video != null) {
						endRecordToFinish();
					}
				}
			}
		}
	};

	/**
	 * Used by CommentPopup to send text; when the socket is not open a reconnect starts in the
	 * background, so the sendMsg below goes to whatever client is set at this moment.
	 */
	CommentPopup.ICommentSendBack sendCommentInterface = new CommentPopup.ICommentSendBack() {
		@Override
		public void sendComment(String comment) {
			if (client == null || !client.isOpen()) {
				if (client != null) {
					client.close();
				}
				new ChatSocketConnectTask().execute();
			}
			if (client != null) {
				client.sendMsg(SocketTypeEnum.BROADCAST, comment);
			}
		}
	};

	/**
	 * Streamer status callback, run on the streamer's thread, so results are forwarded to
	 * mStreamHandler. what == 1 marks recording as on and posts message 0 with either the resume
	 * or the start text, chosen by isRecorded; what == 2 is ignored.
	 */
	IMediaRecorder.OnInfoListener mInfoListener = new IMediaRecorder.OnInfoListener() {
		@Override
		public boolean onInfo(IMediaRecorder mp, int what, int extra) {
			Log.i(TAG, "onInfo：what=" + what + "     extra=" + extra
					+ "   mStreamer.isStarted()=" + mStreamer.isStarted());
			switch (what) {
			case 2:

				break;
			case 1:
				if (isRecorded) {
					isRecorded = false;
					isRecording = true;
					Log.i(TAG, "继续录制成功");
					mStreamHandler
							.sendMessage(mStreamHandler.obtainMessage(
									0,
									getString(R.string.live_record_goon)));
				} else {
					Log.i(TAG, "录制开始成功");
					isRecording = true;

					mStreamHandler
							.sendMessage(mStreamHandler.obtainMessage(
									0,
									getString(R.string.live_record_start)));
				}
				gifPreType = 0;
				break;
			}
			return true;
		}
	};

	/**
	 * Error callback for what == 3: both recording flags are cleared and message 1 is posted. The
	 * text differs by what_err and jni_error_code, but mStreamHandler's branch for 1 only logs it
	 * and shows the weak-network gif.
	 */
	IMediaRecorder.OnErrorListener mErrorListener = new IMediaRecorder.OnErrorListener() {
		@Override
		public boolean onError(IMediaRecorder mp, int what,
				int what_err, int jni_error_code) {
			Log.i(TAG, "onError：what=" + what + "     what_err=" + what_err
					+ "     jni_error_code=" + jni_error_code);
			switch (what) {
			case 3:
				isRecording = false;
				isRecorded = false;
				if (what_err == 4) {
					Log.i(TAG, "启动直播分享失败：" + what_err + "JNI-error"
							+ jni_error_code);
					if (jni_error_code == 1) {
						mStreamHandler
								.sendMessage(mStreamHandler
										.obtainMessage(
												1,
												getString(
														R.string.live_record_network)));
					} else {
						mStreamHandler
								.sendMessage(mStreamHandler
										.obtainMessage(
												1,
												getString(
														R.string.live_record_error)));
					}
				} else if (what_err == 5) {
					Log.i(TAG, "直播分享已停止:网络不通" + what_err + "JNI-error"
							+ jni_error_code);
					mStreamHandler
							.sendMessage(mStreamHandler
									.obtainMessage(
											1,
											getString(R.string.live_record_network)));
				}
				break;
			}
			return true;
		}
	};

	/**
	 * Restart hook handed to SocketClient. It reconnects only when sleepIndex is 0, so while a
	 * backoff timer is pending (index 1 or 2) that timer does the next attempt; an exhausted index
	 * of 3 is wrapped to 0 and an attempt starts at once.
	 */
	SocketClient.ISocketClientRestart clientRestart = new SocketClient.ISocketClientRestart() {
		@Override
		public void reStart() {
			Log.i(TAG, "RECORD clientRestart client=" + client);
			if (client != null) {
				Log.i(TAG, "RECORD clientRestart client.isOpen()="
						+ client.isOpen());
			}
			if (client == null || !client.isOpen()) {
				if (client != null) {
					client.close();
				}
				if (sleepIndex >= 3) {
					sleepIndex = 0;
				}
				if (sleepIndex == 0) {
					new ChatSocketConnectTask().execute();
				}
			}
		}
	};

	/**
	 * Main-thread side of the recorder callbacks. Message 0 means the push is running: any pending
	 * restart is cancelled, the overlay closed, the text shown and START announced. Message 1
	 * shows the weak-network gif, which schedules a restart.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mStreamHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			String obj = (String) msg.obj;
			Log.e("yll", "mStreamHandler   obj=" + obj);
			if (msg.what == 0) {
				handler.removeCallbacks(restartRecordRunnable);
				isDelayedStartRecord = false;
				gifClose();

				// If the socket is not open, it is reconnected in the background; that task
				// announces START once it is open while the stream is up.
				if (client == null || !client.isOpen()) {
					new ChatSocketConnectTask().execute();
				}
				if (!isStop) {
					showMessage(obj);
				}
				gifPreType = 0;
				// Sends on the current client; a client not yet reconnected gets START from
				// ChatSocketConnectTask.onPostExecute instead.
				if (client != null) {
					client.sendLive(LiveTypeEnum.START);
				}
			} else if (msg.what == 1) {
				if (gifPreType != 2 && !isStop) {
					gifOpera(2);
				}
			}
		}
	};

	/**
	 * Restarts the push after a weak-network wait: stopRecord now, startRecord
	 * STOP_TO_START_DELAYED later unless the live has been stopped meanwhile.
	 */
	Runnable restartRecordRunnable = new Runnable() {
		public void run() {
			if (StringUtil.isNotBlank(pushStreamUrl) && mStreamer != null) {
				Log.i("yll", "runnable mStreamer.stopRecord");
				mStreamer.stopRecord();
				// This restart is used up, so the next weak-network event schedules another.
				gifPreType = 0;
				if (!isStop) {
					handler.postDelayed(new Runnable() {
						public void run() {
							Log.i("yll", "runnable mStreamer.startRecord");
							mStreamer.startRecord(pushStreamUrl);
						}
					}, STOP_TO_START_DELAYED);
				}
			}
		}
	};

	/**
	 * Only the praise gif registers with id 1, so only it closes the overlay when its loops end.
	 */
	GifListener gifListener = new GifListener() {

		@Override
		public void gifEnd(int num) {
			if (num == 1) {
				gifClose();
			}
		}

		@Override
		public void frameCount(int frame) {

		}

	};

	/**
	 * Messages from PlayNetworkConnectChangedReceiver. On disconnect the pending restart and
	 * reconnect timers are cancelled and the weak-network gif is shown, which posts a fresh
	 * restart. On reconnect the push is stopped and restarted after STOP_TO_START_DELAYED.
	 */
	@SuppressLint("HandlerLeak")
	Handler wifiStateHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// 2014：网络断开 2000：网络已连接
			if (msg.what == PlayNetworkConnectChangedReceiver.NETWORK_DISCONNECTED) {
				Log.i("yll", "wifiStateHandler mStreamer.stopRecord");
				if (isOpenRecording) {
					handler.removeCallbacks(restartRecordRunnable);
					handler.removeCallbacks(timeRunnable);
					isDelayedStartRecord = false;

					if (gifPreType != 2 && !isStop) {
						gifOpera(2);
					}
				}
			} else if (msg.what == PlayNetworkConnectChangedReceiver.NETWORK_CONNECTED) {
				if (StringUtil.isNotBlank(pushStreamUrl) && mStreamer != null) {
					if (isOpenRecording) {
						Log.i("yll", "wifiStateHandler mStreamer.startRecord");
						handler.removeCallbacks(restartRecordRunnable);
						isDelayedStartRecord = false;

						// This reconnect always waits sleepTime[0] and does not advance
						// sleepIndex.
						if (((client == null || !client.isOpen()) && !isStop)) {
							handler.postDelayed(timeRunnable, sleepTime[0]);
						}

						mStreamer.stopRecord();
						if (!isStop) {
							handler.postDelayed(new Runnable() {
								public void run() {
									mStreamer.startRecord(pushStreamUrl);
								}
							}, STOP_TO_START_DELAYED);
						}
					}
				}
			}
		}
	};

	/**
	 * The "com.stv.stop.activity" broadcast opens the same exit confirmation as the back button.
	 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					"com.stv.stop.activity")) {
				showDialogFinishAndCancelTip();
			}
		}
	};
	private PlayNetworkConnectChangedReceiver networkReceiver;
	
	/**
	 * Creation order matters: rotation and bitrate are given to Streamer before any recording, and
	 * the views exist before listeners and data are bound to them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Portrait output is rotated 90 degrees; landscape uses 0. onConfigurationChanged repeats
		// this check.
		if (Configuration.ORIENTATION_PORTRAIT == getResources()
				.getConfiguration().orientation) {
			Streamer.videoRotateAngle(90);
		} else {
			Streamer.videoRotateAngle(0);
		}
		setContentView(R.layout.live_record_activity);
		application = (VideoApplication) getApplication();
		mActivity = this;
		// A non-blank token whose loginState is not 1 sends the user to LoginActivity and skips
		// the whole setup, leaving mPreview, networkReceiver and mController null; a blank token
		// proceeds.
		if (!StringUtil.isBlank(application.token)
				&& application.loginState != 1) {
			startActivity(new Intent(mContext, LoginActivity.class));
			finish();
		} else {
			// Cleared again in onDestroy.
			VideoApplication.isRecord = true;
			// 码率配置以 kbps 为单位，Streamer 需要 b/s
			String type = NetworkUtil.getCurrentNetworkStrType(mActivity);
		 // Wi-Fi and 4G both use bitrate_4 and any other type uses bitrate_3; Integer.parseInt
		 // throws NumberFormatException on a non-numeric config value.
		 if (type.equals("Wi-Fi")) {
				int bitrate_4 = Integer.parseInt(application.liveRecordParams.getBitrate_4());
				Streamer.videoBitRate(bitrate_4 * BITRATE);
		 } else if(type.equals("4G")){
			 int bitrate_4 = Integer.parseInt(application.liveRecordParams.getBitrate_4());
				Streamer.videoBitRate(bitrate_4 * BITRATE); 
		 }else {
			 int bitrate_3 = Integer.parseInt(application.liveRecordParams.getBitrate_3());
			 Streamer.videoBitRate(bitrate_3 * BITRATE);
		 }
			initView();
			registConfigBroadcast();
			bd = new HuzAlertDialog.Builder(mContext);
			bdTwoButton = new HuzAlertDialog.Builder(mContext);
			imageLoader = ImageLoader.getInstance();
			// Round avatar options with a default head image; RGB_565 halves memory per pixel
			// compared to ARGB_8888.
			headOptions = new DisplayImageOptions.Builder()
					.showStubImage(R.drawable.def_head_small)
					.showImageForEmptyUri(R.drawable.def_head_small)
					.cacheInMemory().cacheOnDisc()
					.bitmapConfig(Bitmap.Config.RGB_565)
					.displayer(new RoundedBitmapDisplayer(300)).build();
			if (application.isLocation){
				netLocation = NetLocation.getInstance(mActivity);
			} else {
				netLocation = null;
			}
			// initData dereferences video, so the extra "live_object_key" must be present.
			video = (Video) getIntent().getSerializableExtra(
					"live_object_key");
			COLUMNWIDTH = (int) (getResources().getDimension(
					R.dimen.dp_head_40));
			HORIZONTALSPACING = (int) (getResources().getDimension(
					R.dimen.seg_list_line_dp));
			// The chat socket opens before recording so comments and viewer lists show while the
			// user is still on the start screen.
			new ChatSocketConnectTask().execute();
			 IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
			networkReceiver = new PlayNetworkConnectChangedReceiver(wifiStateHandler);
			registerReceiver(networkReceiver, filter);
			initListener();
			initData();
			live_record_share_rl.setVisibility(View.VISIBLE);
		}
		
	}

	/**
	 * Binds video data to the views. A live type of 1 already carries its push URL; otherwise
	 * pushStreamUrl stays empty until LiveOrderStartTask fills it. The share content gets type 3
	 * or 4 accordingly.
	 */
	private void initData() {
		live_record_view_rl.bringToFront();
		if (video.getLiveType() == 1) {
			pushStreamUrl = video.getPushStreamUrl();
			mController = ShareUtil.getInstance(mActivity).setShareContent(
					video, 3);
		} else {
			mController = ShareUtil.getInstance(mActivity).setShareContent(
					video, 4);
		}
		// The broadcaster's avatar loads only for a logged-in user.
		if (!StringUtil.isBlank(application.token)
				&& application.loginState == 1) {
			imageLoader.displayImage(getImageUrl(application.figureUrl),
					live_record_head_poster, headOptions);
		}
		live_record_nick.setText(video.getCreator());
		if (StringUtil.isBlank(video.getLocation())) {
			live_record_address.setVisibility(View.GONE);
		} else {
			live_record_address.setText(video.getLocation());
			live_record_address.setVisibility(View.VISIBLE);
		}
		live_record_title.setText(video.getTitle());
		live_record_viewer_count.setText("0");
		live_record_viewer_total.setText("0");
		dialogCancelString = getString(R.string.dialog_cancel);
		dialogOkString = getString(R.string.live_record_stop_ok_tip);
		dialogQuitMsgString = getString(R.string.live_record_stop_tip);
	}

	/**
	 * One-button dialog used for fatal conditions. Timers and the overlay are cleared first. OK
	 * stops the push, sends STOP and closes the socket before showing the finish panel when
	 * recording; otherwise it closes the socket and finishes the activity.
	 */
	private void showDialogFinishOKTip(String str) {
		handler.removeCallbacks(timeRunnable);
		handler.removeCallbacks(restartRecordRunnable);
		gifClose();
		if (bd == null) {
			bd = new HuzAlertDialog.Builder(mContext);
		}
		bd.setMessage(str);
		bd.setPositiveButton(R.string.dialog_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (isRecording) {
							isRecording = false;
							Log.i("yll", "showDialogFinishOKTip mStreamer.stopRecord");
							mStreamer.stopRecord();
							if (client != null) {
								client.sendLive(LiveTypeEnum.STOP);
								client.close();
								client = null;
							}
							stopRecordToFinish();
						} else {
							if (client != null) {
								client.close();
								client = null;
							}
							mActivity.finish();
						}
					}
				});
		// Showing a dialog for an activity that is finishing would fail on its window, so the
		// dialog is skipped then.
		if (!mActivity.isFinishing()) {
			bd.show();
		}
	}

	/**
	 * Exit confirmation. It cancels timers and the overlay while open; OK ends as in
	 * showDialogFinishOKTip, and Cancel restores the previous state.
	 */
	private void showDialogFinishAndCancelTip() {
		handler.removeCallbacks(timeRunnable);
		handler.removeCallbacks(restartRecordRunnable);
		gifClose();
		if (bdTwoButton == null) {
			bdTwoButton = new HuzAlertDialog.Builder(mContext);
		}
		bdTwoButton.setMessage(dialogQuitMsgString);
		bdTwoButton.setPositiveButton(dialogOkString,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (isRecording) {
							isRecording = false;
							Log.i("yll", "showDialogFinishAndCancelTip mStreamer.stopRecord");
							mStreamer.stopRecord();
							if (client != null) {
								client.sendLive(LiveTypeEnum.STOP);
								client.close();
								client = null;
							}
							stopRecordToFinish();
						} else {
							if (client != null) {
								client.close();
								client = null;
							}
							mActivity.finish();
						}
					}
				});
		bdTwoButton.setNegativeButton(dialogCancelString,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Brings back the weak-network or loading gif closed on opening;
						// gifOpera(2) also reschedules the restart.
						if (gifPreType == 2 || gifPreType == 3) {
							if(!isStop){
								gifOpera(gifPreType);
							}
						}
						// Resumes the reconnection backoff with the same rules as a failed
						// ChatSocketConnectTask, or gives up after three attempts.
						if (client != null && client.isOpen()) {
							sleepIndex = 0;
						} else {
							if (client != null) {
								client.close();
							}
							Log.i(TAG, "sleepIndex=" + sleepIndex);
							if (sleepIndex < 3) {
								if(!isStop){
									handler.postDelayed(timeRunnable, sleepTime[sleepIndex]);
									sleepIndex++;
								}
							} else {
								tipNetWorkStopRecord();
							}
						}
						// isDelayedStartRecord remembers that a weak-network restart was pending
						// when the dialog opened, so it is rescheduled with the full DELAYED
						// again, unless the restored weak-network gif has just done so.
						if (isDelayedStartRecord && gifPreType != 2) {
							handler.postDelayed(restartRecordRunnable, DELAYED);
						}
					}
				});
		if (!mActivity.isFinishing()) {
			bdTwoButton.show();
		}
	}

	/**
	 * Looks up all views and hides the controls until the camera is set up.
	 */
	private void initView() {
		live_record_head_poster = (ImageButton) findViewById(R.id.live_record_head_poster);
		live_record_nick = (TextView) findViewById(R.id.live_record_nick);
		live_record_address = (TextView) findViewById(R.id.live_record_address);
		live_record_title = (TextView) findViewById(R.id.live_record_title);
		live_record_viewer_count = (RiseNumberTextView) findViewById(R.id.live_record_viewer_count);
		live_record_viewer_total = (RiseNumberTextView) findViewById(R.id.live_record_viewer_total);
		live_record_user_gv = (GridView) findViewById(R.id.live_record_user_gv);
		live_record_bottom_starttip = (ImageView) findViewById(R.id.live_record_bottom_starttip);
		live_record_bottom_flash = (ImageButton) findViewById(R.id.live_record_bottom_flash);
		live_record_bottom_orientation = (ImageButton) findViewById(R.id.live_record_bottom_orientation);
		live_record_bottom_record = (ImageButton) findViewById(R.id.live_record_bottom_record);
		live_record_bottom_back = (ImageButton) findViewById(R.id.live_record_bottom_back);
		live_record_comment_btn = (ImageButton) findViewById(R.id.live_record_comment_btn);
		live_record_comment_list = (ListView) findViewById(R.id.live_record_comment_list);
		live_record_gif_rl = (RelativeLayout) findViewById(R.id.live_record_gif_rl);
		live_record_view_rl = (RelativeLayout) findViewById(R.id.live_record_view_rl);
		preview = (FrameLayout) findViewById(R.id.live_record_camera_preview);
		live_record_bottom_rl = (RelativeLayout) findViewById(R.id.live_record_bottom_rl);
		live_record_finish_rl = (RelativeLayout) findViewById(R.id.live_record_finish_rl);
		live_record_share_rl = (RelativeLayout) findViewById(R.id.live_record_share_rl);
		share_weibo_imgbtn = (ImageButton) findViewById(R.id.share_item_weibo);
		share_qq_imgbtn = (ImageButton) findViewById(R.id.share_item_qq);
		share_weixin_imgbtn = (ImageButton) findViewById(R.id.share_item_weixin);
		share_pengyouquan_imgbtn = (ImageButton) findViewById(R.id.share_item_pengyouquan);
		share_qzone_imgbtn = (ImageButton) findViewById(R.id.share_item_qzone);
		share_item_weibo_select = (ImageView) findViewById(R.id.share_item_weibo_select);
		share_item_qq_select = (ImageView) findViewById(R.id.share_item_qq_select);
		share_item_weixin_select = (ImageView) findViewById(R.id.share_item_weixin_select);
		share_item_pengyouquan_select = (ImageView) findViewById(R.id.share_item_pengyouquan_select);
		share_item_qzone_select = (ImageView) findViewById(R.id.share_item_qzone_select);
		live_record_bottom_starttip.setVisibility(View.GONE);
		live_record_bottom_rl.setVisibility(View.GONE);
		live_record_gif_rl.setVisibility(View.GONE);
		live_record_user_gv.setVisibility(View.GONE);
		live_record_comment_btn.setVisibility(View.GONE);
		live_record_comment_list.setVisibility(View.GONE);

		// Posted to the handler so it runs after onCreate has returned; the streamer listeners are
		// set before CameraPreview is created with mStreamer.
		handler.post(new Runnable() {
			@Override
			public void run() {
				mStreamer.setOnErrorListener(mErrorListener);
				mStreamer.setOnInfoListener(mInfoListener);

				mPreview = new CameraPreview(mContext, mStreamer);
				preview.addView(mPreview);
				// A null camera instance means no camera could be opened: the preview is dimmed
				// and the one-button dialog ends the screen.
				if (CameraPreview.getCameraInstance(-1) == null) {
					Log.e(TAG, "Failed to open camera: Need uses-permission");
					mPreview.setBackgroundColor(getResources().getColor(
							R.color.color_16181a_90));
					showDialogFinishOKTip(getString(R.string.live_record_camera));
				}
				live_record_bottom_rl.setVisibility(View.VISIBLE);
				live_record_bottom_starttip.setVisibility(View.VISIBLE);
			}
		});

		live_record_finish_head_img = (ImageView) findViewById(R.id.live_record_finish_head_img);
		live_record_finish_nick = (TextView) findViewById(R.id.live_record_finish_nick);
		live_record_finish_viewers = (TextView) findViewById(R.id.live_record_finish_viewers);
		live_record_finish_label = (TextView) findViewById(R.id.live_record_finish_label);
		live_record_finish_points = (TextView) findViewById(R.id.live_record_finish_points);
		live_record_finish_home = (ImageButton) findViewById(R.id.live_record_finish_home);
	}

	private void initListener() {
		live_record_head_poster.setOnClickListener(this);
		live_record_bottom_flash.setOnClickListener(this);
		live_record_bottom_orientation.setOnClickListener(this);
		live_record_bottom_record.setOnClickListener(this);
		live_record_bottom_back.setOnClickListener(this);
		live_record_comment_btn.setOnClickListener(this);
		live_record_finish_home.setOnClickListener(this);
		live_record_user_gv.setOnItemClickListener(commontatorOnClick);
		live_record_comment_list.setOnItemClickListener(commontOnClick);
		share_weibo_imgbtn.setOnClickListener(this);
		share_qq_imgbtn.setOnClickListener(this);
		share_weixin_imgbtn.setOnClickListener(this);
		share_pengyouquan_imgbtn.setOnClickListener(this);
		share_qzone_imgbtn.setOnClickListener(this);
	}

	/**
	 * Share buttons, the own-profile popup, camera controls, record toggle, exit, the comment
	 * popup and the finish-panel home button.
	 */
	@Override
	public void onClick(View v) {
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
		case R.id.live_record_head_poster:
			if (userHomePagePopup != null) {
				userHomePagePopup.dismiss();
			}
			application.userHomeOwlId = application.owlId;
			userHomePagePopup = UserHomePagePopup.getInstance(this, application);
			userHomePagePopup.showAtLocation(v, Gravity.CENTER, 0, 0);
			userHomePagePopup.getUserDetail(application.owlId,
					true, null);
			break;
		case R.id.live_record_bottom_flash:
			// The icon shows the action of the next press, so turning flash on shows the close
			// icon.
			if (isFlash) {
				isFlash = false;
				live_record_bottom_flash.setImageResource(R.drawable.btn_record_flash_open);
			} else {
				isFlash = true;
				live_record_bottom_flash.setImageResource(R.drawable.btn_record_flash_close);
			}
			mPreview.cameraFlashSwitch();
			break;
		case R.id.live_record_bottom_orientation:
			mPreview.changeOrientation();
			break;
		case R.id.live_record_bottom_record:
			clickRecord();
			break;
		case R.id.live_record_bottom_back:
			showDialogFinishAndCancelTip();
			break;
		case R.id.live_record_comment_btn:
			// A new popup is created on each press and given the send callback.
			commentPopup = CommentPopup.getNewInstance(mActivity);
			commentPopup.showAtLocation(v, Gravity.BOTTOM, 0, 0);
			commentPopup.openKeyboard();
			commentPopup.setSendCommentInterface(sendCommentInterface);
			break;
		case R.id.live_record_finish_home:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Starts the push and switches the UI to recording mode; isRecording is set later by
	 * mInfoListener, only when the recorder reports it started.
	 */
	private void startRecordOpera() {
		Log.i(TAG, "pushStreamUrl=" + pushStreamUrl);
		Log.i("yll", "startRecordOpera mStreamer.startRecord");
		mStreamer.startRecord(pushStreamUrl);
		live_record_comment_btn.setVisibility(View.VISIBLE);
		live_record_bottom_starttip.setVisibility(View.GONE);
		isOpenRecording = true;
	}

	/**
	 * Start or stop toggle. Once a push was opened, or while recording, it opens the exit dialog.
	 * Otherwise, with a network, type 1 pushes to its known URL, and other types ask the server
	 * for one first; both show the loading gif.
	 */
	private void clickRecord() {
		Log.i(TAG, "clickRecord isRecording=" + isRecording);
		Log.i(TAG, "video=" + video);
		if (live_record_share_rl.getVisibility() == View.VISIBLE) {
			live_record_share_rl.setVisibility(View.GONE);
		}
		if (isOpenRecording) {
			showDialogFinishAndCancelTip();
		} else {
			if (isRecording) {
				showDialogFinishAndCancelTip();
			} else {
				boolean isNetworkAvailable = NetworkUtil
						.isNetworkAvailable(this);
				if (isNetworkAvailable) {
					if (video.getLiveType() != null && video.getLiveType() == 1) {
						if (StringUtil.isBlank(pushStreamUrl)) {
							if (!isStop) {
								showMessage(R.string.server_data_init_tip);
							}
						} else {
							if (gifPreType != 3 && !isStop) {
								gifOpera(3);
							}
							live_record_bottom_record
									.setImageResource(R.drawable.btn_record_stop);
							startRecordOpera();
						}
					} else {
						if (gifPreType != 3 && !isStop) {
							gifOpera(3);
						}
						live_record_bottom_record
								.setImageResource(R.drawable.btn_record_stop);
						new LiveOrderStartTask().execute();
					}
				} else {
					// Without a network a one-button notice is shown and nothing starts.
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

	/**
	 * Shows the summary after the caller has already stopped the push and the socket. isStop is
	 * set first so no timer, toast or gif starts during teardown, then the home screen is told to
	 * refresh and StopRecordTask fetches the final figures.
	 */
	private void stopRecordToFinish() {
		isStop = true;
		isDelayedStartRecord = false;
		handler.removeCallbacks(timeRunnable);
		handler.removeCallbacks(restartRecordRunnable);
		if (userHomePagePopup != null && userHomePagePopup.isShowing()) {
			userHomePagePopup.dismiss();
		}
		if (commentPopup != null && commentPopup.isShowing()) {
			commentPopup.dismiss();
		}
		if (live_record_share_rl.getVisibility() == View.VISIBLE) {
			live_record_share_rl.setVisibility(View.GONE);
		}
		// Which broadcast is sent depends on VideoApplication.isHome.
		if (VideoApplication.isHome) {
			sendBroadcast(new Intent("com.stv.refresh.home"));
		} else {
			sendBroadcast(new Intent("com.stv.desktop.show.home"));
		}

		live_record_finish_rl.setVisibility(View.VISIBLE);
		live_record_finish_rl.bringToFront();
		if (!StringUtil.isBlank(application.figureUrl)) {
			imageLoader.displayImage(getImageUrl(application.figureUrl),
					live_record_finish_head_img, headOptions);
		}
		live_record_finish_nick.setText(application.nickName);
		live_record_finish_viewers.setText(viewerTotal.toString());
		if (StringUtil.isNotBlank(VideoApplication.viewerStr)) {
			live_record_finish_label.setText(VideoApplication.viewerStr.replace("#", ""));
		}
		live_record_finish_points
				.setText(R.string.live_finish_record_loading);
		new StopRecordTask().execute();
	}
	
	/**
	 * Same summary path for an END sent by the server, but this method stops the push itself when
	 * recording and closes the socket, since no dialog did so.
	 */
	private void endRecordToFinish() {
		isStop = true;
		isDelayedStartRecord = false;
		handler.removeCallbacks(timeRunnable);
		handler.removeCallbacks(restartRecordRunnable);
		if(isRecording){
			mStreamer.stopRecord();
		}
		if(client != null){
			client.close();
			client = null;
		}
		if (userHomePagePopup != null && userHomePagePopup.isShowing()) {
			userHomePagePopup.dismiss();
		}
		if (commentPopup != null && commentPopup.isShowing()) {
			commentPopup.dismiss();
		}
		if (live_record_share_rl.getVisibility() == View.VISIBLE) {
			live_record_share_rl.setVisibility(View.GONE);
		}
		if (VideoApplication.isHome) {
			sendBroadcast(new Intent("com.stv.refresh.home"));
		} else {
			sendBroadcast(new Intent("com.stv.desktop.show.home"));
		}
		live_record_finish_rl.setVisibility(View.VISIBLE);
		live_record_finish_rl.bringToFront();
		if (!StringUtil.isBlank(application.figureUrl)) {
			imageLoader.displayImage(getImageUrl(application.figureUrl),
					live_record_finish_head_img, headOptions);
		}
		live_record_finish_nick.setText(application.nickName);
		live_record_finish_viewers.setText(viewerTotal.toString());
		if (StringUtil.isNotBlank(VideoApplication.viewerStr)) {
			live_record_finish_label.setText(VideoApplication.viewerStr.replace("#", ""));
		}
		live_record_finish_points
				.setText(R.string.live_finish_record_loading);
		new StopRecordTask().execute();
	}

	/**
	 * Keeps the output rotation matched to the new orientation.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (Configuration.ORIENTATION_PORTRAIT == getResources()
				.getConfiguration().orientation) {
			Streamer.videoRotateAngle(90);
		} else {
			Streamer.videoRotateAngle(0);
		}
	}

	/**
	 * Shown when socket reconnection is exhausted, giving a network message with a single OK.
	 */
	private void tipNetWorkStopRecord() {
		showDialogFinishOKTip(getString(R.string.live_record_network));
	}

	/**
	 * Runs on an AsyncTask thread and is synchronized so two connect tasks cannot build clients at
	 * the same time. The URI appends token and videoId as query parameters, and connectBlocking
	 * waits for the handshake; onPostExecute checks isOpen afterwards.
	 */
	private synchronized void initClient() throws URISyntaxException,
			InterruptedException {
		Log.i(TAG, "URL=" + application.socketUrl + "?token="
				+ application.token + "&videoId=" + video.getVideoId());
		client = new SocketClient(new URI(application.socketUrl + "?token="
				+ application.token + "&videoId=" + video.getVideoId()),
				new Draft_17(), mChatHandler, clientRestart);
		client.connectBlocking();
	}

	/**
	 * Raises the total to at least the number of listed viewers before animating both counters.
	 * Example: total 3 with 5 listed viewers shows 5 and 5; total 0 with no viewers sets both
	 * texts to "0".
	 */
	private void refreshFirstCount() {
		int listSize = listCommentator.size();
		if (viewerTotal < listSize) {
			viewerTotal = listSize;
		}
		if (viewerTotal > 0) {
			live_record_viewer_total.withNumber(viewerTotal);
			live_record_viewer_total.setDuration(DURATION);
			live_record_viewer_total.start();
		} else {
			live_record_viewer_total.setText("0");
		}
		if (listSize > 0) {
			live_record_viewer_count.withNumber(listSize);
			live_record_viewer_count.setDuration(DURATION);
			live_record_viewer_count.start();
		} else {
			live_record_viewer_count.setText("0");
		}
	}

	/**
	 * The adapter is made once and reused. The grid is a single row: its width is size *
	 * (COLUMNWIDTH + HORIZONTALSPACING), e.g. 4 viewers with 80 px columns and 2 px spacing give
	 * 328 px, and its column count is the list size.
	 */
	private void refreshCommentator(boolean isFirst) {
		if (commentatorAdapter == null) {
			commentatorAdapter = new CommentatorAdapter(mContext,
					listCommentator);
			live_record_user_gv.setAdapter(commentatorAdapter);
			live_record_user_gv.setVisibility(View.VISIBLE);
		}
		live_record_user_gv.setColumnWidth(COLUMNWIDTH);
		live_record_user_gv.setHorizontalSpacing(HORIZONTALSPACING);
		live_record_user_gv.setStretchMode(GridView.NO_STRETCH);
		ViewGroup.LayoutParams params = live_record_user_gv.getLayoutParams();
		params.width = listCommentator.size()
				* (COLUMNWIDTH + HORIZONTALSPACING);
		live_record_user_gv.setLayoutParams(params);
		live_record_user_gv.setNumColumns(listCommentator.size());
		if (isFirst) {
			live_record_user_gv.setLayoutAnimation(getAnimationController());
		}
		commentatorAdapter.notifyDataSetChanged();
		live_record_viewer_count.setText(listCommentator.size() + "");
	}

	/**
	 * 观众列表滑入动画
	 */
	protected LayoutAnimationController getAnimationController() {
		int duration = 300;
		AnimationSet set = new AnimationSet(true);

		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(duration);
		set.addAnimation(animation);

		animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 100f,
				Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 0f);
		animation.setDuration(duration);
		set.addAnimation(animation);

		LayoutAnimationController controller = new LayoutAnimationController(
				set, 0.5f);
		controller.setOrder(LayoutAnimationController.ORDER_NORMAL);
		return controller;
	}

	/**
	 * Scrolls to the end so the newest comment is visible.
	 */
	private void refreshComment() {
		if (commentAdapter == null) {
			commentAdapter = new CommentAdapter(mContext, listComment);
			live_record_comment_list.setAdapter(commentAdapter);
			live_record_comment_list.setVisibility(View.VISIBLE);
		}
		commentAdapter.notifyDataSetChanged();
		live_record_comment_list.setSelection(commentAdapter.getCount());
	}

	/**
	 * Runs after onStop when the user returns. The camera is reset, and if the push was running at
	 * pause time on an rtmp URL, a dialog offers to resume; mInfoListener then sees isRecorded and
	 * shows the resume text.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		Log.i(TAG, "onRestart  isRecorded=" + isRecorded + "    isRecording="
				+ isRecording);
		if (mPreview != null) {
			mPreview.resetCamera(-1);
		}
		if (isRecorded && pushStreamUrl.startsWith("rtmp")) {
			if (bd == null) {
				bd = new HuzAlertDialog.Builder(mContext);
			}
			bd.setMessage(R.string.live_record_goon_tip);
			bd.setPositiveButton(R.string.dialog_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Log.i("yll", "onRestart mStreamer.startRecord");
							mStreamer.startRecord(pushStreamUrl);
						}
					});
			if (!mActivity.isFinishing()) {
				bd.show();
			}
		}
	}

	/**
	 * The camera is reset here as well, so returning from the background resets it in both
	 * onRestart and onResume.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG, "onResume");
		if (mPreview != null) {
			mPreview.resetCamera(-1);
		}
	}

	/**
	 * Stops the push when leaving the foreground and remembers whether it was running. isRecording
	 * is not cleared here, so PAUSE is sent only if the recorder had reported a start.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		Log.i(TAG, "onPause");
		isRecorded = mStreamer.isStarted();
		if (mStreamer.isStarted()) {
			Log.i("yll", "onPause mStreamer.stopRecord");
			mStreamer.stopRecord();
		}
		if(client != null && isRecording){
			client.sendLive(LiveTypeEnum.PAUSE);
		}
	}

	/**
	 * Cancels timers, closes the socket and releases the camera, location and receivers.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy");
		handler.removeCallbacks(timeRunnable);
		handler.removeCallbacks(restartRecordRunnable);
		if (client != null) {
			client.close();
			client = null;
		}
		destroyGif();
		// The login redirect in onCreate makes no preview and registers no receiver.
		if (mPreview != null) {
			mPreview.releaseCamera();
		}
		if (netLocation != null) {
			netLocation.destroy();
		}
		VideoApplication.isRecord = false;
		// Both receivers are registered only when the full setup in onCreate ran, which is when
		// networkReceiver is non-null.
		if (networkReceiver != null) {
			unregisterReceiver(networkReceiver);
			unregisterReceiver(refreshReceiver);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the summary screen is showing, back is not intercepted. Otherwise the exit
		// confirmation opens and the key goes no further, so the dialog decides.
		if (keyCode == KeyEvent.KEYCODE_BACK){
			if(live_record_finish_rl.getVisibility() == View.GONE){
				showDialogFinishAndCancelTip();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * gifPreType records the type shown, and callers compare with it before calling. Type 1 plays
	 * twice and hides itself through gifListener. Type 2 loops and schedules the stream restart.
	 * Type 3 loops and cancels any pending restart.
	 */
	private void gifOpera(int type) {
		gifPreType = type;
		// newGifView destroys the previous gif before creating a fresh view.
		newGifView();
		live_record_gif_rl.removeAllViews();
		live_record_gif_rl.setVisibility(View.VISIBLE);
		live_record_gif_rl.bringToFront();
		if (type == 1) {
			gifView.setGifImage(R.drawable.gif_praise);
			gifView.setLoopNumber(2);
			gifView.setListener(gifListener, 1);
		} else if (type == 2) {
			gifView.setGifImage(R.drawable.gif_network);
			gifView.setLoopAnimation();
			// Schedules the restart only after the user has opened the push and before any stop;
			// isDelayedStartRecord lets the exit dialog's cancel know to reschedule.
			if(isOpenRecording && !isStop){
				handler.postDelayed(restartRecordRunnable, DELAYED);
				isDelayedStartRecord = true;
			}
		} else if (type == 3) {
			gifView.setGifImage(R.drawable.gif_video_load);
			gifView.setLoopAnimation();
			// The loading gif replaces any pending restart, since a start is already in progress.
			handler.removeCallbacks(restartRecordRunnable);
			isDelayedStartRecord = false;
		}
		live_record_gif_rl.addView(gifView);

	}

	/**
	 * Destroys any old gif and creates a wrap-content, fit-center GifView; the caller adds it to
	 * live_record_gif_rl.
	 */
	private void newGifView() {

		destroyGif();

		gifView = new GifView(mContext);
		ViewGroup.LayoutParams l = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		gifView.setLayoutParams(l);
		gifView.setScaleType(ImageView.ScaleType.FIT_CENTER);
	}

	/**
	 * Destroys the gif and hides its container; gifPreType is left unchanged.
	 */
	private void gifClose() {
		destroyGif();
		live_record_gif_rl.setVisibility(View.GONE);
	}

	private void destroyGif() {
		if (gifView != null) {
			gifView.destroy();
		}
		gifView = null;
	}

	/**
	 * Counts from FollowCountInterface go to the profile popup when one exists.
	 */
	@Override
	public void followCountUpdate(Integer total) {
		if (userHomePagePopup != null) {
			userHomePagePopup.followCountUpdate(total);
		}
	}

	@Override
	public void fansCountUpdate(Integer total) {
		if (userHomePagePopup != null) {
			userHomePagePopup.fansCountUpdate(total);
		}
	}

	/**
	 * Listens for the "com.stv.stop.activity" action; unregistered in onDestroy.
	 */
	private void registConfigBroadcast() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.stv.stop.activity");
		registerReceiver(refreshReceiver, filter);
	}

	/**
	 * Passes share-login results to the SSO handler that matches the request code, if any;
	 * mController comes from initData.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		ssoHandler = mController.getConfig().getSsoHandler(requestCode);
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	/**
	 * Connects the chat socket in the background. An exception shows its error string. A connect
	 * that did not open closes the client and applies the sleepTime backoff with the weak-network
	 * gif, until tipNetWorkStopRecord after three tries. An open socket resets sleepIndex and
	 * announces START while the push is running.
	 */
	private class ChatSocketConnectTask extends AsyncTask<Void, Void, Boolean> {
		private String errorString;

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				initClient();
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				errorString = application.errorCodeInstance.getErrorString(e);
				return false;
			}
			return true;
		}

		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				if (client != null && client.isOpen()) {
					sleepIndex = 0;
					if (isRecording && mStreamer.isStarted()) {
						client.sendLive(LiveTypeEnum.START);
					}
				} else {
					if (client != null) {
						client.close();
					}
					Log.i(TAG, "sleepIndex=" + sleepIndex);
					if (sleepIndex < 3) {
						if(gifPreType != 2 && !isStop){
							gifOpera(2);
						}
						if(!isStop){
							handler.postDelayed(timeRunnable,
								sleepTime[sleepIndex]);
							sleepIndex++;
						}
					} else {
						tipNetWorkStopRecord();
					}
				}
			} else {
				if(!isStop){
					showMessage(errorString);
				}
			}
		}
	}

	/**
	 * Asks the server to start this live and return a push URL. The request carries token,
	 * videoId, and "latitude,longitude" with the address when a location is known, else empty
	 * strings.
	 */
	private class LiveOrderStartTask extends
			AsyncTask<Void, Void, Boolean> {
		private String errorString;
		private Video myVideo;

		@Override
		protected Boolean doInBackground(Void... params) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("token", application.token);
			map.put("videoId", video.getVideoId());
			if(netLocation != null && netLocation.getLoaction() != null){
				map.put("coordinate", netLocation.getLoaction().getLatitude()+","+netLocation.getLoaction().getLongitude());
				map.put("location", netLocation.getLoaction().getAddress());
			} else {
				map.put("coordinate", "");
				map.put("location", "");
			}
			Type type = new TypeToken<SuperModel<Video>>() {
			}.getType();
			try {
				SuperModel<Video> model = (SuperModel<Video>) application.downloadInstance
						.download(application.url_live_start,
								map, HttpRequestType.Post, type);
				// A null model or data leaves myVideo null, so onPostExecute takes the error
				// dialog path.
				if (model != null && model.getData() != null) {
					myVideo = model.getData();
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				errorString = application.errorCodeInstance.getErrorString(e);
				return false;
			}
			return true;
		}

		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result && myVideo != null) {
				// A returned video without a push URL ends the screen with the server-data
				// message; otherwise it replaces video, refreshes the address and starts pushing.
				if (StringUtil.isBlank(myVideo.getPushStreamUrl())) {
					showDialogFinishOKTip(getString(R.string.server_data_error));
				} else {
					video = myVideo;
					if (StringUtil.isBlank(video.getLocation())) {
						live_record_address.setVisibility(View.GONE);
					} else {
						live_record_address.setText(video.getLocation());
						live_record_address.setVisibility(View.VISIBLE);
					}
					pushStreamUrl = video.getPushStreamUrl();
					startRecordOpera();
				}
			} else {
				showDialogFinishOKTip(errorString);
			}
		}
	}

	/**
	 * Reports a completed share to the server with videoId, type, token and shortUrl; the result
	 * is not used on the main thread.
	 */
	private class MyShareOpera extends AsyncTask<Void, Void, Boolean> {
		private Video video;
		private int type;

		public MyShareOpera(Video video, int type) {
			this.video = video;
			this.type = type;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("videoId", video.getVideoId());
			map.put("type", this.type);
			map.put("token", application.token);
			map.put("shortUrl", video.getShortUrl());
			Type type = new TypeToken<SuperModel<String>>() {
			}.getType();
			boolean isComplete = false;
			try {
				application.downloadInstance
						.download(application.url_live_share,
								map, HttpRequestType.Post, type);
				isComplete = true;
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
			return isComplete;
		}
	}

	/**
	 * Posts the share content to the chosen platform. On completion the message starts with that
	 * platform's title and adds success or failure.
	 */
	private void performShare(SHARE_MEDIA platform) {
		mController.postShare(mActivity, platform, new SocializeListeners.SnsPostListener() {
			@Override
			public void onStart() {
			}

			@Override
			public void onComplete(SHARE_MEDIA platform, int eCode,
					SocializeEntity entity) {
				String showText = "";

				if (platform == SHARE_MEDIA.SINA) {
					showText = getString(R.string.sina_title);
				} else if (platform == SHARE_MEDIA.QQ) {
					showText = getString(R.string.qq_title);
				} else if (platform == SHARE_MEDIA.WEIXIN) {
					showText = getString(R.string.weixin_title);
				} else if (platform == SHARE_MEDIA.WEIXIN_CIRCLE) {
					showText = getString(R.string.pengyouquan_title);
				} else if (platform == SHARE_MEDIA.QZONE) {
					showText = getString(R.string.qzone_title);
				}
				// 200：分享成功
				if (eCode == 200) {
					int type = 1;
					if (platform == SHARE_MEDIA.SINA) {
						type = 1;
						share_item_weibo_select
								.setImageResource(R.drawable.icon_share_select_white);
						share_item_weibo_select.setVisibility(View.VISIBLE);
					} else if (platform == SHARE_MEDIA.QQ) {
						type = 2;
						share_item_qq_select
								.setImageResource(R.drawable.icon_share_select_white);
						share_item_qq_select.setVisibility(View.VISIBLE);
					} else if (platform == SHARE_MEDIA.WEIXIN) {
						type = 3;
						share_item_weixin_select
								.setImageResource(R.drawable.icon_share_select_white);
						share_item_weixin_select.setVisibility(View.VISIBLE);
					} else if (platform == SHARE_MEDIA.WEIXIN_CIRCLE) {
						type = 4;
						share_item_pengyouquan_select
								.setImageResource(R.drawable.icon_share_select_white);
						share_item_pengyouquan_select
								.setVisibility(View.VISIBLE);
					} else if (platform == SHARE_MEDIA.QZONE) {
						type = 5;
						share_item_qzone_select
								.setImageResource(R.drawable.icon_share_select_white);
						share_item_qzone_select.setVisibility(View.VISIBLE);
					}
					showText += getString(R.string.share_success);
					new MyShareOpera(video, type).execute();
				} else {
					showText += getString(R.string.share_fail);
				}
				if(!isStop){
					showMessage(showText);
				}
			}
		});
	}

	/**
	 * Tells the server the live stopped and fills the summary. The server's viewer count replaces
	 * the local one only when larger, e.g. 40 over a local 35; the points text comes from
	 * VideoApplication.pointStr.
	 */
	private class StopRecordTask extends AsyncTask<Void, Void, Boolean> {
		private LiveFinish liveFinish;

		@Override
		protected Boolean doInBackground(Void... params) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("token", application.token);
			map.put("videoId", video.getVideoId());
			Type type = new TypeToken<SuperModel<LiveFinish>>() {
			}.getType();
			try {
				SuperModel<LiveFinish> model = (SuperModel<LiveFinish>) application.downloadInstance
						.download(application.url_live_stop,
								map, HttpRequestType.Post, type);
				if (model != null) {
					liveFinish = model.getData();
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				return false;
			}
			return true;
		}

		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// A failed request leaves liveFinish null, so the panel keeps the loading text for
			// points.
			if (liveFinish != null) {
				if (StringUtil.isNotBlank(liveFinish.getViewers())) {
					Integer total = Integer.parseInt(liveFinish.getViewers());
					if (total > viewerTotal) {
						live_record_finish_viewers.setText(total.toString());
					}
				}
				if (StringUtil.isNotBlank(VideoApplication.viewerStr)) {
					live_record_finish_label.setText(VideoApplication.viewerStr.replace("#", ""));
				}
				if (StringUtil.isNotBlank(VideoApplication.pointStr)) {
					// The "#" in pointStr is replaced by the points value, while in viewerStr it
					// is simply removed.
					live_record_finish_points.setText(VideoApplication.pointStr.replace("#", liveFinish.getPoints()));
				}
			}
		}
	}

}
