// Stand-in for the native player library's player interface: the calls and the four listener
// types MyVideoPlayer uses.
package nstv.player;

import java.io.IOException;

import android.view.SurfaceHolder;

public interface IMediaPlayer {

	interface OnPreparedListener {
		void onPrepared(IMediaPlayer mp, int position);
	}

	interface OnVideoSizeChangedListener {
		void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sar_num, int sar_den);
	}

	interface OnErrorListener {
		boolean onError(IMediaPlayer mp, int framework_err, int impl_err, int position);
	}

	interface OnInfoListener {
		boolean onInfo(IMediaPlayer mp, int what, int extra);
	}

	int getVideoWidth();

	int getVideoHeight();

	void setDataSource(String path) throws IOException;

	void setDisplay(SurfaceHolder holder);

	void setScreenOnWhilePlaying(boolean screenOn);

	void prepareAsync();

	void start();

	void pause();

	void stop();

	boolean isPlaying();

	void setOnPreparedListener(OnPreparedListener listener);

	void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener);

	void setOnErrorListener(OnErrorListener listener);

	void setOnInfoListener(OnInfoListener listener);
}
