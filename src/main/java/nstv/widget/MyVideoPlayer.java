/*
 * Drives one MediaPlayer at a time on a surface, tracking both the state the player is in and the
 * state callers want. play() replaces any previous player, then configures it and prepares it
 * asynchronously. Internal listeners update the state before they forward to the caller's
 * listeners. Before preparation finishes, start() and pause() are remembered as a target that
 * onPrepared acts on. stop() resets the state at once and stops the player on a background thread.
 */
package nstv.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.SurfaceHolder;

import java.io.IOException;

import nstv.player.IMediaPlayer;
import nstv.player.MediaPlayer;
import nstv.player.option.AvFourCC;
import nstv.player.option.format.AvFormatOption_HttpDetectRangeSupport;

public class MyVideoPlayer implements MediaController.MediaPlayerControl {
    private Context mContext;
    private IMediaPlayer mMediaPlayer = null;
    private int mVideoWidth;
    private int mVideoHeight;
    /**
     * mCurrentState is where the player is; mTargetState is what callers asked for, so a request
     * made before preparation finishes is not lost.
     */
    private int mCurrentState = STATE_IDLE;
    private int mTargetState = STATE_IDLE;
    /**
     * Set by the constructor and passed to the caller's prepared listener and to errors raised in
     * play(), in place of any position the player reports.
     */
    private int currPosition = 0;
    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;

    public MyVideoPlayer(Context context, int position) {
        mContext = context;
        currPosition = position;
    }

    private IMediaPlayer.OnErrorListener mOnErrorListener;
    private IMediaPlayer.OnPreparedListener mOnPreparedListener;
    private IMediaPlayer.OnVideoSizeChangedListener mOnSizeChangedListener;
    private IMediaPlayer.OnInfoListener mOnInfoListener;

    public void setOnErrorListener(IMediaPlayer.OnErrorListener l) {
        mOnErrorListener = l;
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener l) {
        mOnPreparedListener = l;
    }

    public void setOnVideoSizeChangedListener(IMediaPlayer.OnVideoSizeChangedListener l) {
        mOnSizeChangedListener = l;
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener l) {
        mOnInfoListener = l;
    }

