/*
 * Runs the screen where a logged-in user starts a live broadcast, either at once or as a scheduled
 * one. On open it fetches a share URL in the background with LiveShareParamTask(0). Either button
 * re-fetches that URL when it is still blank, then continues through startAcitvityType. Type 1
 * asks the server to create the live and opens LiveRecordActivity with the returned Video. Type 2
 * opens LiveOrderActivity for a result. The fields title and shareUrl are shared between the click
 * handlers, the background tasks and the intents they build.
 */
package com.bratanor.liveshare.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.google.gson.reflect.TypeToken;
import com.bratanor.liveshare.VideoApplication;
import com.bratanor.liveshare.bean.SuperModel;
import com.bratanor.liveshare.bean.Video;
import com.bratanor.liveshare.customeView.MyGifViewScreen;
import com.bratanor.liveshare.httprequest.HttpRequestType;
import com.bratanor.liveshare.util.BaseTools;
import com.bratanor.liveshare.util.NetLocation;
import com.bratanor.liveshare.util.NetworkUtil;
import com.bratanor.liveshare.util.StringUtil;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * 直播首界面
 * 
 * 
 */
public class LiveIndexActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "LiveIndexActivity";
    private Context mContext;
    private Activity mActivity;
    private VideoApplication application;
    /**
     * Re-read from the EditText on every click. LiveNowCreateTask reads it on its worker thread,
     * and it is also put into the LiveOrderActivity intent.
     */
    private String title;
    /**
     * Filled by LiveShareParamTask. While it is blank, both buttons fetch it first instead of
     * going straight on.
     */
    private String shareUrl;
    private Button live_index_order;
    private Button live_index_now;
    private ImageButton live_index_close;
    private EditText live_index_title;
    /**
     * The default text from the title resource. A title equal to it counts as empty.
     */
    private String contentDefault;
    private RelativeLayout loading_data_gif_rl;
    private RelativeLayout loading_data_gif_root;
    private MyGifViewScreen live_index_gif;
    /**
     * Stays null when application.isLocation is false. LiveNowCreateTask then sends empty
     * coordinate and location values.
     */
    private NetLocation netLocation;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.live_index_activity);
        mContext = this;
        mActivity = this;
        application = (VideoApplication) getApplicationContext();

        // Only a token with loginState 1 lets the screen open; any other case goes to
        // LoginActivity and finishes this activity, so initView never runs and the buttons stay
        // null.
        if (!StringUtil.isBlank(application.token) && application.loginState == 1) {
            if (application.isLocation) {
                netLocation = NetLocation.getInstance(mActivity);
            } else {
                netLocation = null;
            }
            // Type 0 only prefetches: its onPostExecute does nothing, so a failure here stays
            // silent. A later click fetches again because shareUrl is still blank.
            new LiveShareParamTask(0).execute();
            initView();
            initListener();
        } else {
            startActivity(new Intent(mContext, LoginActivity.class));
            finish();
        }
    }

    private void initListener() {
        live_index_order.setOnClickListener(this);
        live_index_now.setOnClickListener(this);
        live_index_close.setOnClickListener(this);
    }

    private void initView() {
        live_index_order = (Button) findViewById(R.id.live_index_order);
        live_index_now = (Button) findViewById(R.id.live_index_now);
        live_index_close = (ImageButton) findViewById(R.id.live_index_close);
        live_index_title = (EditText) findViewById(R.id.live_index_title);
        contentDefault = getString(R.string.live_index_title);
        loading_data_gif_rl = (RelativeLayout) findViewById(R.id.loading_data_gif_rl);
        loading_data_gif_root = (RelativeLayout) findViewById(R.id.loading_data_gif_root);

        live_index_gif = (MyGifViewScreen) findViewById(R.id.live_index_gif);
        live_index_gif.setResourceAndSize(getResources().getDimension(R.dimen.live_index_gif_width), getResources()
                .getDimension(R.dimen.live_index_gif_height), R.drawable.gif_live_index);
        // Starts enabled. onClick disables it during an immediate start, and each failure path in
        // the tasks enables it again.
        live_index_now.setEnabled(true);

    }

    @Override
    public void onClick(View view) {
        // Read before the switch so that both buttons act on the current text.
        title = live_index_title.getText().toString().trim();
        switch (view.getId()) {
            case R.id.live_index_order:
                // A scheduled live needs a real title. Blank text, or text equal to the default,
                // only shows a tip.
                if (StringUtil.isBlank(title) || title.equals(contentDefault)) {
                    showMessage(getString(R.string.live_index_tip));
                } else {
                    // 预告直播
                    if (NetworkUtil.isNetworkAvailable(LiveIndexActivity.this)) {
                        if (StringUtil.isBlank(shareUrl)) {
                            // The task's onPostExecute calls startAcitvityType(2) once the URL
                            // arrives. It hides the loading view and re-enables live_index_now
                            // when the URL does not arrive.
                            new LiveShareParamTask(2).execute();
                        } else {
                            startAcitvityType(2);
                        }
                    } else {
                        showMessage(getString(R.string.network_invalide));
                    }
                }

                break;
            case R.id.live_index_now:
                // An immediate live is allowed without a title. The default text is sent as an
                // empty string.
                if (StringUtil.isBlank(title) || title.equals(contentDefault)) {
                    title = "";
                }
                // 立即直播
                if (NetworkUtil.isNetworkAvailable(LiveIndexActivity.this)) {
                    // The loading view and the disabled button block a second tap until the create
                    // request either opens the record screen or fails.
                    showLoadingDataGif(loading_data_gif_rl, loading_data_gif_root);
                    live_index_now.setEnabled(false);
                    if (StringUtil.isBlank(shareUrl)) {
                        new LiveShareParamTask(1).execute();
                    } else {
                        startAcitvityType(1);
                    }

                } else {
                    showMessage(getString(R.string.network_invalide));
                }

                break;
            case R.id.live_index_close:
                finish();
                break;
        }
    }

    // 1：立即直播；2：预告直播
    private void startAcitvityType(int type) {
        // Any value other than 1 or 2 does nothing. Type 2 hides the loading view itself because
        // no request follows it here.
        if (type == 1) {
            new LiveNowCreateTask().execute();
        } else if (type == 2) {
            cancelLoadingDataGif(loading_data_gif_rl, loading_data_gif_root);
            Intent it = new Intent();
            it.setClass(mContext, LiveOrderActivity.class);
            it.putExtra("live_title_key", title);
            it.putExtra("live_shareurl_key", shareUrl);
            startActivityForResult(it, 1);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cancelLoadingDataGif(loading_data_gif_rl, loading_data_gif_root);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is not checked. RESULT_OK closes this screen as well. RESULT_CANCELED
        // with live_order_back_key 2 fetches a new share URL, and any other back value keeps the
        // old one.
        if (RESULT_OK == resultCode) {
            finish();
        } else if (resultCode == RESULT_CANCELED) {// 取消后刷新分享url
            if (null != data) {
                int backValue = data.getIntExtra("live_order_back_key", 0);
                if (backValue == 2) {
                    new LiveShareParamTask(0).execute();
                }
            }
        }

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On a down event, the soft keyboard is hidden when BaseTools.isShouldHideInput says so
        // for the focused view. The event is then handled by the default dispatch.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (BaseTools.isShouldHideInput(v, ev)) {
                InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
            return super.dispatchTouchEvent(ev);
        }
        // 先交给窗口分发，未处理时交给onTouchEvent
        if (getWindow().superDispatchTouchEvent(ev)) {
            return true;
        }
        return onTouchEvent(ev);
    }

    /**
     * 立即直播数据
     * 
     */
    private class LiveNowCreateTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * The server's data for the created live. It stays null when the reply has no data.
         */
        private Video video;
        /**
         * Set only when the request throws. It is then shown by onPostExecute.
         */
        private String errorString;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @SuppressWarnings("unchecked")
        @Override
        protected Boolean doInBackground(Void... params) {
            Map<String, Object> sendParams = new HashMap<String, Object>();
            sendParams.put("token", application.token);
            sendParams.put("title", title);
            // The server takes the share URL under the key shortUrl.
            sendParams.put("shortUrl", shareUrl);

            // The coordinate is "latitude,longitude". For example, latitude 31.2 and longitude
            // 121.5 give "31.2,121.5".
            if (null != netLocation && null != netLocation.getLoaction()) {
                sendParams.put("coordinate",
                        netLocation.getLoaction().getLatitude() + "," + netLocation.getLoaction().getLongitude());
                sendParams.put("location", netLocation.getLoaction().getAddress());
            } else {
                sendParams.put("coordinate", "");
                sendParams.put("location", "");
            }

            // The anonymous TypeToken subclass keeps the generic type SuperModel<Video> so that
            // the reply can be parsed into it.
            Type type = new TypeToken<SuperModel<Video>>() {
            }.getType();
            try {
                SuperModel<Video> superModel = (SuperModel<Video>) application.downloadInstance.download(
                        application.url_live_immediate_create, sendParams, HttpRequestType.Post, type);
                // A reply without data still returns true. onPostExecute then takes the failure
                // branch because video is still null.
                if (superModel != null) {
                    if (superModel.getData() != null) {
                        video = superModel.getData();
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                errorString = application.errorCodeInstance.getErrorString(e);
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            super.onPostExecute(result);
            // Success needs both a finished request and a Video. The record screen is opened only
            // when the push stream URL is not blank as well.
            if (result && video != null) {
                if (StringUtil.isBlank(video.getPushStreamUrl())) {
                    cancelLoadingDataGif(loading_data_gif_rl, loading_data_gif_root);
                    live_index_now.setEnabled(true);
                    showMessage(R.string.server_data_error);
                } else {
                    Intent it = new Intent();
                    it.setClass(mContext, LiveRecordActivity.class);
                    Bundle extras = new Bundle();
                    // Live type 1 is set on the Video before it is serialized into the extras for
                    // LiveRecordActivity. This screen then finishes.
                    video.setLiveType(1);
                    extras.putSerializable("live_object_key", video);
                    it.putExtras(extras);
                    startActivity(it);
                    mActivity.finish();
                }

            } else {
                cancelLoadingDataGif(loading_data_gif_rl, loading_data_gif_root);
                live_index_now.setEnabled(true);
                showMessage(errorString);

            }
        }
    }

    /**
     * 分享url
     * 
     * 
     */
    private class LiveShareParamTask extends AsyncTask<Void, Void, Boolean> {

        private String errorString;
        /**
         * 0 means prefetch only, 1 means immediate live and 2 means scheduled live. This is the
         * value passed to startAcitvityType when the fetch succeeds.
         */
        private int type;

        public LiveShareParamTask(int type) {
            this.type = type;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected Boolean doInBackground(Void... params) {
            Map<String, Object> sendParams = new HashMap<String, Object>();
            sendParams.put("token", application.token);
            // This local variable hides the field of the same name inside doInBackground.
            // onPostExecute still reads the field.
            Type type = new TypeToken<SuperModel<String>>() {
            }.getType();
            try {
                SuperModel<String> superModel = (SuperModel<String>) application.downloadInstance.download(
                        application.url_live_init, sendParams, HttpRequestType.Post, type);
                if (superModel != null) {
                    if (superModel.getData() != null) {
                        // Only non-null data replaces shareUrl, so an empty reply keeps the
                        // earlier value.
                        shareUrl = superModel.getData();
                    }

                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                errorString = application.errorCodeInstance.getErrorString(e);
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            super.onPostExecute(result);
            if (type != 0) {
                // A request that succeeded but left shareUrl blank is handled like an error.
                if (!result || StringUtil.isBlank(shareUrl)) {
                    cancelLoadingDataGif(loading_data_gif_rl, loading_data_gif_root);
                    live_index_now.setEnabled(true);
                    showMessage(errorString);
                } else {
                    startAcitvityType(type);
                }
            }
        }
    }
}
