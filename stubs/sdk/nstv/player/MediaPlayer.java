// Stand-in for the native player library's MediaPlayer, a device (network demuxer, decoders and
// renderer). Nothing is fetched, decoded or drawn. prepareAsync returns at once and later, on the
// main thread, reports a fixed 640x360 video (onVideoSizeChanged) and then onPrepared(this, 0);
// without a data source it reports onError(this, 1, 0, 0) instead. start plays (isPlaying true)
// until pause or stop; stop may come before prepare and more than once.
package nstv.player;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import nstv.player.option.AvFormatOption;

public class MediaPlayer implements IMediaPlayer {
	private static final int VIDEO_WIDTH = 640;
	private static final int VIDEO_HEIGHT = 360;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final Map<String, String> avOptions = new LinkedHashMap<String, String>();
	private int overlayFormat;
	private String dataSource;
	private SurfaceHolder display;
	private boolean screenOnWhilePlaying;
	private volatile boolean prepared;
	private volatile boolean playing;
	private OnPreparedListener onPreparedListener;
	private OnVideoSizeChangedListener onVideoSizeChangedListener;
	private OnErrorListener onErrorListener;
	private OnInfoListener onInfoListener;

	private final Runnable prepareDone = new Runnable() {
		@Override
		public void run() {
			if (dataSource == null) {
				if (onErrorListener != null) {
					onErrorListener.onError(MediaPlayer.this, 1, 0, 0);
				}
				return;
			}
			prepared = true;
			if (onVideoSizeChangedListener != null) {
				onVideoSizeChangedListener.onVideoSizeChanged(MediaPlayer.this, VIDEO_WIDTH, VIDEO_HEIGHT, 1, 1);
			}
			if (onPreparedListener != null) {
				onPreparedListener.onPrepared(MediaPlayer.this, 0);
			}
		}
	};

	public MediaPlayer() {
	}

	public void setAvOption(AvFormatOption option) {
		if (option != null) {
			avOptions.put(option.getName(), option.getValue());
		}
	}

	/** Pixel format of the rendered frames, a four-character code (see AvFourCC). */
	public void setOverlayFormat(int chromaFourCC) {
		overlayFormat = chromaFourCC;
	}

	/** A local file that does not exist cannot be opened; network addresses are taken as given. */
	@Override
	public void setDataSource(String path) throws IOException {
		if (path == null || path.length() == 0) {
			throw new IllegalArgumentException("no data source");
		}
		Uri uri = Uri.parse(path);
		String scheme = uri.getScheme();
		if (scheme == null || "file".equals(scheme)) {
			String file = scheme == null ? path : uri.getPath();
			if (file == null || !new File(file).exists()) {
				throw new FileNotFoundException(path);
			}
		}
		dataSource = path;
	}

	@Override
	public synchronized void setDisplay(SurfaceHolder holder) {
		final SurfaceHolder old = display;
		display = holder;
		if (old != null && old != holder) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					old.setKeepScreenOn(false);
				}
			});
		}
		updateScreenOn();
	}

	@Override
	public synchronized void setScreenOnWhilePlaying(boolean screenOn) {
		screenOnWhilePlaying = screenOn;
		updateScreenOn();
	}

	@Override
	public void prepareAsync() {
		mainHandler.removeCallbacks(prepareDone);
		mainHandler.post(prepareDone);
	}

	@Override
	public synchronized void start() {
		if (prepared) {
			playing = true;
			updateScreenOn();
		}
	}

	@Override
	public synchronized void pause() {
		playing = false;
		updateScreenOn();
	}

	@Override
	public synchronized void stop() {
		mainHandler.removeCallbacks(prepareDone);
		prepared = false;
		playing = false;
		updateScreenOn();
	}

	@Override
	public boolean isPlaying() {
		return playing;
	}

	@Override
	public int getVideoWidth() {
		return prepared ? VIDEO_WIDTH : 0;
	}

	@Override
	public int getVideoHeight() {
		return prepared ? VIDEO_HEIGHT : 0;
	}

	@Override
	public void setOnPreparedListener(OnPreparedListener listener) {
		onPreparedListener = listener;
	}

	@Override
	public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
		onVideoSizeChangedListener = listener;
	}

	@Override
	public void setOnErrorListener(OnErrorListener listener) {
		onErrorListener = listener;
	}

	@Override
	public void setOnInfoListener(OnInfoListener listener) {
		onInfoListener = listener;
	}

	/** The screen is kept on while playing on a display, when asked to. */
	private void updateScreenOn() {
		final SurfaceHolder holder = display;
		final boolean keepOn = screenOnWhilePlaying && playing;
		if (holder == null) {
			return;
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				holder.setKeepScreenOn(keepOn);
			}
		});
	}
}
