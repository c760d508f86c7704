/*
 * Shows another user's (or the current user's own) profile as a full-width popup. Profile details
 * come from a background request, and the user can follow, report, or open lists of follows and
 * fans. One shared instance is kept per activity. showUser resets every view and flag for the new
 * user, starts UserDetailTask, and wires the activity's fans and attent fragments to the popup
 * with both hidden. onClick then drives the follow, login-redirect, list-toggle and report
 * actions. The canFollow and canReport flags block repeated requests until something sets them
 * back.
 */
package com.bratanor.liveshare.customeView;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.bratanor.liveshare.VideoApplication;
import com.bratanor.liveshare.activity.LoginActivity;
import com.bratanor.liveshare.activity.R;
import com.bratanor.liveshare.bean.SuperModel;
import com.bratanor.liveshare.bean.User;
import com.bratanor.liveshare.datainterface.FollowInterface;
import com.bratanor.liveshare.datainterface.ReportInterfce;
import com.bratanor.liveshare.fragment.AttentFragment;
import com.bratanor.liveshare.fragment.FansFragment;
import com.bratanor.liveshare.httprequest.HttpRequestType;
import com.bratanor.liveshare.util.FollowTask;
import com.bratanor.liveshare.util.InputHelper;
import com.bratanor.liveshare.util.LivingClickListener;
import com.bratanor.liveshare.util.StringUtil;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

@SuppressLint({"ViewConstructor", "NewApi"})
public class HomeUserPopup extends PopupWindow implements View.OnClickListener {

    Activity activity;
    VideoApplication app;
    String userId;
    // Shared; getInstance ignores its arguments while the activity it was built with lives, and
    // builds a new one once that activity is destroyed.
    private static HomeUserPopup instance;
    // The handlers are built with this popup so follow and report results can reach its fields.
    FollowInterface followHandler = new FollowHandler(this);
    ReportInterfce reportHandler = new ReportHandler(this);
    // Each flag is set true by showUser and cleared when its action starts, so a second tap only
    // shows the "too often" toast. These fields are volatile because the results may arrive from
    // other threads.
    volatile boolean canFollow;
    volatile boolean canReport;

    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions displayOptions;
    private static final String HTTP_PREFIX = "http://";
    private static final String FALSE_STRING = "false";
    // At most one of the two list flags is true at a time. Opening either list sets the other
    // false, and closing either one clears both.
    private boolean attentListShown = false;
    private boolean fansListShown = false;
    private boolean showCounts = false;

    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;
    private FansFragment fansFragment;
    private AttentFragment attentFragment;
    private Integer attentCount = 0;
    Integer fansCount = 0;
    // Each list is fetched at most once per showUser call, the first time it is opened.
    private boolean attentLoaded = false;
    private boolean fansLoaded = false;

    private View contentView;
    private ImageButton closeButton;
    private ImageView headImage;
    private ImageView vipImage;
    private ImageView livingImage;
    ImageButton attentButton;
    private TextView reportText;
    private TextView nickText;
    private TextView pointText;
    private TextView profileText;
    private View attentLayout;
    private View fansLayout;
    private TextView attentCountText;
    private TextView fansCountText;
    private ImageView attentSelect;
    private ImageView fansSelect;
    private View listContainer;

    IAttentViewBack attentCallback;

    public static HomeUserPopup getInstance(Activity activity, VideoApplication app) {
        // A popup tied to a destroyed activity would inflate and post into a dead window, so it is
        // replaced.
        if (instance == null || instance.activity.isDestroyed()) {
            instance = new HomeUserPopup(app, activity);
        }
        return instance;
    }

