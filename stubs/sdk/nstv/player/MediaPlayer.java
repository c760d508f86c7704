// Stand-in for the native player library's MediaPlayer, a device (network demuxer, decoders and
// renderer). Nothing is decoded or drawn. prepareAsync returns at once; an http(s) source is then
// opened on a thread of its own as the demuxer would, other network sources are taken as given.
// Later, on the main thread, a source that opened reports a fixed 640x360 video
// (onVideoSizeChanged) and then onPrepared(this, 0); one that did not (no source, refused, or an
// HTTP status other than 200) reports onError(this, 1, status or 0, 0) instead. start plays
// (isPlaying true) until pause or stop; stop may come before prepare and more than once.
package nstv.player;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import nstv.player.option.AvFormatOption;

public class MediaPlayer implements IMediaPlayer {
	private static final int VIDEO_WIDTH = 640;
	private static final int VIDEO_HEIGHT = 360;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private String dataSource;
	/** Counts prepares and stops, so a source opened for an earlier one is not reported. */
	private volatile int preparation;
	private SurfaceHolder display;
	private boolean screenOnWhilePlaying;
	private volatile boolean prepared;
	private volatile boolean playing;
	private OnPreparedListener onPreparedListener;
	private OnVideoSizeChangedListener onVideoSizeChangedListener;
	private OnErrorListener onErrorListener;
	private OnInfoListener onInfoListener;

	/** Reports the end of one preparation on the main thread; status 200 means the source opened. */
	private void prepareDone(final int forPreparation, final int status) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (forPreparation != preparation) {
					return;
				}
				if (status != 200) {
					if (onErrorListener != null) {
						onErrorListener.onError(MediaPlayer.this, 1, status, 0);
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
		});
	}

	/** The HTTP status of a GET of the address; 0 when it cannot be reached. */
	private static int open(String address) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			int status = connection.getResponseCode();
			connection.disconnect();
			return status;
		} catch (IOException e) {
			return 0;
		}
	}

	public MediaPlayer() {
	}

	/** Demuxer options; the stand-in opens every source the same way. */
	public void setAvOption(AvFormatOption option) {
	}

	/** Pixel format of the rendered frames, a four-character code (see AvFourCC); nothing is drawn. */
	public void setOverlayFormat(int chromaFourCC) {
	}

	/** A local file that does not exist cannot be opened; network addresses are opened by prepareAsync. */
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
		final int current = ++preparation;
		final String source = dataSource;
		if (source == null) {
			prepareDone(current, 0);
		} else if (source.startsWith("http://") || source.startsWith("https://")) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					prepareDone(current, open(source));
				}
			}, "MediaPlayer-open").start();
		} else {
			prepareDone(current, 200);
		}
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
		preparation++;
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
