/*
 * Binds a phone number to the signed-in account: the user types a number, asks for a verification
 * code, then saves the number and code. The get-code button validates the number and runs
 * PhoneCode, which starts a 60-second Timer countdown whose ticks the main-thread handler turns
 * into button labels. The save text repeats the checks, also requires a code, and, when a network
 * is available, runs BindInfo, which posts number, code and token and finishes with RESULT_OK on
 * success. onDestroy hands any remaining countdown to AppDefaultUtil, and onResume restores one
 * from preferences, so reopening the screen does not reset the wait.
 */
package com.bratanor.liveshare.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.bratanor.liveshare.VideoApplication;
import com.bratanor.liveshare.bean.SuperModel;
import com.bratanor.liveshare.customeView.HuzAlertDialog;
import com.bratanor.liveshare.httprequest.HttpRequestType;
import com.bratanor.liveshare.util.AppDefaultUtil;
import com.bratanor.liveshare.util.BaseTools;
import com.bratanor.liveshare.util.NetworkUtil;
import com.bratanor.liveshare.util.PreferenceUtil;
import com.bratanor.liveshare.util.StringUtil;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/***
 * 绑定手机界面
 */
public class BindPhoneActivity extends BaseActivity implements View.OnClickListener
{
    private static final String TAG = "BindPhoneActivity";

    private TextView bind_phone_prompts, head_title, head_right_txt, head_back;

    private EditText et_phone, et_captcha;

    private Button send_code;

    private AlertDialog.Builder bd;

    private VideoApplication application;

    private RelativeLayout loading_data_gif_rl;

    private RelativeLayout loading_data_gif_root;

    private Context mContext;

    private String captcha, phone;

    /**
     * Seconds left in the countdown; the timer thread reads and decrements it while the UI thread
     * resets it and onDestroy reads it, hence volatile.
     */
    private volatile int time;

