/*
 * Base for the app's activities. onCreate sets mContext, initialises the shared ImageLoader with a
 * default configuration, builds the loading dialog and inflates a custom toast view, so subclasses
 * must call super.onCreate before using any of these. It also offers toast helpers, the progress
 * dialog, completion of poster URLs and a looping GIF loading overlay that the user can pause by
 * tapping it. onDestroy dismisses the dialog, frees the GIF and sets isDestory, which turns later
 * toast calls into no-ops.
 */
package com.bratanor.liveshare.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.bratanor.liveshare.activity.R;
import com.bratanor.liveshare.VideoApplication;
import com.bratanor.liveshare.gif.GifView;

import roboguice.activity.RoboActivity;

public class BaseActivity extends RoboActivity {
	/**
	 * Static, so every activity shares it; each onCreate fetches the singleton again and calls
	 * init on it.
	 */
	public static ImageLoader imageLoader = null;
	public Dialog progressDialog;
	private static final String POSTERSTARTWITH = "http://";
	public boolean isDestory = false;

	protected Context mContext;
	private View view;
	private TextView text;
	private GifView gifView;

	/**
	 * 0 means the GIF is playing and 1 means paused; showLoadingDataGif resets it to 0.
	 */
	private int gifState = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		progressDialog = createLoadingDialog(mContext);
		createToast(mContext);
	}

	private void createToast(Context context) {
		view = LayoutInflater.from(context).inflate(R.layout.toast, null);
		text = (TextView) view.findViewById(R.id.toast_tv);
	}

	/**
	 * Null, empty text, or a call after onDestroy is ignored; the toast view is inflated again if
	 * it is missing.
	 */
	public void showMessage(String msg) {
		if (msg != null && !msg.equals("") && !isDestory) {
			if (view == null) {
				view = LayoutInflater.from(mContext).inflate(R.layout.toast,
						null);
				text = (TextView) view.findViewById(R.id.toast_tv);
			}
			Toast toast = new Toast(mContext);
			text.setText(msg);
			if (toast.getView() == null) {
				toast.setView(view);
			}
			toast.setDuration(Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	/**
	 * Same as the String version, but resource id 0 is skipped.
	 */
	public void showMessage(int resId) {
		if (!isDestory&&resId!=0) {
			if (view == null) {
				view = LayoutInflater.from(mContext).inflate(R.layout.toast,
						null);
				text = (TextView) view.findViewById(R.id.toast_tv);
			}
			Toast toast = new Toast(mContext);
			text.setText(resId);
			if (toast.getView() == null) {
				toast.setView(view);
			}
			toast.setDuration(Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	/**
	 * Needs progressDialog to be non-null, that is, between onCreate and onDestroy. A null
	 * listener keeps any listener set earlier, and the message argument is not shown.
	 */
	public void showProgressDialog(String message,
			DialogInterface.OnCancelListener mCancelListener) {
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		progressDialog.setCancelable(true);
		if (mCancelListener != null) {
			progressDialog.setOnCancelListener(mCancelListener);
		}
		progressDialog.show();
	}

	public void cancelProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissed and cleared on destroy; cancelProgressDialog checks for null before dismissing.
		cancelProgressDialog();
		progressDialog = null;
		destroyGif();
		this.isDestory=true;
	}

	/**
	 * Dialog with the loading style whose content fills the window and can be cancelled with back.
	 */
	private Dialog createLoadingDialog(Context context) {
		View v = LayoutInflater.from(context)
				.inflate(R.layout.loading_dialog, null);
		Dialog loadingDialog = new Dialog(context, R.style.loading_dialog_style);
		loadingDialog.setCancelable(true);

		loadingDialog.setContentView(v, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		return loadingDialog;
	}

	public String getImageUrl(String poster) {
		if (poster == null) {
			poster = "";
		} else {
			if (!poster.startsWith(POSTERSTARTWITH) && !poster.startsWith("https://")) {
				poster = VideoApplication.picUrl + poster;
			}
		}
		return poster;
	}

	/**
	 * Does nothing unless both layouts are given. A fresh GifView replaces any old one, and the
	 * old children are removed, so repeated calls never stack GIFs.
	 */
	public void showLoadingDataGif(RelativeLayout view, RelativeLayout rootView) {
		if (view != null && rootView != null) {
			newGifView();
			view.removeAllViews();
			rootView.setVisibility(View.VISIBLE);
			view.setVisibility(View.VISIBLE);
			view.bringToFront();
			gifView.setGifImage(R.drawable.gif_loading);
			gifView.setLoopAnimation();
			view.addView(gifView);
			gifState = 0;
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Each tap flips between pause and restart; any state other than 0 or 1 is
					// only reset to 0.
					if (gifView != null) {
						if (gifState == 0) {
							gifState = 1;
							gifView.pauseGifAnimation();
						} else if (gifState == 1) {
							gifState = 0;
							gifView.restartGifAnimation();
						} else {
							gifState = 0;
						}
					}

				}
			});
		}

	}

	/**
	 * Frees the GIF first, then hides whichever of the two layouts is visible; null layouts are
	 * skipped.
	 */
	public void cancelLoadingDataGif(RelativeLayout view, RelativeLayout rootView) {
		destroyGif();
		if (rootView != null && rootView.getVisibility() == View.VISIBLE) {
			rootView.setVisibility(View.GONE);
		}
		if (view != null) {
			if (view.getVisibility() == View.VISIBLE) {
				view.setVisibility(View.GONE);
			}
		}
	}

	private void newGifView() {
		destroyGif();
		gifView = new GifView(mContext);
		ViewGroup.LayoutParams l = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		gifView.setLayoutParams(l);
		gifView.setScaleType(ImageView.ScaleType.FIT_CENTER);
	}

	/**
	 * Safe to call repeatedly: it releases the current GifView if there is one and always drops
	 * the reference.
	 */
	private void destroyGif() {
		if (gifView != null) {
			gifView.destroy();
		}
		gifView = null;
	}

}