    private IMediaPlayer.OnPreparedListener mPreparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer mp, int position) {
            mCurrentState = STATE_PREPARED;
            // Target becomes playing unless a pause was asked for while preparing.
            mTargetState = mTargetState == STATE_PAUSED ? STATE_PAUSED : STATE_PLAYING;
            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared(mMediaPlayer, currPosition);
            }
            mVideoWidth = mp.getVideoWidth();
            mVideoHeight = mp.getVideoHeight();
            // Both branches call start() exactly when the target is playing, so the size read
            // above does not change the outcome; a pause() during preparing leaves the player
            // prepared but not started.
            if (mVideoWidth != 0 && mVideoHeight != 0 && mTargetState == STATE_PLAYING) {
                start();
            } else {
                if (mTargetState == STATE_PLAYING) {
                    start();
                }
            }
        }
    };

    private IMediaPlayer.OnVideoSizeChangedListener mSizeChangedListener = new IMediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sar_num, int sar_den) {
            if (mOnSizeChangedListener != null) {
                mOnSizeChangedListener.onVideoSizeChanged(mp, width, height, sar_num, sar_den);
            }
        }
    };
    private IMediaPlayer.OnErrorListener mErrorListener = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer mp, int framework_err, int impl_err, int position) {
            // Both states become error, so isInPlaybackState() turns false and a later start() or
            // pause() only records the target.
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
            if (mOnErrorListener != null) {
                mOnErrorListener.onError(mMediaPlayer, framework_err, impl_err, position);
            }
            return true;
        }
    };

    private IMediaPlayer.OnInfoListener mInfoListener = new IMediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(IMediaPlayer mp, int what, int extra) {
            if (mOnInfoListener != null) {
                mOnInfoListener.onInfo(mp, what, extra);
            }
            return true;
        }
    };

    public void play(Uri mUri, SurfaceHolder mSurfaceHolder) {
        // ask music players to pause before starting playback
        Intent i = new Intent("com.android.music.musicservicecommand");
        i.putExtra("command", "pause");
        mContext.sendBroadcast(i);
        // Stops any previous player and resets both states to idle before a new player is built.
        release(true);
        try {
            MediaPlayer ijkMediaPlayer = new MediaPlayer();
            ijkMediaPlayer.setAvOption(AvFormatOption_HttpDetectRangeSupport.Disable);
            ijkMediaPlayer.setOverlayFormat(AvFourCC.SDL_FCC_RV32);
            // The field points at the new player before the data source is set, so after a failure
            // below it holds this unprepared player.
            mMediaPlayer = ijkMediaPlayer;
            mMediaPlayer.setOnPreparedListener(mPreparedListener);
            mMediaPlayer.setOnVideoSizeChangedListener(mSizeChangedListener);
            mMediaPlayer.setOnErrorListener(mErrorListener);
            mMediaPlayer.setOnInfoListener(mInfoListener);
            // With a null Uri no source is set, yet prepareAsync still runs.
            if (mUri != null) {
                mMediaPlayer.setDataSource(mUri.toString());
            }

            mMediaPlayer.setDisplay(mSurfaceHolder);
            mMediaPlayer.setScreenOnWhilePlaying(true);
            mMediaPlayer.prepareAsync();
            // Set only after prepareAsync returns; if an exception is caught, the state stays as
            // release() left it.
            mCurrentState = STATE_PREPARING;
        } catch (IOException ex) {
            // Only IOException and IllegalArgumentException are caught; both report framework
            // error 1 with currPosition, and other exceptions propagate to the caller.
            if (mOnErrorListener != null) {
                mOnErrorListener.onError(mMediaPlayer, 1, 0, currPosition);
            }
        } catch (IllegalArgumentException ex) {
            if (mOnErrorListener != null) {
                mOnErrorListener.onError(mMediaPlayer, 1, 0, currPosition);
            }
        }
    }

    /**
     * The state goes to idle at once; the player of this moment is stopped on a background thread,
     * so a play() right after keeps its new player and state.
     */
    public void stop() {
        // If the state was already idle, as after release(), the thread does nothing; in either
        // case the field keeps pointing at this player.
        final IMediaPlayer player = mMediaPlayer;
        final boolean started = mCurrentState != STATE_IDLE;
        if (player != null) {
            mCurrentState = STATE_IDLE;
            mTargetState = STATE_IDLE;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (player != null) {
                    if (started) {
                        player.setDisplay(null);
                        player.stop();
                    }
                }
            }
        }).start();
    }

    /**
     * The field is read when the thread runs, so the surface goes to whichever player the field
     * then holds.
     */
    public void setDisplay(final SurfaceHolder mSurfaceHolder, int position) {
        if (mMediaPlayer != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mMediaPlayer.setDisplay(mSurfaceHolder);
                }
            }).start();
        }
    }

    @Override
    public void start() {
        // Only prepared, playing or paused players are started; otherwise only the target is
        // recorded, so start() while preparing makes onPrepared start playback.
        if (isInPlaybackState()) {
            mMediaPlayer.start();
            mCurrentState = STATE_PLAYING;
        }
        mTargetState = STATE_PLAYING;
    }

    @Override
    public void pause() {
        if (isInPlaybackState()) {
            // A player that is not actually playing is left alone, but the target still becomes
            // paused, and onPrepared keeps that.
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                mCurrentState = STATE_PAUSED;
            }
        }
        mTargetState = STATE_PAUSED;
    }

    /**
     * Stops the player without clearing the field; the current state always becomes idle, and the
     * target does too only when cleartargetstate is true.
     */
    private void release(boolean cleartargetstate) {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mCurrentState = STATE_IDLE;
            if (cleartargetstate) {
                mTargetState = STATE_IDLE;
            }
        }
    }

    @Override
    public boolean isPlaying() {
        return isInPlaybackState() && mMediaPlayer.isPlaying();
    }

    /**
     * Reports the requested state rather than the player's, so it is true right after start() even
     * while preparing.
     */
    public boolean isPlayingState() {
        return mTargetState == STATE_PLAYING;
    }

    protected boolean isInPlaybackState() {
        return (mMediaPlayer != null && mCurrentState != STATE_ERROR && mCurrentState != STATE_IDLE && mCurrentState != STATE_PREPARING);
    }
}
