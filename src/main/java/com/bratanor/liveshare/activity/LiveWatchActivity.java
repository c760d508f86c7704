/*
 * Plays a live video while keeping the viewer in the broadcast's chat room. onCreate uses the
 * Video from the intent, or first loads it with LiveDetailTask. initData then opens the chat
 * socket on a background task and asks the CDN detector for a play address, which cdnListener
 * hands to the player. Player events, socket messages and network changes reach the UI through
 * mPlayHandler, mChatHandler and wifiStateHandler, and each of these ignores its input once isStop
 * is set. Leaving goes through closeRoom; an END from the room loads the video once more before
 * the summary screen opens.
 */
package com.bratanor.liveshare.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.bratanor.liveshare.VideoApplication;
import com.bratanor.liveshare.adapter.CommentAdapter;
import com.bratanor.liveshare.adapter.CommentatorAdapter;
import com.bratanor.liveshare.bean.Comment;
import com.bratanor.liveshare.bean.Commentator;
import com.bratanor.liveshare.bean.LiveDto;
import com.bratanor.liveshare.bean.LiveTypeEnum;
import com.bratanor.liveshare.bean.SocketTypeEnum;
import com.bratanor.liveshare.bean.SuperModel;
import com.bratanor.liveshare.bean.Video;
import com.bratanor.liveshare.customeView.CommentPopup;
import com.bratanor.liveshare.customeView.CustomSharePopup;
import com.bratanor.liveshare.customeView.HeartSurfaceView;
import com.bratanor.liveshare.customeView.HuzAlertDialog;
import com.bratanor.liveshare.customeView.RiseNumberTextView;
import com.bratanor.liveshare.customeView.UserHomePagePopup;
import com.bratanor.liveshare.datainterface.FollowCountInterface;
import com.bratanor.liveshare.httprequest.HttpRequestType;
import com.bratanor.liveshare.httprequest.SocketClient;
import com.bratanor.liveshare.receiver.PlayNetworkConnectChangedReceiver;
import com.bratanor.liveshare.util.NetworkUtil;
import com.bratanor.liveshare.util.ShareUtil;
import com.bratanor.liveshare.util.StringUtil;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.UMSsoHandler;

import java.lang.reflect.Type;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nstv.cdn.CdnDetectTaskListener;
import nstv.cdn.CdnFactary;
import nstv.cdn.Vender;
import nstv.player.IMediaPlayer;
import nstv.widget.MyVideoPlayer;

import org.java_websocket.drafts.Draft_17;

/**
 * 观看直播
 */
