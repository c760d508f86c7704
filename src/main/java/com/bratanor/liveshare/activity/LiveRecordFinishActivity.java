/*
 * Shows the host's summary after a broadcast ends. It reads the video id and the viewer count from
 * the intent and starts StopRecordTask to tell the server to stop. Meanwhile it shows the user's
 * avatar, nickname and template labels from VideoApplication, with the "#" placeholders filled by
 * local defaults. When the stop reply carries data, the viewer and point texts are overwritten
 * with the server's figures. It also sends a broadcast so that the home screen refreshes or shows
 * again.
 */
package com.bratanor.liveshare.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.bratanor.liveshare.VideoApplication;
import com.bratanor.liveshare.bean.LiveFinish;
import com.bratanor.liveshare.bean.SuperModel;
import com.bratanor.liveshare.httprequest.HttpRequestType;
import com.bratanor.liveshare.util.StringUtil;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * 直播结束页面
 * 
 * 
 */
public class LiveRecordFinishActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "LiveRecordFinishActivity";
    private VideoApplication application;
    /**
     * A shared ImageLoader instance, used with the options built in onCreate.
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private String videoId;
    /**
     * The viewer count as a string from the intent. initView sets it to "0" when it is blank.
     */
    private String viewerTotal;
    private ImageView live_record_finish_head_img;
    private TextView live_record_finish_nick;
    private TextView live_record_finish_viewers;
    private TextView live_record_finish_label;
    private TextView live_record_finish_points;
    private ImageButton live_record_finish_home;
    private DisplayImageOptions options;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.live_record_finish_activity);
        application = (VideoApplication) getApplication();
        mContext = this;
        // Images are cached in memory and on disk and drawn with a corner radius of 300.
        options = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc()
                .displayer(new RoundedBitmapDisplayer(300)).build();

        Intent it = getIntent();
        videoId = it.getStringExtra("live_id_key");
        viewerTotal = it.getStringExtra("live_viewer_count_key");
        // Started before initView, but onPostExecute runs on the main thread after onCreate
        // returns, so the views it writes are already found.
        new StopRecordTask().execute();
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
        live_record_finish_home.setOnClickListener(this);
    }

    private void initView() {
        live_record_finish_head_img = (ImageView) findViewById(R.id.live_record_finish_head_img);
        live_record_finish_nick = (TextView) findViewById(R.id.live_record_finish_nick);
        live_record_finish_viewers = (TextView) findViewById(R.id.live_record_finish_viewers);
        live_record_finish_label = (TextView) findViewById(R.id.live_record_finish_label);
        live_record_finish_points = (TextView) findViewById(R.id.live_record_finish_points);
        live_record_finish_home = (ImageButton) findViewById(R.id.live_record_finish_home);

        if (!StringUtil.isBlank(application.figureUrl)) {
            imageLoader.displayImage(getImageUrl(application.figureUrl), live_record_finish_head_img, options);
        }
        live_record_finish_nick.setText(application.nickName);
        if (StringUtil.isBlank(viewerTotal)) {
            viewerTotal = "0";
        }
        live_record_finish_viewers.setText(viewerTotal);

        if (StringUtil.isNotBlank(VideoApplication.viewerStr)) {
            live_record_finish_label.setText(VideoApplication.viewerStr.replace("#", ""));
        }
        if (StringUtil.isNotBlank(VideoApplication.pointStr)) {
            // The "#" in the points template shows as "0" until the server replies. For example,
            // "got # pts" shows "got 0 pts" at first, and "got 12 pts" after the reply if
            // getPoints returns "12".
            live_record_finish_points.setText(VideoApplication.pointStr.replace("#", "0"));
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.live_record_finish_home:
                finish();
                break;

        }

    }

    /**
     * 停止录制
     * 
     */
    private class StopRecordTask extends AsyncTask<Void, Void, Boolean> {

        private LiveFinish liveFinish;

        @SuppressWarnings("unchecked")
        @Override
        protected Boolean doInBackground(Void... params) {
            Map<String, Object> requestParams = new HashMap<String, Object>();
            requestParams.put("token", application.token);
            requestParams.put("videoId", videoId);
            Type type = new TypeToken<SuperModel<LiveFinish>>() {
            }.getType();
            try {
                SuperModel<LiveFinish> superModel = (SuperModel<LiveFinish>) application.downloadInstance.download(
                        application.url_live_stop, requestParams, HttpRequestType.Post, type);
                if (superModel != null) {
                    // Any thrown error returns false, but onPostExecute looks only at liveFinish.
                    // A failed or empty reply therefore leaves the defaults from initView on
                    // screen.
                    liveFinish = superModel.getData();
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (null != liveFinish) {
                live_record_finish_viewers.setText(liveFinish.getViewers());
                if (StringUtil.isNotBlank(VideoApplication.viewerStr)) {
                    // The viewer label is set again with its placeholder removed, the same text
                    // initView sets.
                    live_record_finish_label.setText(VideoApplication.viewerStr.replace("#", ""));
                }
                if (StringUtil.isNotBlank(VideoApplication.pointStr)) {
                    live_record_finish_points.setText(VideoApplication.pointStr.replace("#", liveFinish.getPoints()));
                }

            }
        }
    }
}
