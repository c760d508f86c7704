/*
 * Shows a viewer the end screen of a live they were watching. The data comes from the Video passed
 * in the intent. It fills in the host's avatar, name, viewer count and an optional tag link, and
 * it sets the follow button icon through mFollowInterface. A tap on follow runs MyFollowOpera with
 * that same callback, so the icon is recomputed from the static list of followed ids after the
 * request. It also sends a broadcast so that the home screen refreshes or shows again.
 */
package com.bratanor.liveshare.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.bratanor.liveshare.VideoApplication;
import com.bratanor.liveshare.bean.Video;
import com.bratanor.liveshare.datainterface.FollowInterface;
import com.bratanor.liveshare.util.MyFollowOpera;
import com.bratanor.liveshare.util.StringUtil;

/**
 * 观看直播结束
 * 
 * 
 */
public class LiveWatchFinishActivity extends BaseActivity implements View.OnClickListener {

    private VideoApplication application;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private ImageView live_watch_finish_head_img;
    private ImageButton live_watch_finish_attent_img;
    private TextView live_watch_finish_nick;
    private TextView live_watch_finish_viewers;
    private TextView live_watch_finish_label;
    private TextView live_watch_finish_title;
    private ImageButton live_watch_finish_home;
    /**
     * Taken from the intent in onCreate. The click handlers and the follow callback use it without
     * a null check.
     */
    private Video video;
    private Activity mActivity;
    private DisplayImageOptions options;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.live_watch_finish_activity);
        mContext = this;
        mActivity = this;
        application = (VideoApplication) getApplicationContext();
        // Avatars are cached in memory and on disk and drawn with a corner radius of 300.
        options = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc()
                .displayer(new RoundedBitmapDisplayer(300)).build();
        video = (Video) getIntent().getSerializableExtra("live_object_key");
        initView();
        initListener();
        // 通知首页刷新
        if (VideoApplication.isHome) {
            sendBroadcast(new Intent("com.stv.refresh.home"));
        } else {
            sendBroadcast(new Intent("com.stv.desktop.show.home"));
        }
    }

    private void initListener() {
        live_watch_finish_attent_img.setOnClickListener(this);
        live_watch_finish_home.setOnClickListener(this);

    }

    private void initView() {
        live_watch_finish_head_img = (ImageView) findViewById(R.id.live_watch_finish_head_img);
        live_watch_finish_attent_img = (ImageButton) findViewById(R.id.live_watch_finish_attent_img);
        live_watch_finish_nick = (TextView) findViewById(R.id.live_watch_finish_nick);
        live_watch_finish_viewers = (TextView) findViewById(R.id.live_watch_finish_viewers);
        live_watch_finish_label = (TextView) findViewById(R.id.live_watch_finish_label);
        live_watch_finish_title = (TextView) findViewById(R.id.live_watch_finish_title);
        live_watch_finish_home = (ImageButton) findViewById(R.id.live_watch_finish_home);

        // When StringUtil.isBlank reports the Video as blank, only the follow button is hidden.
        // The other views keep their layout defaults.
        if (StringUtil.isBlank(video)) {
            live_watch_finish_attent_img.setVisibility(View.GONE);
        } else {
            if (!StringUtil.isBlank(video.getFigureUrl())) {
                imageLoader.displayImage(getImageUrl(video.getFigureUrl()), live_watch_finish_head_img, options);
            }
            live_watch_finish_nick.setText(video.getCreator());
            live_watch_finish_viewers.setText(video.getViewerCount());
            // The button shows whether the host is followed already, as after a follow.
            mFollowInterface.followOpera(0);
            if (StringUtil.isNotBlank(VideoApplication.viewerStr)) {
                live_watch_finish_label.setText(VideoApplication.viewerStr.replace("#", ""));
            }

            // The tag becomes clickable only when both its name and its URL are set. Without the
            // listener, the title case in onClick never runs.
            if (StringUtil.isNotBlank(video.getTagName()) && StringUtil.isNotBlank(video.getTagUrl())) {
                live_watch_finish_title.setText(video.getTagName());
                live_watch_finish_title.setOnClickListener(this);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.live_watch_finish_attent_img:

                // The host's owlId is sent along with mFollowInterface, which receives the outcome
                // of the follow request.
                new MyFollowOpera(application, mActivity, video.getOwlId(), mFollowInterface).execute();
                break;
            case R.id.live_watch_finish_title:
                if (StringUtil.isNotBlank(video.getTagUrl())) {
                    // The tag URL opens in whatever app handles ACTION_VIEW for it.
                    Uri uri = Uri.parse(video.getTagUrl());
                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(it);
                }
                break;
            case R.id.live_watch_finish_home:

                finish();
                break;

        }
    }

    // 关注失败或者成功接口
    FollowInterface mFollowInterface = new FollowInterface() {
        @Override
        public void followOpera(int operation) {
            // The operation code is ignored. The icon depends only on whether the host's owlId is
            // in the static list of followed ids, and a null list counts as not followed.
            if (VideoApplication.myAttentionOwlIds != null
                    && VideoApplication.myAttentionOwlIds.contains(video.getOwlId())) {
                // 已关注
                live_watch_finish_attent_img.setImageResource(R.drawable.btn_attent_ok);
            } else {
                // 未关注
                live_watch_finish_attent_img.setImageResource(R.drawable.btn_attent_add);
            }
        }

        @Override
        public void followFail(int operation) {

        }
    };

}