    private HomeUserPopup(VideoApplication a, Activity act) {
        app = a;
        activity = act;
        // The def_head_big drawable stands in for the avatar while it loads and when loading
        // fails.
        displayOptions = new DisplayImageOptions.Builder().a(R.drawable.def_head_big)
                .b(R.drawable.def_head_big).c().bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new com.nostra13.universalimageloader.core.display.c(300)).d();

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.my_home_page, null);
        closeButton = (ImageButton) contentView.findViewById(R.id.my_home_close);

        headImage = (ImageView) contentView.findViewById(R.id.my_home_head_img);
        vipImage = (ImageView) contentView.findViewById(R.id.my_home_vip_tag);
        livingImage = (ImageView) contentView.findViewById(R.id.my_home_living_img);
        attentButton = (ImageButton) contentView.findViewById(R.id.my_home_attent_img);
        reportText = (TextView) contentView.findViewById(R.id.my_home_report);
        nickText = (TextView) contentView.findViewById(R.id.my_home_nick);
        pointText = (TextView) contentView.findViewById(R.id.my_home_point);
        profileText = (TextView) contentView.findViewById(R.id.my_home_profile);
        attentCountText = (TextView) contentView.findViewById(R.id.my_home_attent_count);
        fansCountText = (TextView) contentView.findViewById(R.id.my_home_fans_count);
        attentLayout = contentView.findViewById(R.id.my_home_attent_ll);
        fansLayout = contentView.findViewById(R.id.my_home_fans_ll);

        attentSelect = (ImageView) contentView.findViewById(R.id.my_home_attent_select);
        fansSelect = (ImageView) contentView.findViewById(R.id.my_home_fans_select);
        listContainer = contentView.findViewById(R.id.my_home_list);

        // The avatar, follow button and living icon are raised above views they overlap in the
        // layout, so they stay visible and receive taps.
        headImage.bringToFront();
        attentButton.bringToFront();
        livingImage.bringToFront();

        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setAnimationStyle(R.style.AnimBottom);
        // On older platforms, PopupWindow needs a non-null background to close on an outside touch
        // or the back key.
        setBackgroundDrawable(new BitmapDrawable());

        closeButton.setOnClickListener(this);
        attentLayout.setOnClickListener(this);
        fansLayout.setOnClickListener(this);

        attentButton.setOnClickListener(this);

        reportText.setOnClickListener(this);
        headImage.setOnClickListener(this);

        attentCountText.setOnClickListener(this);
        fansCountText.setOnClickListener(this);

    }

    // Every view and flag is reset before loading, so nothing from the previously shown user
    // remains while the request runs. needCount is kept for setAttentCount, and callBack is stored
    // for later use.
    public void showUser(String userId, boolean needCount, IAttentViewBack callBack) {
        this.userId = userId;
        this.attentCallback = callBack;
        this.showCounts = needCount;
        canFollow = true;
        canReport = true;
        this.attentLoaded = false;
        this.fansLoaded = false;
        this.attentListShown = false;
        this.fansListShown = false;
        this.listContainer.setVisibility(View.GONE);
        this.attentSelect.setImageBitmap(null);
        this.fansSelect.setImageBitmap(null);
        this.nickText.setText("");
        this.vipImage.setVisibility(View.GONE);
        this.pointText.setText("0");
        this.attentCountText.setText("0");
        this.fansCountText.setText("0");
        this.headImage.setImageResource(R.drawable.def_head_big);
        this.profileText.setText(activity.getString(R.string.my_user_userProfile));
        // On the viewer's own profile, the follow and report controls are hidden rather than
        // removed, so the layout keeps its shape.
        if (userId.equals(app.currentUserId)) {
            attentButton.setVisibility(View.INVISIBLE);
            reportText.setVisibility(View.INVISIBLE);
        } else {
            attentButton.setVisibility(View.VISIBLE);
            reportText.setVisibility(View.VISIBLE);
            // The follow icon reflects the cached followedIds set. If that set is null, the user
            // is shown as not followed.
            if (null != VideoApplication.followedIds && VideoApplication.followedIds.contains(userId)) {
                attentButton.setImageResource(R.drawable.btn_attent_ok);
            } else {
                attentButton.setImageResource(R.drawable.btn_attent_add);
            }
        }
        if (null == activity) {
            this.dismiss();
        } else {
            // The task fills in the views in onPostExecute on the UI thread, after the resets
            // above.
            new UserDetailTask().execute();
            fragmentManager = activity.getFragmentManager();
            fansFragment = (FansFragment) fragmentManager
                    .findFragmentById(R.id.my_home_fans_fragment);
            attentFragment = (AttentFragment) fragmentManager
                    .findFragmentById(R.id.my_home_attent_fragment);

            // The lists need both fragments to exist in the activity's layout. Without them, the
            // shared instance is cleared so the next getInstance builds a fresh popup, and this
            // one closes with a toast.
            if (fansFragment == null || attentFragment == null) {
                instance = null;
                this.dismiss();
                InputHelper.showToast(R.string.server_data_init_tip, activity);
            } else {
                // The fragments are given the shared instance, so whatever they call back into is
                // that popup.
                fansFragment.setUserPopup(instance);
                attentFragment.setUserPopup(instance);
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.hide(fansFragment);
                fragmentTransaction.hide(attentFragment);
                // commitAllowingStateLoss lets the commit go ahead even if the activity has
                // already saved its state, instead of throwing.
                fragmentTransaction.commitAllowingStateLoss();
            }

        }
    }

    private String resolveHeadUrl(String head) {
        if (null == head) {
            head = "";
        } else if (!head.startsWith(HTTP_PREFIX) && !head.startsWith("https://")) {
            head = VideoApplication.imageBaseUrl + head;
        }
        return head;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.my_home_close:
                this.dismiss();
                break;
            case R.id.my_home_attent_img:
            case R.id.my_home_head_img:
                // Tapping the follow button or avatar on your own profile does nothing.
                if (app.currentUserId.equals(userId)) {
                    return;
                } else {
                    // A missing token or a loginState other than 1 counts as logged out. The login
                    // screen opens and the popup closes.
                    if (StringUtil.isEmpty(app.token) || app.loginState != 1) {
                        Intent intent = new Intent(activity, LoginActivity.class);
                        activity.startActivity(intent);
                        this.dismiss();
                        break;
                    } else {
                        if (canFollow) {
                            canFollow = false;
                            // FollowTask reports its outcome to followHandler.
                            new FollowTask(app, activity, userId, followHandler).execute();
                            break;
                        } else {
                            InputHelper.showToast(R.string.operate_often, activity);
                            break;
                        }
                    }

                }
            case R.id.my_home_attent_ll:
            case R.id.my_home_attent_count:
                // The displayed count is checked as text, so a count of "0" opens nothing.
                if ("0".equals(attentCountText.getText().toString())) {
                    return;
                } else {
                    if (!attentLoaded) {
                        attentLoaded = true;
                        attentFragment.loadData(HomeUserPopup.FALSE_STRING, HomeUserPopup.FALSE_STRING, userId);
                    }
                    // The transaction always hides both fragments first, so at most one list is
                    // visible after a show. When a list is being closed, this transaction is never
                    // committed.
                    fragmentTransaction = fragmentManager.beginTransaction().hide(fansFragment).hide(attentFragment);
                    //如果处于显示状态则隐藏
                    if (this.attentListShown) {
                        this.attentListShown = false;
                        this.fansListShown = false;
                        this.listContainer.setVisibility(View.GONE);
                        this.attentSelect.setImageBitmap(null);
                    } else {
                        this.attentListShown = true;
                        this.fansListShown = false;
                        this.listContainer.setVisibility(View.VISIBLE);
                        fansSelect.setImageBitmap(null);
                        attentSelect.setImageResource(R.drawable.user_home_attent_select);
                        fragmentTransaction.show(attentFragment).commitAllowingStateLoss();
                    }
                    break;
                }

            case R.id.my_home_fans_ll:
            case R.id.my_home_fans_count:
                // Same toggle as the follows list, for the fans fragment.
                if ("0".equals(fansCountText.getText().toString())) {
                    return;
                } else {
                    if (!fansLoaded) {
                        fansLoaded = true;
                        fansFragment.loadData(HomeUserPopup.FALSE_STRING, HomeUserPopup.FALSE_STRING, userId);
                    }
                    fragmentTransaction = fragmentManager.beginTransaction().hide(fansFragment).hide(attentFragment);
                    //如果处于显示状态则关闭
                    if (this.fansListShown) {
                        this.attentListShown = false;
                        this.fansListShown = false;
                        this.listContainer.setVisibility(View.GONE);
                        this.fansSelect.setImageBitmap(null);
                    } else {
                        this.fansListShown = true;
                        this.attentListShown = false;
                        this.listContainer.setVisibility(View.VISIBLE);
                        this.attentSelect.setImageBitmap(null);
                        this.fansSelect.setImageResource(R.drawable.user_home_attent_select);
                        fragmentTransaction.show(fansFragment).commitAllowingStateLoss();
                    }
                    break;
                }
            case R.id.my_home_report:
                if (canReport) {
                    canReport = false;
                    // The confirm and cancel listeners both receive this popup, so either one can
                    // act on canReport after the dialog closes.
                    AlertDialog.Builder building = new MessageDialog.Builder(activity);
                    building.setMessage(R.string.live_watch_report_user_title);
                    building.setPositiveButton(R.string.live_watch_report, new ReportConfirmListener(HomeUserPopup.this));
                    building.setNegativeButton(R.string.dialog_cancel, new ReportCancelListener(HomeUserPopup.this));
                    building.show();
                } else {
                    InputHelper.showToast(R.string.operate_often, activity);
                }
                break;
            default:
                break;
        }

    }

    public interface IAttentViewBack {
        public void refreshView();
    }

    // When followedIds exists and counts were requested in showUser, a value accepted by
    // StringUtil.isNotEmpty wins. Otherwise, the size of followedIds is shown, for example 3 for
    // three followed ids. Without those conditions, only an accepted value changes the count.
    public void setAttentCount(Integer counts) {
        if (null != VideoApplication.followedIds && this.showCounts) {
            if (StringUtil.isNotEmpty(counts)) {
                attentCount = counts;
            } else {
                attentCount = VideoApplication.followedIds.size();
            }

            attentCountText.setText(attentCount.toString());
        } else if (StringUtil.isNotEmpty(counts)) {
            attentCount = counts;
            attentCountText.setText(attentCount.toString());
        }
    }

    // A value rejected by StringUtil.isNotEmpty resets both the stored count and the text to 0.
    public void setFansCount(Integer counts) {
        if (StringUtil.isNotEmpty(counts)) {
            fansCount = counts;
            fansCountText.setText(counts.toString());
        } else {
            fansCount = 0;
            fansCountText.setText("0");
        }
    }

    // Loads the shown user's details in the background and applies them to the popup's views on
    // the UI thread. It reads userId and the app's token at run time.
    class UserDetailTask extends AsyncTask<Void, Integer, Integer> {

        private static final String TAG = "GetUserDetailTast";
        private final int SUCCESS_CODE = 0;
        private final int FAILURE_CODE = 1;
        private User user;

        @Override
        protected Integer doInBackground(Void... params) {
            return this.loadUser(params);
        }

        /**
         * Posts token and oid to userDetailUrl and parses the reply as a SuperModel using the type
         * from UserTypeToken. Any exception gives FAILURE_CODE. A null model or null data still
         * gives SUCCESS_CODE, but with user left null.
         */
        protected Integer loadUser(Void... params) {
            int reType = SUCCESS_CODE;
            try {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("token", app.token);
                map.put("oid", userId);
                Type type = new UserTypeToken(this).getType();
                SuperModel model = (SuperModel) app.httpRequester.request(
                        app.userDetailUrl, map, HttpRequestType.Post, type);
                if (model != null) {
                    if (model.getData() != null) {
                        user = (User) model.getData();
                    }
                }
            } catch (Exception e) {
                reType = FAILURE_CODE;
            }
            return reType;
        }

        @Override
        protected void onPostExecute(Integer result) {
            this.updateViews(result);
        }

        protected void updateViews(Integer result) {
            switch (result) {
                case SUCCESS_CODE:
                    if (null != this.user) {
                        nickText.setText(this.user.getName());

                        if (StringUtil.isEmpty(this.user.getScore())) {
                            pointText.setText("0");
                        } else {
                            pointText.setText(this.user.getScore());
                        }

                        // Only the vip values "1" and "5" show the tag.
                        if (this.user.getVip().equals("1")
                                || this.user.getVip().equals("5")) {
                            vipImage.setVisibility(View.VISIBLE);
                        } else {
                            vipImage.setVisibility(View.GONE);
                        }

                        if (StringUtil.isEmpty(this.user.getFollows())) {
                            attentCount = 0;
                        } else {
                            // The follow and fans counts arrive as strings and are parsed, with
                            // empty strings shown as 0.
                            attentCount = Integer.valueOf(this.user.getFollows());
                        }
                        attentCountText.setText(attentCount.toString());

                        if (StringUtil.isEmpty(this.user.getFans())) {
                            fansCount = 0;
                        } else {
                            fansCount = Integer.valueOf(this.user.getFans());
                        }
                        fansCountText.setText(fansCount.toString());

                        imageLoader.displayImage(
                                resolveHeadUrl(this.user.getHead()), headImage, displayOptions);
                        if (!StringUtil.isEmpty(this.user.getNote())) {
                            profileText.setText(this.user.getNote());
                        } else {
                            profileText.setText(activity.getString(R.string.my_user_userProfile));
                        }
                        // 设置转播图标
                        if (!StringUtil.isNotEmpty(this.user.getLiving())
                                || "0".equals(this.user.getLiving())) {
                            livingImage.setVisibility(View.GONE);
                        } else {
                            livingImage.setVisibility(View.VISIBLE);
                            livingImage
                                    .setOnClickListener(new LivingClickListener(activity,
                                            this.user.getLiving(), instance));
                        }

                    } else {
                        // With no user data, or after a failure, only the living icon is changed.
                        // The reset values from showUser stay on screen.
                        if (livingImage.getVisibility() == View.VISIBLE) {
                            livingImage.setVisibility(View.GONE);
                        }
                    }
                    break;
                case FAILURE_CODE:
                    if (livingImage.getVisibility() == View.VISIBLE) {
                        livingImage.setVisibility(View.GONE);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
