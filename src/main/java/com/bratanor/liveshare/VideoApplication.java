/*
 * Keeps the process-wide server addresses, endpoint URLs, login data and shared request helpers
 * that screens reach through getApplication() or the static fields. onCreate fills the device
 * fields and points every endpoint at a first address, taken from a system property or the
 * built-in default. It then builds the shared DownloadStrategy and ErrorCode. When AppDefaultUtil
 * reports the app still marked as started, the saved addresses and login replace that first
 * address. Within this class only updateUrl assigns the endpoint fields, so any later change of
 * server goes through it.
 */
package com.bratanor.liveshare;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.bratanor.liveshare.bean.LiveRecordParams;
import com.bratanor.liveshare.bean.Setting;
import com.bratanor.liveshare.bean.Version;
import com.bratanor.liveshare.error.ErrorCode;
import com.bratanor.liveshare.httprequest.DownloadStrategy;
import com.bratanor.liveshare.util.AppDefaultUtil;
import com.bratanor.liveshare.util.StringUtil;

import java.util.List;

/**
 * 全局应用：保存服务地址、登录状态和共享的请求对象
 */
public class VideoApplication extends Application {

	private static final String TAG = "VideoApplication";

	/** The first server address, used until sys/init answers with the real ones. */
	private static final String DEFAULT_REST_URL = "http://127.0.0.1:8090/";

	/** 服务地址（图片、接口） */
	public static String picUrl;
	/**
	 * Static, so every holder of this class sees the same values and they outlive single screens;
	 * updateUrl writes both, and at start picUrl simply gets the same first address as restUrl.
	 */
	public static String restUrl;

	/** 直播结束界面的观众、积分文字，"#" 为占位符 */
	public static String viewerStr;
	public static String pointStr;

	/** 我关注的用户、我预约的直播；登录后由任务填充，之前为 null */
	public static List<String> myAttentionOwlIds;
	public static List<String> mySubscribeIds;

	/** 推送设置 */
	public static Setting setting;

	/** 预约直播可开播的时间窗（毫秒，开始时间前后），sys/init 的 liveTimeScale 会覆盖 */
	public static long LIVEPRETIME = 15 * 60 * 1000;

	/** 接口版本、终端类型（1：Android）、设备型号，在 onCreate 中确定 */
	public static String SERVICEVERSION = "1.0";
	public static String TERMINALTYPE = "1";
	public static String hardware = "";

	/** 启动时是否向 sys/init 获取新的服务地址 */
	public static boolean GETNEWURL = true;
	/** 首页是否已打开 */
	public static boolean isHome = false;
	/** 是否正在直播录制 */
	public static boolean isRecord = false;
	/** 桌面是否已启动 */
	public static boolean isAppStart = false;
	/** 点赞动画线程是否用较高的优先级 */
	public static boolean highDrawPriority = false;

	/** 登录用户 */
	public String token;
	/**
	 * Per-login data lives on the instance, unlike the addresses. userHomeOwlId is set by a screen
	 * just before it opens a user's home popup, as LiveWatchActivity does for the broadcaster.
	 */
	public String owlId;
	public String userHomeOwlId;
	public String figureUrl;
	public String backgroundUrl;
	public String nickName;
	public String userProfile;
	public String loginName;
	/** 0表示未登录，1表示登录 */
	public int loginState;
	/** 1 手机，2 QQ，3 微博，4 微信 */
	public int loginType = 1;
	public boolean weiboBind;
	public boolean weixinBind;
	public boolean qqBind;
	public boolean phoneBind;
	public boolean isLocation = true;

	/** 聊天室 websocket 地址 */
	public String socketUrl;

	/**
	 * Created in onCreate right after the first updateUrl, so both exist before any screen of the
	 * process is created.
	 */
	public DownloadStrategy downloadInstance;
	public ErrorCode errorCodeInstance;
	public Version version;
	public LiveRecordParams liveRecordParams;

	/** 接口地址，由 updateUrl 按 restUrl + "分组/名称" 生成 */
	public String url_sys_init;
	public String url_sys_version;
	public String url_sys_feedback;
	public String url_sys_device_report;
	public String url_sys_device_shutdown;
	public String url_account_login;
	public String url_account_phonecode;
	public String url_account_phoneregister;
	public String url_account_forget_pwd;
	public String url_account_update_pwd;
	public String url_account_exit;
	public String url_account_bindingphone;
	public String url_account_bindingweibo;
	public String url_account_bindingweixin;
	public String url_account_bindingqq;
	public String url_account_unbinding;
	public String url_account_setting_get;
	public String url_account_setting_update;
	public String url_account_home;
	public String url_account_update_userInfo;
	public String url_account_update_personalTag;
	public String url_account_upload_header;
	public String url_account_follow;
	public String url_account_myFollowList;
	public String url_account_followList;
	public String url_account_fansList;
	public String url_account_topList;
	public String url_live_home_one;
	public String url_live_home_two;
	public String url_live_my_subscribe_ids;
	public String url_live_subscribe;
	public String url_live_init;
	public String url_live_immediate_create;
	public String url_live_subscribe_create;
	public String url_live_start;
	public String url_live_stop;
	public String url_live_share;
	public String url_live_report;
	public String url_live_detail;
	public String searchUserUrl;
	public String recommendUserUrl;

