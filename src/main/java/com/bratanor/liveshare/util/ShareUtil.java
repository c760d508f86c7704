/*
 * Fills the Umeng share service with one video's text, title, image and link for QQ, QZone, WeChat
 * friends, WeChat Moments and Sina Weibo, and returns the service for the caller to open. The
 * singleton keeps one UMSocialService but replaces the Activity on each getInstance call.
 * setShareContent reads strings and builds images from that Activity. The share type picks the
 * title, the message template and which picture is used, and getImageUrl turns a relative path
 * into a full address under VideoApplication.picUrl.
 */
package com.bratanor.liveshare.util;

import android.app.Activity;

import com.bratanor.liveshare.VideoApplication;
import com.bratanor.liveshare.activity.R;
import com.bratanor.liveshare.bean.Video;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

/**
 * Singleton wrapper around the Umeng share service; each call shares from the Activity it is
 * given.
 */
public class ShareUtil {
	private static final String POSTERSTARTWITH = "http://";
	private static ShareUtil shareUtil;

	private Activity activity;

	private UMSocialService mController;

	public static ShareUtil getInstance(Activity activity) {
		if (shareUtil == null) {
			shareUtil = new ShareUtil(activity);
		}
		shareUtil.activity = activity;
		return shareUtil;
	}

	private ShareUtil(Activity activity) {
		this.activity = activity;
		mController = UMServiceFactory.getUMSocialService("com.umeng.share");
	}

