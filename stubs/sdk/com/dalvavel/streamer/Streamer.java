// Stand-in for the streamer library's Streamer, a device: the native H.264/AAC encoder that takes
// camera preview frames and pushes them to an RTMP address. Nothing is encoded or sent. It keeps
// the encoder settings (static get/set pairs where -1 reads), hands each preview buffer back to
// the camera, and after startRecord(url) is marked started and reports the stream up with
// onInfo(this, 1, 0) on the main thread; a blank address is reported as a failed start with
// onError(this, 3, 4, 0). stopRecord marks it stopped and drops a report not yet delivered.
package com.dalvavel.streamer;

import android.app.ActivityManager;
import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

@SuppressWarnings("deprecation")
public class Streamer implements Camera.PreviewCallback, IMediaRecorder {
	private static final String TAG = "Streamer";
	/** onInfo what: the stream is up. */
	private static final int INFO_STARTED = 1;
	/** onError what: streaming failed; what_err START_FAILED means the start failed. */
	private static final int ERROR_STREAM = 3;
	private static final int ERROR_START_FAILED = 4;

	private static int videoRotateAngle = 0;
	private static int videoBitRate = 500000;
	private static int maxFrameRate = 15;
	private static int targetFrameRate = 15;
	private static int previewWidth = 640;
	private static int previewHeight = 480;
	private static final boolean VIDEO_SCALE = false;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private IMediaRecorder.OnErrorListener onErrorListener;
	private IMediaRecorder.OnInfoListener onInfoListener;
	private volatile boolean started = false;
	private String inputFormat;
	private int inputWidth;
	private int inputHeight;
	private int inputFps;
	private int inputAngle;

	private final Runnable reportStarted = new Runnable() {
		@Override
		public void run() {
			if (started && onInfoListener != null) {
				onInfoListener.onInfo(Streamer.this, INFO_STARTED, 0);
			}
		}
	};

	private final Runnable reportStartFailed = new Runnable() {
		@Override
		public void run() {
			if (onErrorListener != null) {
				onErrorListener.onError(Streamer.this, ERROR_STREAM, ERROR_START_FAILED, 0);
			}
		}
	};

	public Streamer() {
	}

	public void setOnErrorListener(IMediaRecorder.OnErrorListener listener) {
		onErrorListener = listener;
	}

	public void setOnInfoListener(IMediaRecorder.OnInfoListener listener) {
		onInfoListener = listener;
	}

	/** Starts pushing to url; the outcome arrives later through the listeners. */
	public synchronized void startRecord(String url) {
		mainHandler.removeCallbacks(reportStarted);
		mainHandler.removeCallbacks(reportStartFailed);
		if (url == null || url.trim().length() == 0) {
			started = false;
			mainHandler.post(reportStartFailed);
			return;
		}
		started = true;
		Log.i(TAG, "push to " + url + " as " + inputFormat + " " + inputWidth + "x" + inputHeight
				+ "@" + inputFps + "fps, rotated " + inputAngle + ", " + videoBitRate + " b/s");
		mainHandler.post(reportStarted);
	}

	/** Safe when not started and when called again. */
	public synchronized void stopRecord() {
		mainHandler.removeCallbacks(reportStarted);
		mainHandler.removeCallbacks(reportStartFailed);
		started = false;
	}

	public boolean isStarted() {
		return started;
	}

	public boolean isStoped() {
		return !started;
	}

	/** The frames the camera will deliver: pixel format, size, rate and rotation. */
	public void inputVideoParams(String format, int width, int height, int fps, int angle) {
		inputFormat = format;
		inputWidth = width;
		inputHeight = height;
		inputFps = fps;
		inputAngle = angle;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// The encoder would take the frame here; the buffer goes straight back to the camera.
		if (data != null && camera != null) {
			camera.addCallbackBuffer(data);
		}
	}

	public static synchronized int videoRotateAngle(int angle) {
		if (angle != -1) {
			videoRotateAngle = angle;
		}
		return videoRotateAngle;
	}

	public static synchronized int videoBitRate(int bitRate) {
		if (bitRate != -1) {
			videoBitRate = bitRate;
		}
		return videoBitRate;
	}

	public static synchronized int maxFrameRate(int fps) {
		if (fps != -1) {
			maxFrameRate = fps;
		}
		return maxFrameRate;
	}

	public static synchronized int targetFrameRate(int fps) {
		if (fps != -1) {
			targetFrameRate = fps;
		}
		return targetFrameRate;
	}

	/** Whether frames are scaled down to 9/16 of the preview size before encoding. */
	public static boolean get_video_scale() {
		return VIDEO_SCALE;
	}

	public static synchronized int getPrievewVideoWide() {
		return previewWidth;
	}

	public static synchronized int getPrievewVideoHeight() {
		return previewHeight;
	}

	public static synchronized void setPrievewVideoSize(int width, int height) {
		previewWidth = width;
		previewHeight = height;
	}

	public static int getSDKVersionNumber() {
		return Build.VERSION.SDK_INT;
	}

	/** Free memory in bytes. */
	public static long getAvailMemory(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (am == null) {
			return 0;
		}
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(info);
		return info.availMem;
	}

	public static int getNumCores() {
		return Runtime.getRuntime().availableProcessors();
	}
}