	@Override
	public void onCreate() {
		super.onCreate();
		initDeviceInfo();

		// The first address comes from a setting; sys/init then supplies the real ones.
		String firstUrl = System.getProperty("liveshare.server", DEFAULT_REST_URL);
		// Rest and picture roots start at the same address and the socket address stays null.
		// Running this before anything else means no url_ field is null when the first request is
		// made.
		updateUrl(firstUrl, firstUrl, null);

		downloadInstance = new DownloadStrategy(this, this);
		errorCodeInstance = new ErrorCode(this);

		// appStartState is set when sys/init's addresses are saved and cleared on a normal quit,
		// so it is still set only when the process ended while the app was running: the saved
		// addresses and login are then brought back, as Welcome may not run again.
		AppDefaultUtil appDefault = AppDefaultUtil.getInstance(this, this);
		if (appDefault.getAppStartState()) {
			// The return value of getUrl is not kept; the check below reads the static restUrl and
			// picUrl, and the socketUrl field, as they stand afterwards.
			appDefault.getUrl();
			// Both roots must be non-blank to be reused. If either is blank, the first address is
			// put back for both and the socket address is cleared.
			if (StringUtil.isNotBlank(restUrl) && StringUtil.isNotBlank(picUrl)) {
				updateUrl(restUrl, picUrl, socketUrl);
			} else {
				updateUrl(firstUrl, firstUrl, null);
			}
			// Login data is restored only on this path; a fresh start leaves loginState at its
			// default 0 until a login sets it.
			appDefault.getLoginAllData();
		}
	}

	/**
	 * SERVICEVERSION keeps "1.0" when versionName is blank or the lookup fails, which is only
	 * logged. hardware is maker and model joined by one space, so maker M and model N give "M N".
	 */
	private void initDeviceInfo() {
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			if (StringUtil.isNotBlank(info.versionName)) {
				SERVICEVERSION = info.versionName;
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		hardware = Build.MANUFACTURER + " " + Build.MODEL;
	}

	/**
	 * 更新服务地址并重建所有接口地址
	 * @param restUrl 接口根地址，以 "/" 结尾
	 * @param picUrl 图片根地址
	 * @param wsUrl 聊天室 websocket 地址
	 */
	public void updateUrl(String restUrl, String picUrl, String wsUrl) {
		// The parameters shadow the static fields of the same names, hence the class-qualified
		// assignments; socketUrl is an instance field and takes wsUrl as given, null included.
		VideoApplication.restUrl = restUrl;
		VideoApplication.picUrl = picUrl;
		socketUrl = wsUrl;

		// Each endpoint is plain concatenation, so restUrl must end with "/". A root ending in
		// "/api/" makes url_sys_init end in "/api/sys/init", while "/api" would give
		// "/apisys/init".
		url_sys_init = restUrl + "sys/init";
		url_sys_version = restUrl + "sys/version";
		url_sys_feedback = restUrl + "sys/feedback";
		url_sys_device_report = restUrl + "sys/device_report";
		url_sys_device_shutdown = restUrl + "sys/device_shutdown";

		url_account_login = restUrl + "account/login";
		url_account_phonecode = restUrl + "account/phonecode";
		url_account_phoneregister = restUrl + "account/phoneregister";
		url_account_forget_pwd = restUrl + "account/forget_pwd";
		url_account_update_pwd = restUrl + "account/update_pwd";
		url_account_exit = restUrl + "account/exit";
		url_account_bindingphone = restUrl + "account/bindingphone";
		url_account_bindingweibo = restUrl + "account/bindingweibo";
		url_account_bindingweixin = restUrl + "account/bindingweixin";
		url_account_bindingqq = restUrl + "account/bindingqq";
		url_account_unbinding = restUrl + "account/unbinding";
		url_account_setting_get = restUrl + "account/setting_get";
		url_account_setting_update = restUrl + "account/setting_update";
		url_account_home = restUrl + "account/home";
		url_account_update_userInfo = restUrl + "account/update_userInfo";
		url_account_update_personalTag = restUrl + "account/update_personalTag";
		url_account_upload_header = restUrl + "account/upload_header";
		url_account_follow = restUrl + "account/follow";
		url_account_myFollowList = restUrl + "account/myFollowList";
		url_account_followList = restUrl + "account/followList";
		url_account_fansList = restUrl + "account/fansList";
		url_account_topList = restUrl + "account/topList";
		searchUserUrl = restUrl + "account/search";
		recommendUserUrl = restUrl + "account/recommend";

		// url_live_detail is the endpoint LiveWatchActivity posts a token and videoId to when it
		// loads a video.
		url_live_home_one = restUrl + "live/home_one";
		url_live_home_two = restUrl + "live/home_two";
		url_live_my_subscribe_ids = restUrl + "live/my_subscribe_ids";
		url_live_subscribe = restUrl + "live/subscribe";
		url_live_init = restUrl + "live/init";
		url_live_immediate_create = restUrl + "live/immediate_create";
		url_live_subscribe_create = restUrl + "live/subscribe_create";
		url_live_start = restUrl + "live/start";
		url_live_stop = restUrl + "live/stop";
		url_live_share = restUrl + "live/share";
		url_live_report = restUrl + "live/report";
		url_live_detail = restUrl + "live/detail";
	}
}