@SuppressLint("NewApi")
public class LiveWatchActivity extends BaseActivity implements
		View.OnClickListener, FollowCountInterface {
	private static final String TAG = "LiveWatchActivity";
	/**
	 * Length in milliseconds of the rising-number animation of both viewer counters.
	 */
	private static final int DURATION = 1000;
	// 播放器消息
	private static final int PLAY_PREPARED = 0;
	private static final int PLAY_BUFFERING_START = 1;
	private static final int PLAY_BUFFERING_END = 2;
	private static final int PLAY_ERROR = 3;
	private VideoApplication application;
	private Activity mActivity;
	private Video video;
	/**
	 * Grid column width and gap in pixels, read from dimension resources in onCreate and used to
	 * size the one-row viewer strip.
	 */
	private int COLUMNWIDTH;
	private int HORIZONTALSPACING;
	/**
	 * Total viewers as reported by the room; refreshFirstCount raises it to at least the number of
	 * viewers in the strip.
	 */
	private Integer viewerTotal = 0;
	private List<Commentator> listCommentator = new ArrayList<Commentator>();
	private List<Comment> listComment = new ArrayList<Comment>();
	/**
	 * Replaced on every connect and set to null when the room closes, so the code that uses it
	 * checks for null first.
	 */
	private SocketClient client;
	/**
	 * Compared with the current token in onRestart to notice a login made while the screen was
	 * away.
	 */
	private String clientToken;// 聊天室连接所用的 token
	/**
	 * Set by closeRoom, toFinishActivity and onDestroy and never cleared here. Handlers, tasks and
	 * startPlay all check it, so nothing restarts after the viewer leaves.
	 */
	private boolean isStop = false;// 已离开或直播已结束
	private boolean isPlayFail = false;// 播放失败，等待重试
	/**
	 * Set when a CDN address is requested. It is cleared when the first answer is taken, on
	 * failure, on stop and on leaving, so a late answer cannot start the player.
	 */
	private boolean isCdnWaiting = false;// 正在等待CDN地址

	private SurfaceView live_details_vlc;
	private SurfaceHolder surfaceHolder;
	private MyVideoPlayer videoPlayer;
	private View buffering_indicator;
	private View buffering_progress;
	private TextView show_play_message;
	private Button btn_play_try;

	private ImageLoader imageLoader;
	private DisplayImageOptions headOptions;
	private ImageButton live_watch_head_poster;
	private TextView live_watch_nick;
	private TextView live_watch_address;
	private TextView live_watch_title;
	private RiseNumberTextView live_watch_viewer_count;
	private RiseNumberTextView live_watch_viewer_total;
	private GridView live_watch_user_gv;
	private ListView live_watch_comment_list;
	private RelativeLayout live_watch_gif_rl;
	private Button live_watch_comment_btn;
	private Button live_watch_bottom_praise;
	private Button live_watch_bottom_share;
	private Button live_watch_bottom_report;
	private Button live_watch_bottom_home;
	private RelativeLayout loading_data_gif_rl;
	private RelativeLayout loading_data_gif_root;
	private HeartSurfaceView heartView;
	private CommentatorAdapter commentatorAdapter;
	private CommentAdapter commentAdapter;
	private UserHomePagePopup userHomePagePopup;
	private CommentPopup commentPopup;
	private AlertDialog.Builder bd;
	private AlertDialog waitDialog;
	private UMSocialService mController;
	private UMSsoHandler ssoHandler;
	private PlayNetworkConnectChangedReceiver networkReceiver;

	/**
	 * Reconnect delays in milliseconds for the first, second and third failed connect. sleepIndex
	 * is the next one to use and reaches 3 once all have been tried.
	 */
	private int[] sleepTime = new int[] { 10 * 1000, 20 * 1000, 30 * 1000 };
	private int sleepIndex = 0;

	Handler handler = new Handler();
	/**
	 * Reconnects only if no open socket exists, so a delayed run that arrives after a successful
	 * connect does nothing.
	 */
	Runnable timeRunnable = new Runnable() {
		public void run() {
			if (client == null || !client.isOpen()) {
				new ChatSocketConnectTask().execute();
			}
		}
	};

	@SuppressLint("HandlerLeak")
	private Handler mChatHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			if (bundle != null && !isStop) {
				// The payload sits under "data", and the type of getData() depends on the flag, as
				// the casts in each branch assume.
				SuperModel model = (SuperModel) bundle.getSerializable("data");
				// NORMAL and SYS are shown as comments, CARTOON plays the heart effect, LIST,
				// JOIN and EXIT keep the viewer strip, END closes the room. SocketClient drops
				// the broadcaster's LIVE messages, so a pause reaches viewers as a SYS comment of
				// type "4" (LiveTypeEnum.PAUSE) and the return as GOON.
				if (model.getFlag().equals(SocketTypeEnum.NORMAL.toString())
						|| model.getFlag().equals(SocketTypeEnum.SYS.toString())) {
					Comment comment = (Comment) model.getData();
					if (comment != null) {
						listComment.add(comment);
						refreshComment();
						if (model.getFlag().equals(SocketTypeEnum.SYS.toString())
								&& LiveTypeEnum.PAUSE.getValue().equals(comment.getType())) {
							showWaitDialog();
						}
					}
				} else if (model.getFlag().equals(SocketTypeEnum.LIST.toString())) {
					// LIST replaces the whole strip. Because the broadcaster is skipped, the strip
					// can hold fewer people than the room.
					listCommentator.clear();
					List<Commentator> commentatorList = (List<Commentator>) model.getData();
					if (commentatorList != null && commentatorList.size() > 0) {
						for (Commentator commentator : commentatorList) {
							// The broadcaster is shown in the header, not in the viewer strip.
							if (!isBroadcaster(commentator.getOwlId())) {
								listCommentator.add(commentator);
							}
						}
						refreshCommentator(true);
					}
					// A non-positive count is stored as 0. refreshFirstCount then lifts the total
					// to the strip size: viewers "2" with five listed viewers shows 5.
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
						// JOIN sets the total as plain text, without the rising animation that
						// LIST uses.
						live_watch_viewer_total.setText(viewerTotal.toString());
					}
					// The room also tells the newcomer of its own arrival, already in its LIST.
					Commentator commentator = (Commentator) model.getData();
					if (commentator != null && !isBroadcaster(commentator.getOwlId())
							&& !isListed(commentator.getOwlId())) {
						listCommentator.add(commentator);
						refreshCommentator(false);
					}
				} else if (model.getFlag().equals(SocketTypeEnum.CARTOON.toString())) {
					// One's own praise already showed its heart when it was sent.
					Comment comment = (Comment) model.getData();
					if (comment == null || !isMine(comment.getOwlId())) {
						heartView.addBoll(1);
					}
				} else if (model.getFlag().equals(SocketTypeEnum.EXIT.toString())) {
					Commentator commentatorTmp = null;
					Commentator commentator = (Commentator) model.getData();
					if (commentator != null) {
						// The loop keeps the last entry with the departing owlId, and only that
						// one entry is removed.
						for (Commentator old : listCommentator) {
							if (old.getOwlId().equals(commentator.getOwlId())) {
								commentatorTmp = old;
							}
						}
					}
					if (commentatorTmp != null) {
						listCommentator.remove(commentatorTmp);
						refreshCommentator(false);
					}
				} else if (model.getFlag().equals(SocketTypeEnum.END.toString())) {
					// Only an END with type "1" ends the room.
					if (model.getData() != null
							&& "1".equals(((LiveDto) model.getData()).getType())) {
						endWatchToFinish();
					}
				} else if (model.getFlag().equals(SocketTypeEnum.GOON.toString())) {
					liveGoOn();
				}
			}
		}
	};

	CommentPopup.ICommentSendBack sendCommentInterface = new CommentPopup.ICommentSendBack() {
		@Override
		public void sendComment(String comment) {
			// The reconnect task runs in the background and assigns client itself; the send below
			// uses the client field as it is at this moment.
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

	SocketClient.ISocketClientRestart clientRestart = new SocketClient.ISocketClientRestart() {
		@Override
		public void reStart() {
			Log.i(TAG, "WATCH clientRestart client=" + client);
			if (client == null || !client.isOpen()) {
				if (client != null) {
					client.close();
				}
				// Same back-off as the broadcaster: a pending delayed retry (index 1 or 2) is
				// left to run, otherwise an immediate reconnect starts.
				if (sleepIndex >= 3) {
					sleepIndex = 0;
				}
				if (sleepIndex == 0 && !isStop) {
					new ChatSocketConnectTask().execute();
				}
			}
		}
	};

	/**
	 * The player reports from its own threads, so its events are handed to the UI thread here.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mPlayHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (isStop) {
				return;
			}
			switch (msg.what) {
			case PLAY_PREPARED:
			case PLAY_BUFFERING_END:
				// Prepared and buffering end both clear the failed state, so a later buffering
				// start shows the spinner again.
				isPlayFail = false;
				hideBuffering();
				break;
			case PLAY_BUFFERING_START:
				// After a failure the retry view stays up; a buffering start does not cover it
				// with the spinner.
				if (!isPlayFail) {
					showBuffering();
				}
				break;
			case PLAY_ERROR:
				showPlayFail();
				break;
			}
		}
	};

	IMediaPlayer.OnPreparedListener mPreparedListener = new IMediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(IMediaPlayer mp, int position) {
			Log.i(TAG, "onPrepared");
			mPlayHandler.sendEmptyMessage(PLAY_PREPARED);
		}
	};

	IMediaPlayer.OnErrorListener mErrorListener = new IMediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(IMediaPlayer mp, int framework_err, int impl_err, int position) {
			Log.i(TAG, "onError：framework_err=" + framework_err + "   impl_err=" + impl_err);
			mPlayHandler.sendEmptyMessage(PLAY_ERROR);
			return true;
		}
	};

	IMediaPlayer.OnInfoListener mInfoListener = new IMediaPlayer.OnInfoListener() {
		@Override
		public boolean onInfo(IMediaPlayer mp, int what, int extra) {
			Log.i(TAG, "onInfo：what=" + what + "   extra=" + extra);
			// The buffering codes are the same as android.media.MediaPlayer's.
			if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
				mPlayHandler.sendEmptyMessage(PLAY_BUFFERING_START);
			} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
				mPlayHandler.sendEmptyMessage(PLAY_BUFFERING_END);
			}
			return true;
		}
	};

	/**
	 * The CNC detector may answer more than once (once per failed attempt), so only the first
	 * answer after a request is used. An empty answer falls back to the video's own address.
	 */
	CdnDetectTaskListener cdnListener = new CdnDetectTaskListener() {
		@Override
		public void onCdnAddress(Vender type, List<String> list) {
			Log.i(TAG, "onCdnAddress type=" + type + "   list=" + list);
			if (!isCdnWaiting || isStop) {
				return;
			}
			isCdnWaiting = false;
			String address = video.getPlayUrl();
			if (list != null && list.size() > 0 && StringUtil.isNotBlank(list.get(0))) {
				address = list.get(0);
			}
			Log.i(TAG, "play address=" + address);
			videoPlayer.play(Uri.parse(address), surfaceHolder);
		}
	};

	SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// The player is given each new surface and is detached with null when the surface
			// goes, so it is not left drawing to a destroyed one.
			if (videoPlayer != null) {
				videoPlayer.setDisplay(holder, 0);
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			if (videoPlayer != null) {
				videoPlayer.setDisplay(null, 0);
			}
		}
	};

	@SuppressLint("HandlerLeak")
	Handler wifiStateHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (isStop) {
				return;
			}
			// 2014：网络断开 2000：网络已连接
			if (msg.what == PlayNetworkConnectChangedReceiver.NETWORK_DISCONNECTED) {
				// A pending reconnect is cancelled while the network is down; the connected branch
				// below queues a new one.
				handler.removeCallbacks(timeRunnable);
				showMessage(R.string.wifi_network_disconnect);
			} else if (msg.what == PlayNetworkConnectChangedReceiver.NETWORK_CONNECTED) {
				if ("Wi-Fi".equals(NetworkUtil.getCurrentNetworkStrType(mActivity))) {
					showMessage(R.string.wifi_network_connect);
				} else {
					showMessage(R.string.network_not_wifi);
				}
				// Once the room is open, a lost socket gets one reconnect after the first
				// back-off step, and a failed play is started again.
				if (video != null && video.getState() != null
						&& video.getState() == 1) {
					if (client == null || !client.isOpen()) {
						handler.removeCallbacks(timeRunnable);
						// removeCallbacks first, so at most one delayed reconnect is queued
						// however many connect events arrive.
						handler.postDelayed(timeRunnable, sleepTime[0]);
					}
					if (isPlayFail) {
						startPlay();
					}
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.live_watch_activity);
		application = (VideoApplication) getApplication();
		mActivity = this;
		// One builder is kept for the report and load-error dialogs; later uses overwrite its
		// message and buttons.
		bd = new HuzAlertDialog.Builder(mContext);
		imageLoader = ImageLoader.getInstance();
		headOptions = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.def_head_small)
				.showImageForEmptyUri(R.drawable.def_head_small)
				.cacheInMemory().cacheOnDisc()
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new RoundedBitmapDisplayer(300)).build();
		COLUMNWIDTH = (int) (getResources().getDimension(
				R.dimen.dp_head_40));
		HORIZONTALSPACING = (int) (getResources().getDimension(
				R.dimen.seg_list_line_dp));
		// The caller passes the Video under "live_object_key", and toFinishActivity passes it on
		// to the summary screen under the same key.
		video = (Video) getIntent().getSerializableExtra("live_object_key");
		initView();
		initListener();
		// Registered here and unregistered in onDestroy; the receiver posts its connected and
		// disconnected codes to wifiStateHandler.
		IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
		networkReceiver = new PlayNetworkConnectChangedReceiver(wifiStateHandler);
		registerReceiver(networkReceiver, filter);
		// A push opens the screen with only the videoId, and a Home card may lack the play
		// address; both load the video first.
		if (video.getState() == null || StringUtil.isBlank(video.getPlayUrl())) {
			new LiveDetailTask().execute();
		} else {
			initData();
		}
	}

	private void initView() {
		live_details_vlc = (SurfaceView) findViewById(R.id.live_details_vlc);
		buffering_indicator = findViewById(R.id.buffering_indicator);
		buffering_progress = findViewById(R.id.buffering_progress);
		show_play_message = (TextView) findViewById(R.id.show_play_message);
		btn_play_try = (Button) findViewById(R.id.btn_play_try);
		live_watch_head_poster = (ImageButton) findViewById(R.id.live_watch_head_poster);
		live_watch_nick = (TextView) findViewById(R.id.live_watch_nick);
		live_watch_address = (TextView) findViewById(R.id.live_watch_address);
		live_watch_title = (TextView) findViewById(R.id.live_watch_title);
		live_watch_viewer_count = (RiseNumberTextView) findViewById(R.id.live_watch_viewer_count);
		live_watch_viewer_total = (RiseNumberTextView) findViewById(R.id.live_watch_viewer_total);
		live_watch_user_gv = (GridView) findViewById(R.id.live_watch_user_gv);
		live_watch_comment_list = (ListView) findViewById(R.id.live_watch_comment_list);
		live_watch_gif_rl = (RelativeLayout) findViewById(R.id.live_watch_gif_rl);
		live_watch_comment_btn = (Button) findViewById(R.id.live_watch_comment_btn);
		live_watch_bottom_praise = (Button) findViewById(R.id.live_watch_bottom_praise);
		live_watch_bottom_share = (Button) findViewById(R.id.live_watch_bottom_share);
		live_watch_bottom_report = (Button) findViewById(R.id.live_watch_bottom_report);
		live_watch_bottom_home = (Button) findViewById(R.id.live_watch_bottom_home);
		loading_data_gif_rl = (RelativeLayout) findViewById(R.id.loading_data_gif_rl);
		loading_data_gif_root = (RelativeLayout) findViewById(R.id.loading_data_gif_root);

		// The surface callback is added before any play starts, so the player gets the surface
		// whenever it is created or destroyed.
		surfaceHolder = live_details_vlc.getHolder();
		surfaceHolder.addCallback(surfaceCallback);
		videoPlayer = new MyVideoPlayer(mContext, 0);
		videoPlayer.setOnPreparedListener(mPreparedListener);
		videoPlayer.setOnErrorListener(mErrorListener);
		videoPlayer.setOnInfoListener(mInfoListener);

		// The praise hearts float up inside live_watch_gif_rl.
		heartView = new HeartSurfaceView(mContext);
		live_watch_gif_rl.addView(heartView, new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		// Buffering view, viewer strip and comment list start hidden; refreshCommentator and
		// refreshComment show them when their first data arrives.
		buffering_indicator.setVisibility(View.GONE);
		live_watch_user_gv.setVisibility(View.GONE);
		live_watch_comment_list.setVisibility(View.GONE);
		live_watch_viewer_count.setText("0");
		live_watch_viewer_total.setText("0");
	}

	private void initListener() {
		live_watch_head_poster.setOnClickListener(this);
		live_watch_comment_btn.setOnClickListener(this);
		live_watch_bottom_praise.setOnClickListener(this);
		live_watch_bottom_share.setOnClickListener(this);
		live_watch_bottom_report.setOnClickListener(this);
		live_watch_bottom_home.setOnClickListener(this);
		btn_play_try.setOnClickListener(this);
	}

	/**
	 * Fills the room from the video; a live that is no longer on goes straight to the summary.
	 */
	private void initData() {
		// A null state counts as not live, so a Video without a state goes to the summary instead
		// of opening the room.
		if (video.getState() == null || video.getState() != 1) {
			toFinishActivity();
			return;
		}
		if (!StringUtil.isBlank(video.getFigureUrl())) {
			imageLoader.displayImage(getImageUrl(video.getFigureUrl()),
					live_watch_head_poster, headOptions);
		}
		live_watch_nick.setText(video.getCreator());
		if (StringUtil.isBlank(video.getLocation())) {
			live_watch_address.setVisibility(View.GONE);
		} else {
			live_watch_address.setText(video.getLocation());
			live_watch_address.setVisibility(View.VISIBLE);
		}
		live_watch_title.setText(video.getTitle());
		// Socket and play start independently, so the video can play even if the room never
		// connects.
		new ChatSocketConnectTask().execute();
		startPlay();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.live_watch_head_poster:
			if (video != null && StringUtil.isNotBlank(video.getOwlId())) {
				// A popup still open from an earlier tap is dismissed before a new one is taken.
				// userHomeOwlId is set before the popup is built, and true is passed when the
				// broadcaster is the signed-in user.
				if (userHomePagePopup != null) {
					userHomePagePopup.dismiss();
				}
				application.userHomeOwlId = video.getOwlId();
				userHomePagePopup = UserHomePagePopup.getInstance(this, application);
				userHomePagePopup.showAtLocation(v, Gravity.CENTER, 0, 0);
				if (video.getOwlId().equals(application.owlId)) {
					userHomePagePopup.getUserDetail(video.getOwlId(), true, null);
				} else {
					userHomePagePopup.getUserDetail(video.getOwlId(), false, null);
				}
			}
			break;
		case R.id.live_watch_comment_btn:
			// A new popup is made on every tap; the send callback is set only after it is shown.
			commentPopup = CommentPopup.getNewInstance(mActivity);
			commentPopup.showAtLocation(v, Gravity.BOTTOM, 0, 0);
			commentPopup.openKeyboard();
			commentPopup.setSendCommentInterface(sendCommentInterface);
			break;
		case R.id.live_watch_bottom_praise:
			// The heart shows locally before the room is told, whether or not a socket exists.
			heartView.addBoll(1);
			if (client != null) {
				client.sendMsg(SocketTypeEnum.CARTOON, null);
			}
			break;
		case R.id.live_watch_bottom_share:
			if (video != null) {
				mController = ShareUtil.getInstance(mActivity).setShareContent(video, 2);
				CustomSharePopup sharePopup = new CustomSharePopup(mActivity, mController,
						application, video, null);
				sharePopup.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
			}
			break;
		case R.id.live_watch_bottom_report:
			clickReport();
			break;
		case R.id.live_watch_bottom_home:
			leaveWatch();
			break;
		case R.id.btn_play_try:
			startPlay();
			break;
		default:
			break;
		}
	}

	/**
	 * A report needs a signed-in user; it is sent only after the user confirms.
	 */
	private void clickReport() {
		if (video == null) {
			return;
		}
		// Signed in means a non-blank token and loginState 1; otherwise the login screen opens
		// instead of the dialog.
		if (!StringUtil.isBlank(application.token) && application.loginState == 1) {
			if (bd == null) {
				bd = new HuzAlertDialog.Builder(mContext);
			}
			// The shared builder is reused, so these calls replace the message and buttons of any
			// dialog built from it before.
			bd.setMessage(R.string.live_watch_report_title);
			bd.setPositiveButton(R.string.live_watch_report,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							new LiveReportTask().execute();
						}
					});
			bd.setNegativeButton(R.string.dialog_cancel, null);
			if (!mActivity.isFinishing()) {
				bd.show();
			}
		} else {
			startActivity(new Intent(mContext, LoginActivity.class));
		}
	}

	/**
	 * Picks a CDN address for the play URL, then plays it. The buffering view stays up until the
	 * player is prepared.
	 */
	private void startPlay() {
		if (isStop) {
			return;
		}
		// Each call clears the failure flag and shows the spinner before the address is requested;
		// a blank play URL goes straight to the retry view.
		isPlayFail = false;
		showBuffering();
		if (StringUtil.isBlank(video.getPlayUrl())) {
			showPlayFail();
			return;
		}
		// Set before the request, so an answer delivered during the call itself still passes
		// cdnListener's check.
		isCdnWaiting = true;
		CdnFactary.getCndAddress(Vender.CDN_CNC, video.getPlayUrl(), cdnListener);
	}

	private void showBuffering() {
		buffering_indicator.setVisibility(View.VISIBLE);
		buffering_indicator.bringToFront();
		buffering_progress.setVisibility(View.VISIBLE);
		show_play_message.setVisibility(View.GONE);
		btn_play_try.setVisibility(View.GONE);
	}

	private void hideBuffering() {
		buffering_indicator.setVisibility(View.GONE);
	}

	private void showPlayFail() {
		// Marks failure and drops any pending CDN answer. Play then restarts from the retry
		// button, a network return, GOON or onRestart.
		isPlayFail = true;
		isCdnWaiting = false;
		buffering_indicator.setVisibility(View.VISIBLE);
		buffering_indicator.bringToFront();
		buffering_progress.setVisibility(View.GONE);
		show_play_message.setText(R.string.live_load_fail);
		show_play_message.setVisibility(View.VISIBLE);
		btn_play_try.setVisibility(View.VISIBLE);
	}

	/**
	 * 主播暂停直播时提示等待
	 */
	private void showWaitDialog() {
		if (isStop || mActivity.isFinishing()) {
			return;
		}
		// Only one wait notice is shown at a time; its positive button just closes it and the
		// viewer stays.
		if (waitDialog != null && waitDialog.isShowing()) {
			return;
		}
		AlertDialog.Builder waitBuilder = new HuzAlertDialog.Builder(mContext);
		waitBuilder.setMessage(R.string.live_watch_wait_title);
		waitBuilder.setPositiveButton(R.string.live_watch_wait_ok, null);
		waitBuilder.setNegativeButton(R.string.live_watch_wait_no,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						leaveWatch();
					}
				});
		waitDialog = waitBuilder.show();
	}

	private void dismissWaitDialog() {
		if (waitDialog != null && waitDialog.isShowing()) {
			waitDialog.dismiss();
		}
		// Reset to null so the next pause builds a fresh dialog.
		waitDialog = null;
	}

	/**
	 * The broadcaster is back: the notice goes and a play that broke off starts again.
	 */
	private void liveGoOn() {
		dismissWaitDialog();
		if (isPlayFail) {
			startPlay();
		}
	}

	/**
	 * Leaves the room: EXIT is sent with the user's owlId before the socket closes, and the player
	 * stops.
	 */
	private void closeRoom() {
		// isStop is set first, so socket messages, player events and task results still in flight
		// are ignored from here on.
		isStop = true;
		isCdnWaiting = false;
		handler.removeCallbacks(timeRunnable);
		if (client != null) {
			// EXIT has to go out while the socket is still open, hence before close.
			client.sendMsg(SocketTypeEnum.EXIT, application.owlId);
			client.close();
			client = null;
		}
		if (videoPlayer != null) {
			videoPlayer.stop();
		}
		dismissWaitDialog();
		if (userHomePagePopup != null && userHomePagePopup.isShowing()) {
			userHomePagePopup.dismiss();
		}
		if (commentPopup != null && commentPopup.isShowing()) {
			commentPopup.dismiss();
		}
		if (heartView != null) {
			heartView.clearBolls();
		}
	}

	private void leaveWatch() {
		closeRoom();
		finish();
	}

	/**
	 * The room ended: after leaving it, the video is loaded once more so the summary screen shows
	 * its final figures.
	 */
	private void endWatchToFinish() {
		closeRoom();
		new LiveDetailTask(true).execute();
	}

	private void toFinishActivity() {
		// Set before the summary opens, so nothing still queued in the handlers reacts while this
		// screen finishes.
		isStop = true;
		Intent intent = new Intent(mContext, LiveWatchFinishActivity.class);
		Bundle extras = new Bundle();
		extras.putSerializable("live_object_key", video);
		intent.putExtras(extras);
		startActivity(intent);
		finish();
	}

	/**
	 * A Video without an owlId matches no one, so every listed viewer then stays in the strip.
	 */
	private boolean isBroadcaster(String owlId) {
		return video != null && video.getOwlId() != null
				&& video.getOwlId().equals(owlId);
	}

	private boolean isListed(String owlId) {
		for (Commentator listed : listCommentator) {
			if (listed.getOwlId() != null && listed.getOwlId().equals(owlId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A blank own owlId matches nothing, so every CARTOON then plays a heart.
	 */
	private boolean isMine(String owlId) {
		return StringUtil.isNotBlank(application.owlId)
				&& application.owlId.equals(owlId);
	}

	/**
	 * synchronized keeps two connect tasks from building clients at the same time. connectBlocking
	 * holds the background thread until the handshake ends, so onPostExecute can check isOpen.
	 */
	private synchronized void initClient() throws URISyntaxException,
			InterruptedException {
		Log.i(TAG, "URL=" + application.socketUrl + "?token="
				+ application.token + "&videoId=" + video.getVideoId());
		clientToken = application.token;
		client = new SocketClient(new URI(application.socketUrl + "?token="
				+ application.token + "&videoId=" + video.getVideoId()),
				new Draft_17(), mChatHandler, clientRestart);
		client.connectBlocking();
	}

	private void refreshFirstCount() {
		int listSize = listCommentator.size();
		// The total never shows fewer than the strip holds. Each counter rises to its value when
		// positive and reads "0" otherwise.
		if (viewerTotal < listSize) {
			viewerTotal = listSize;
		}
		if (viewerTotal > 0) {
			live_watch_viewer_total.withNumber(viewerTotal);
			live_watch_viewer_total.setDuration(DURATION);
			live_watch_viewer_total.start();
		} else {
			live_watch_viewer_total.setText("0");
		}
		if (listSize > 0) {
			live_watch_viewer_count.withNumber(listSize);
			live_watch_viewer_count.setDuration(DURATION);
			live_watch_viewer_count.start();
		} else {
			live_watch_viewer_count.setText("0");
		}
	}

	private void refreshCommentator(boolean isFirst) {
		if (commentatorAdapter == null) {
			commentatorAdapter = new CommentatorAdapter(mContext,
					listCommentator);
			live_watch_user_gv.setAdapter(commentatorAdapter);
			live_watch_user_gv.setVisibility(View.VISIBLE);
		}
		live_watch_user_gv.setColumnWidth(COLUMNWIDTH);
		live_watch_user_gv.setHorizontalSpacing(HORIZONTALSPACING);
		live_watch_user_gv.setStretchMode(GridView.NO_STRETCH);
		// One row as wide as the viewers, panned by the surrounding scroll view.
		ViewGroup.LayoutParams params = live_watch_user_gv.getLayoutParams();
		// Each column takes COLUMNWIDTH plus one gap. With a 120-pixel column and a 2-pixel gap,
		// four viewers make the grid 4 × 122 = 488 pixels wide, in four columns.
		params.width = listCommentator.size()
				* (COLUMNWIDTH + HORIZONTALSPACING);
		live_watch_user_gv.setLayoutParams(params);
		live_watch_user_gv.setNumColumns(listCommentator.size());
		// The slide-in animation is set only for a full LIST, not for single joins and exits.
		if (isFirst) {
			live_watch_user_gv.setLayoutAnimation(getAnimationController());
		}
		commentatorAdapter.notifyDataSetChanged();
		// The counter shows the strip size, not the room total kept in viewerTotal.
		live_watch_viewer_count.setText(listCommentator.size() + "");
	}

	/**
	 * 观众列表滑入动画
	 */
	protected LayoutAnimationController getAnimationController() {
		// Each item fades in over 300 ms while sliding into place from 100 of its own widths to
		// the right. The 0.5 delay starts each next item 150 ms, half of 300, after the one
		// before, in list order.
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

	private void refreshComment() {
		if (commentAdapter == null) {
			commentAdapter = new CommentAdapter(mContext, listComment);
			live_watch_comment_list.setAdapter(commentAdapter);
			live_watch_comment_list.setVisibility(View.VISIBLE);
		}
		commentAdapter.notifyDataSetChanged();
		// Selecting the position after the last item keeps the newest comment in view.
		live_watch_comment_list.setSelection(commentAdapter.getCount());
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.i(TAG, "onRestart");
		// The play stopped in onStop starts again.
		if (!isStop && video != null && video.getState() != null
				&& video.getState() == 1) {
			startPlay();
		}
		// A guest who has logged in meanwhile leaves the room and joins it again as that user.
		if (!isStop && client != null && !clientToken.equals(application.token)) {
			client.close();
			client = null;
			new ChatSocketConnectTask().execute();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.i(TAG, "onStop");
		// Only the player stops; the chat socket stays connected and onRestart starts play again.
		// isCdnWaiting is cleared so a late CDN answer does not start play in the background.
		if (!isStop && videoPlayer != null) {
			isCdnWaiting = false;
			videoPlayer.stop();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy");
		// Unlike closeRoom, no EXIT is sent here. isStop makes a connect task that finishes later
		// close its client instead of keeping it.
		isStop = true;
		handler.removeCallbacks(timeRunnable);
		if (client != null) {
			client.close();
			client = null;
		}
		if (videoPlayer != null) {
			videoPlayer.stop();
		}
		if (networkReceiver != null) {
			unregisterReceiver(networkReceiver);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back goes through leaveWatch, so the room receives EXIT before the screen finishes.
			leaveWatch();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Hands the share SDK's sign-on result back to its handler.
		if (mController != null) {
			ssoHandler = mController.getConfig().getSsoHandler(requestCode);
			if (ssoHandler != null) {
				ssoHandler.authorizeCallBack(requestCode, resultCode, data);
			}
		}
	}

	private class ChatSocketConnectTask extends AsyncTask<Void, Void, Boolean> {
		private String errorString;

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// An exception becomes a readable message through ErrorCode. A handshake that
				// simply does not open still returns true and is handled as a retry below.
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
			// The user may have left while the socket was connecting.
			if (isStop) {
				if (client != null) {
					client.close();
					client = null;
				}
				return;
			}
			if (result) {
				if (client != null && client.isOpen()) {
					// A success resets the back-off, so the next drop starts again with an
					// immediate reconnect from clientRestart.
					sleepIndex = 0;
				} else {
					if (client != null) {
						client.close();
					}
					Log.i(TAG, "sleepIndex=" + sleepIndex);
					// Retries after 10 s, 20 s and 30 s; after that the user is told the room
					// cannot be reached, while the video keeps playing.
					if (sleepIndex < 3) {
						// The first failure waits 10 s and leaves index 1, the second 20 s, and
						// the third 30 s. The fourth finds index 3 and shows the error.
						handler.postDelayed(timeRunnable, sleepTime[sleepIndex]);
						sleepIndex++;
					} else {
						showMessage(R.string.server_connect_error);
					}
				}
			} else {
				// An exception only shows its message; no retry is queued on this path.
				showMessage(errorString);
			}
		}
	}

	/**
	 * 按videoId获取直播详情（推送打开时只有videoId）
	 */
	private class LiveDetailTask extends AsyncTask<Void, Void, Boolean> {
		private String errorString;
		private Video detail;
		private boolean isEnd;// 直播已结束，加载后进入结束页

		public LiveDetailTask() {
			this(false);
		}

		public LiveDetailTask(boolean isEnd) {
			this.isEnd = isEnd;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showLoadingDataGif(loading_data_gif_rl, loading_data_gif_root);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("token", application.token);
			map.put("videoId", video.getVideoId());
			Type type = new TypeToken<SuperModel<Video>>() {
			}.getType();
			try {
				SuperModel<Video> model = (SuperModel<Video>) application.downloadInstance
						.download(application.url_live_detail,
								map, HttpRequestType.Post, type);
				// A null model leaves detail null; onPostExecute treats that like a failure even
				// though true is returned.
				if (model != null) {
					detail = model.getData();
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
			cancelLoadingDataGif(loading_data_gif_rl, loading_data_gif_root);
			// isEnd is checked before isStop because closeRoom has already set isStop on this
			// path, and the summary must still open.
			if (isEnd) {
				// Without a fresh copy the summary shows the video as it was opened.
				if (result && detail != null) {
					video = detail;
				}
				toFinishActivity();
				return;
			}
			if (isStop) {
				return;
			}
			if (result && detail != null) {
				// The fresh copy goes through initData again, so a video no longer live is sent to
				// the summary from there.
				video = detail;
				initData();
			} else {
				// Without the video there is nothing to watch; OK closes the screen.
				if (bd == null) {
					bd = new HuzAlertDialog.Builder(mContext);
				}
				if (StringUtil.isBlank(errorString)) {
					bd.setMessage(R.string.server_data_error);
				} else {
					bd.setMessage(errorString);
				}
				bd.setPositiveButton(R.string.dialog_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								leaveWatch();
							}
						});
				if (!mActivity.isFinishing()) {
					bd.show();
				}
			}
		}
	}

	/**
	 * 举报直播
	 */
	private class LiveReportTask extends AsyncTask<Void, Void, Boolean> {
		private String errorString;

		@Override
		protected Boolean doInBackground(Void... params) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("token", application.token);
			map.put("videoId", video.getVideoId());
			// The report text is the same string the confirm dialog showed; the response body is
			// not read, so only an exception counts as failure.
			map.put("content", getString(R.string.live_watch_report_title));
			Type type = new TypeToken<SuperModel<String>>() {
			}.getType();
			try {
				application.downloadInstance.download(application.url_live_report,
						map, HttpRequestType.Post, type);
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
				showMessage(R.string.live_watch_report_succes);
			} else {
				showMessage(errorString);
			}
		}
	}

}