	/**
	 * 设置分享内容
	 */
	public UMSocialService setShareContent(Video detail, int type) {
		String content = "";
		String title = "";
		String imageUrl = "";

		// Types 1 and 4 use the plain share title; every other type uses the subscribe title.
		if (type == 1 || type == 4) {
			title = activity.getResources().getString(
					R.string.share_content_title);
		} else {
			title = activity.getResources().getString(
					R.string.share_content_title_subscribe);
		}

		String contentTmp;
		// Only type 1 includes the begin time in its text; types 2, 3 and 4 share one template. A
		// type outside 1 to 4 leaves content and image empty, while the title stays set.
		switch (type) {
		case 1:
			contentTmp = activity.getResources().getString(
					R.string.share_content_homeandorder);
			content = String.format(contentTmp, detail.getCreator(),
					detail.getBeginTime(), detail.getTitle(),
					detail.getShortUrl());
			imageUrl = getImageUrl(detail.getPoster());
			if (StringUtil.isNotBlank(detail.getTitle())) {
				// Example: a video title "Final" turns the share title into the base title
				// followed by "：Final"; a blank title leaves the base title alone.
				title += "：" + detail.getTitle();
			}
			break;

		case 2:
			contentTmp = activity.getResources().getString(
					R.string.share_content_live);
			content = String.format(contentTmp, detail.getCreator(),
					detail.getTitle(), detail.getShortUrl());
			imageUrl = getImageUrl(detail.getPoster());
			if (StringUtil.isNotBlank(detail.getTitle())) {
				title += "：" + detail.getTitle();
			}
			break;

		case 3:
			contentTmp = activity.getResources().getString(
					R.string.share_content_live);
			content = String.format(contentTmp, detail.getCreator(),
					detail.getTitle(), detail.getShortUrl());
			// Type 3 shares the figure picture instead of the poster.
			imageUrl = getImageUrl(detail.getFigureUrl());
			if (StringUtil.isNotBlank(detail.getTitle())) {
				title += "：" + detail.getTitle();
			}
			break;

		case 4:
			contentTmp = activity.getResources().getString(
					R.string.share_content_live);
			content = String.format(contentTmp, detail.getCreator(),
					detail.getTitle(), detail.getShortUrl());
			imageUrl = getImageUrl(detail.getPoster());
			if (StringUtil.isNotBlank(detail.getTitle())) {
				title += "：" + detail.getTitle();
			}
			break;
		}

		// 添加QQ平台
		UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(activity,
				"YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
		// A new handler bound to the current Activity is created and added to the SDK on every
		// call.
		qqSsoHandler.addToSocialSDK();

		// 参数1为当前Activity，参数2为开发者在QQ互联申请的APP ID，参数3为开发者在QQ互联申请的APP kEY.
		QQShareContent qqShareContent = new QQShareContent();
		if (StringUtil.isNotBlank(imageUrl)) {
			qqShareContent.setShareImage(new UMImage(activity, imageUrl));
		}
		qqShareContent.setShareContent(content);
		qqShareContent.setTitle(title);
		qqShareContent.setTargetUrl(detail.getShortUrl());
		mController.setShareMedia(qqShareContent);

		// qzone分享内容
		QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(activity,
				"YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
		qZoneSsoHandler.addToSocialSDK();
		QZoneShareContent qzone = new QZoneShareContent();
		if (StringUtil.isNotBlank(imageUrl)) {
			qzone.setShareImage(new UMImage(activity, imageUrl));
		}
		qzone.setShareContent(content);
		qZoneSsoHandler.setTargetUrl(detail.getShortUrl());
		qzone.setTitle(title);
		mController.setShareContent(content);

		// Renren and Tencent Weibo are taken out of the platform list offered to the user.
		mController.getConfig().removePlatform(SHARE_MEDIA.RENREN,
				SHARE_MEDIA.TENCENT);

		// 添加微信平台
		UMWXHandler wxHandler = new UMWXHandler(activity,
				"YOUR_WX_APP_ID", "YOUR_WX_APP_SECRET");
		wxHandler.addToSocialSDK();

		// 设置微信好友分享内容
		WeiXinShareContent weixinContent = new WeiXinShareContent();
		// 设置分享图片
		if (StringUtil.isNotBlank(imageUrl)) {
			weixinContent.setShareImage(new UMImage(activity, imageUrl));
		}
		weixinContent.setTitle(title);
		// 设置分享内容
		weixinContent.setShareContent(content);
		// 设置分享跳转URL
		weixinContent.setTargetUrl(detail.getShortUrl());
		mController.setShareMedia(weixinContent);
		// 设置朋友圈分享的内容

		UMWXHandler wxCircleHandler = new UMWXHandler(activity,
				"YOUR_WX_APP_ID", "YOUR_WX_APP_SECRET");
		// This second WeChat handler is marked for Moments, so friends and Moments each get their
		// own content object.
		wxCircleHandler.setToCircle(true);
		wxCircleHandler.addToSocialSDK();

		CircleShareContent circleMedia = new CircleShareContent();
		if (StringUtil.isNotBlank(imageUrl)) {
			circleMedia.setShareImage(new UMImage(activity, imageUrl));
		}
		circleMedia.setTitle(title);
		circleMedia.setShareContent(content);
		circleMedia.setTargetUrl(detail.getShortUrl());
		mController.setShareMedia(circleMedia);

		// sina分享内容
		mController.getConfig().setSsoHandler(new SinaSsoHandler());

		// 微博分享
		SinaShareContent sinaShareContent = new SinaShareContent();
		// 设置分享图片
		if (StringUtil.isNotBlank(imageUrl)) {
			sinaShareContent.setShareImage(new UMImage(activity, imageUrl));
		}
		// The Sina content gets no title, only text, link and image.
		sinaShareContent.setShareContent(content);
		sinaShareContent.setTargetUrl(detail.getShortUrl());
		mController.setShareMedia(sinaShareContent);
		// The caller opens the share panel with the returned service; the same instance comes back
		// on every call.
		return mController;
	}

	/**
	 * 得到海报的路径
	 */
	private String getImageUrl(String imageUrl) {

		// A missing path becomes an empty string, which the callers treat as no image.
		if (imageUrl == null) {
			imageUrl = "";
			return imageUrl;
		}
		if (!imageUrl.startsWith(POSTERSTARTWITH) && !imageUrl.startsWith("https://")) {
			imageUrl = VideoApplication.picUrl + imageUrl;
		}

		return imageUrl;
	}
}