    /**
     * Stays null until a countdown starts, and is nulled again only when PhoneCode fails; onResume
     * restores a saved countdown only while it is null.
     */
    private Timer timer;
    /**
     * The first entry names the preferences file that onResume reads the countdown end time from.
     */
    String[] shareKey;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler()
    {
        // Runs on the main thread, since the handler is created there, so it may touch the button;
        // msg.what is the seconds left. A 60-second countdown posts 60, 59, … 0, and 0 re-enables
        // the button and stops the timer.
        public void handleMessage(android.os.Message msg)
        {
            if (0 == msg.what) {
                send_code.setEnabled(true);
                send_code.setText(getString(R.string.register_code_again));
                timer.cancel();
            } else {
                // For example, msg.what 59 gives the "get again" label followed by "(59)".
                send_code.setText(getString(R.string.register_code_get_again) + "(" + msg.what + ")");
            }

        };
    };

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bind_phone_activity);
        application = (VideoApplication) getApplication();
        mContext = this;
        bd = new HuzAlertDialog.Builder(mContext);
        // Loaded here because onResume, which runs after onCreate, needs it.
        shareKey = mContext.getResources().getStringArray(R.array.share_perference_key);
        initView();
        initListener();

    }

    /**
     * 初始化View
     */
    private void initView()
    {
        head_back = (TextView) findViewById(R.id.head_back);
        head_back.setVisibility(View.VISIBLE);

        head_title = (TextView) findViewById(R.id.head_title_txt);
        head_title.setText(R.string.my_settings_bind_phone);
        head_title.setVisibility(View.VISIBLE);

        head_right_txt = (TextView) findViewById(R.id.head_right_txt);
        head_right_txt.setText(R.string.data_save);
        head_right_txt.setVisibility(View.VISIBLE);

        loading_data_gif_rl = (RelativeLayout) findViewById(R.id.loading_data_gif_rl);
        loading_data_gif_root = (RelativeLayout) findViewById(R.id.loading_data_gif_root);

        bind_phone_prompts = (TextView) findViewById(R.id.bind_phone_prompts);
        et_phone = (EditText) findViewById(R.id.et_bind_phonename);
        et_captcha = (EditText) findViewById(R.id.et_bind_code);
        send_code = (Button) findViewById(R.id.bind_code_get);

    }

    /**
     * 初始化监听
     */
    private void initListener()
    {
        head_back.setOnClickListener(this);
        head_right_txt.setOnClickListener(this);
        send_code.setOnClickListener(this);
    }

    public void onClick(View v)
    {
        switch (v.getId()) {

            case R.id.head_back:
                // Leaving by the back text reports RESULT_CANCELED to the caller.
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.head_right_txt:
                completeData();
                break;
            case R.id.bind_code_get:
                obtainCode();
                break;

            default:
                break;
        }

    }

    /**
     * 获取验证码
     */
    private void obtainCode()
    {
        // Checks run in a fixed order: empty, then fewer than 11 characters, then
        // StringUtil.isPhone; for example "1380013" has 7 characters and stops at the length
        // prompt. The prompt is hidden only when all checks pass.
        phone = et_phone.getText().toString().trim();
        bind_phone_prompts.setVisibility(View.VISIBLE);
        if ("".equals(phone)) {
            bind_phone_prompts.setText(getString(R.string.register_phone_alert));
        } else if (phone.length() < 11) {
            bind_phone_prompts.setText(getString(R.string.register_phonenumlen_alert));
        } else if (!StringUtil.isPhone(phone)) {
            bind_phone_prompts.setText(getString(R.string.register_phonenum_format));
        } else {
            bind_phone_prompts.setVisibility(View.GONE);
            new PhoneCode().execute();
        }

    }

    /**
     * 完成资料
     */
    private void completeData()
    {
        // Same number checks as obtainCode, plus a non-empty code; the request is sent only with a
        // working network, otherwise the shared dialog builder shows the network error.
        captcha = et_captcha.getText().toString().trim();
        phone = et_phone.getText().toString().trim();

        bind_phone_prompts.setVisibility(View.VISIBLE);
        if ("".equals(phone)) {
            bind_phone_prompts.setText(getString(R.string.register_phone_alert));
        } else if (phone.length() < 11) {
            bind_phone_prompts.setText(getString(R.string.register_phonenumlen_alert));
        } else if (!StringUtil.isPhone(phone)) {
            bind_phone_prompts.setText(getString(R.string.register_phonenum_format));
        } else if ("".equals(captcha)) {
            bind_phone_prompts.setText(getString(R.string.register_code_alert));
        } else {
            bind_phone_prompts.setVisibility(View.GONE);
            if (NetworkUtil.isNetworkAvailable(this)) {
                new BindInfo().execute();
            } else {
                bd.setMessage(R.string.network_invalide);
                bd.setNegativeButton(R.string.dialog_ok, null);
                bd.show();
            }

        }
    }

    /**
     * 隐藏键盘
     */
    private void hideInputManager()
    {
        // Called from BindInfo.onPreExecute so the keyboard is gone before the loading overlay
        // appears.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // A countdown still running (back from a pause) goes on as it is.
        if (timer == null && shareKey != null && shareKey.length > 0) {
            // Reads the stored countdown end time, in milliseconds since the epoch, from the
            // preferences file named by shareKey[0].
            PreferenceUtil perferenceUtil = PreferenceUtil.getInstance(this, shareKey[0]);
            long time = System.currentTimeMillis();
            // Defaulting to the current time makes a missing value mean zero seconds left.
            long perferenceTime = perferenceUtil.getLong("bindPhoneTime", time);
            boolean perferenceClose = perferenceUtil.getBoolean("bindPhoneClose", true);
            // The millisecond difference is cast, then divided; an end time 45,500 ms ahead gives
            // 45 seconds, and one in the past gives zero or less.
            this.time = (int) (perferenceTime - time) / 1000;
            // A positive remainder means a wait is still running: the button stays disabled and
            // ticking resumes from that number, the first tick posted at once.
            if (this.time > 0) {
                send_code.setEnabled(false);
                timer = new Timer();
                timer.schedule(new TimerTask()
                {
                    public void run()
                    {
                        handler.sendEmptyMessage(BindPhoneActivity.this.time--);
                    }
                }, 0, 1000);
            } else {
                this.time = 0;
                send_code.setEnabled(true);
                // bindPhoneClose, true when absent, chooses between the first-time "get code"
                // label and the "get again" label.
                if (perferenceClose) {
                    send_code.setText(getString(R.string.register_code_get));
                } else {
                    send_code.setText(getString(R.string.register_code_again));
                }

            }
        }

    }

    /**
     * Stops the timer so no ticks reach the handler after destruction.
     */
    protected void onDestroy()
    {
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
        }
        AppDefaultUtil saveInstance = AppDefaultUtil.getInstance(application, BindPhoneActivity.this);
        // Passes the absolute end of the wait, for example 30 seconds left gives now + 30,000 ms,
        // with false; with no wait left it passes the current time with true.
        if (time > 0) {
            saveInstance.saveBindingPhoneTime(System.currentTimeMillis() + time * 1000, false);
        } else {
            saveInstance.saveBindingPhoneTime(System.currentTimeMillis(), true);
        }

    }

    /**
     * Sends the binding request off the main thread and reports one of two result codes to
     * onPostExecute.
     */
    private class BindInfo extends AsyncTask<Void, Void, Integer>
    {
        private final int STATE_FINISH = 0;

        private final int STATE_EXCEPTION = 1;

        private String errorString;

        /**
         * Hides the keyboard and shows the loading overlay; onPostExecute removes the overlay on
         * both outcomes.
         */
        protected void onPreExecute()
        {
            super.onPreExecute();
            hideInputManager();
            showLoadingDataGif(loading_data_gif_rl, loading_data_gif_root);

        }

        @Override
        protected Integer doInBackground(Void... s)
        {
            Map<String, Object> param = new HashMap<String, Object>();
            param.put("telNum", phone);
            param.put("verifyCode", captcha);
            param.put("token", application.token);
            try {
                // Success means only that download threw nothing; any exception is turned into a
                // readable message by errorCodeInstance and becomes STATE_EXCEPTION.
                application.downloadInstance.download(application.url_account_bindingphone, param, HttpRequestType.Post,
                        null);
            } catch (Exception e) {
                errorString = application.errorCodeInstance.getErrorString(e);
                Log.d(TAG, e.getMessage(), e);
                return STATE_EXCEPTION;
            }
            return STATE_FINISH;
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            super.onPostExecute(result);
            cancelLoadingDataGif(loading_data_gif_rl, loading_data_gif_root);
            switch (result) {
                case STATE_FINISH:
                    reflushData();
                    break;

                case STATE_EXCEPTION:
                    // No dialog is shown once the activity is finishing; the builder is created
                    // again if it is null.
                    if (!isFinishing()) {
                        if (bd == null) {
                            bd = new HuzAlertDialog.Builder(mContext);
                        }
                        bd.setMessage(errorString);
                        bd.setNegativeButton(R.string.dialog_ok, null);
                        bd.show();
                    }

                    break;
                default:
                    break;
            }

        }

        /**
         * 刷新数据
         */
        private void reflushData()
        {
            // Records the phone as bound, returns RESULT_OK to the caller and closes the screen.
            AppDefaultUtil.getInstance(application, mContext).savePhoneBind(true);
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Requests a verification code for the entered number while the on-screen countdown runs.
     */
    private class PhoneCode extends AsyncTask<Void, Void, Integer>
    {
        private final int STATE_FINISH = 0;

        private final int STATE_EXCEPTION = 1;

        private String errorString;

        @Override
        protected void onPreExecute()
        {
            // The countdown starts on the main thread before the request is sent, so the button is
            // locked while the request is in flight.
            time = 60;
            send_code.setEnabled(false);
            timer = new Timer();
            timer.schedule(new TimerTask()
            {
                public void run()
                {
                    // Runs on the timer thread: posts the current value, then decrements it.
                    handler.sendEmptyMessage(time--);
                }
            }, 0, 1000);

        }

        @Override
        protected Integer doInBackground(Void... s)
        {
            Map<String, Object> param = new HashMap<String, Object>();
            param.put("telNum", phone);
            param.put("codeType", 2);
            // Response type handed to download for parsing; the parsed result is not used here.
            Type type = new TypeToken<SuperModel<Object>>()
            {
            }.getType();
            try {
                application.downloadInstance.download(application.url_account_phonecode, param, HttpRequestType.Post,
                        type);
            } catch (Exception e) {
                errorString = application.errorCodeInstance.getErrorString(e);
                Log.d(TAG, e.getMessage(), e);
                return STATE_EXCEPTION;
            }
            return STATE_FINISH;
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            switch (result) {

                // On success the running countdown is left alone.
                case STATE_FINISH:

                    break;

                case STATE_EXCEPTION:
                    // On failure the countdown is stopped and time set to 0, so onDestroy saves no
                    // pending wait; nulling timer lets a later onResume restore from preferences
                    // again.
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                        time = 0;
                        send_code.setEnabled(true);
                        send_code.setText(getString(R.string.register_code_again));
                    }
                    if (!isFinishing()) {
                        if (bd == null) {
                            bd = new HuzAlertDialog.Builder(mContext);
                        }
                        bd.setMessage(errorString);
                        bd.setNegativeButton(R.string.dialog_ok, null);
                        bd.show();
                    }

                    break;
                default:
                    break;
            }

        }

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // On each touch-down, hides the keyboard for the focused view when
        // BaseTools.isShouldHideInput says the touch calls for it, then dispatches normally.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {

            View v = getCurrentFocus();

            if (BaseTools.isShouldHideInput(v, ev)) {

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                if (imm != null) {

                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                }

            }

            return super.dispatchTouchEvent(ev);

        }

        // Other actions skip the keyboard check: the window gets the event first, and onTouchEvent
        // handles it only when the window does not consume it.
        if (getWindow().superDispatchTouchEvent(ev)) {

            return true;

        }

        return onTouchEvent(ev);

    }
}
