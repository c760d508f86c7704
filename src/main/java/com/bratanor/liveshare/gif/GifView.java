package com.bratanor.liveshare.gif;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Plays a gif resource. setGifImage reads the resource, counts its frames and starts it; it then
 * loops forever (setLoopAnimation) or a given number of times (setLoopNumber). A resource that is
 * not a playable gif (a plain picture) is shown still, and each loop of it lasts one second, so
 * it starts and ends like a gif would.
 * <p>
 * The listener hears about the end of the animation: gifEnd(n) is called when the last loop has
 * played, where n counts how many times the animation has run to its end on this view (1 the
 * first time). frameCount is reported once the resource is read. Which of the two it hears is
 * chosen by the type given with setListener (GifListener.LOOP_ONLY, FRAME_COUNT_ONLY,
 * LOOP_AND_FRAME_COUNT).
 * <p>
 * The animation only runs while the view is attached to a window and not paused; the time spent
 * detached or paused does not count. destroy() ends it for good.
 */
public class GifView extends ImageView implements GifAction {

	/**
	 * Time between two drawn frames of a playing gif, in milliseconds.
	 */
	private static final int FRAME_DELAY = 40;

	/**
	 * Length of one loop of a still picture, or of a gif that gives no frame delays.
	 */
	private static final int STILL_LOOP_TIME = 1000;

	private static final int LOOP_FOREVER = -1;

	/**
	 * Main looper, because drawRunnable calls invalidate, which must run on the UI thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * SYNC_DECODER while a decoded gif is drawn frame by frame, COVER while one picture is shown
	 * still.
	 */
	private GifImageType imageType = GifImageType.COVER;
	private int resId;
	private Movie movie;
	private int frameCount;
	/**
	 * Sum of the frame delays read from the gif, in milliseconds.
	 */
	private int gifDelayTime;
	private int loopTime = STILL_LOOP_TIME;
	private int currentTime;

	private int loopNumber = LOOP_FOREVER;
	private int loopsPlayed;
	/**
	 * Never reset, not even by setGifImage, so gifEnd(n) counts across every resource shown on
	 * this view.
	 */
	private int endCount;

	private boolean playing;
	private boolean paused;
	private boolean attached;
	/**
	 * Uptime at which the current loop started.
	 */
	private long loopStart;
	/**
	 * Uptime at which the frames stopped being drawn (paused, detached or not yet shown); 0 while
	 * they are drawn.
	 */
	private long holdAt;

	private GifListener listener;
	private int listenerType;

	public GifView(Context context) {
		super(context);
	}

	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Draws the frame due now and tells when the next one is due; -1 when the animation has ended.
	 */
	private GifReDraw reDraw = new GifReDraw() {
		@Override
		public int reDraw() {
			long now = SystemClock.uptimeMillis();
			long elapsed = now - loopStart;
			// The next loop starts at now, dropping the overshoot: a tick at 1030 ms of a 1000 ms
			// loop restarts at 0, not 30.
			if (elapsed >= loopTime) {
				loopEnd();
				// loopEnd may have ended the animation; -1 stops drawRunnable from posting itself
				// again.
				if (!playing) {
					return -1;
				}
				loopStart = now;
				elapsed = 0;
			}
			currentTime = (int) elapsed;
			if (imageType == GifImageType.SYNC_DECODER) {
				invalidate();
				return FRAME_DELAY;
			}
			// A still picture needs no redraw; the next call only closes the loop.
			return (int) (loopTime - elapsed);
		}
	};

	private Runnable drawRunnable = new Runnable() {
		@Override
		public void run() {
			int delay = reDraw.reDraw();
			if (delay >= 0) {
				handler.postDelayed(this, delay);
			}
		}
	};

	/**
	 * Shows and starts the gif (or picture) resId from its beginning.
	 */
	public void setGifImage(int resId) {
		handler.removeCallbacks(drawRunnable);
		this.resId = resId;
		movie = null;
		// parseGif adds to frameCount and gifDelayTime, so both must start from zero for each
		// resource.
		frameCount = 0;
		gifDelayTime = 0;
		byte[] data = readResource(resId);
		if (data != null && parseGif(data)) {
			movie = decodeMovie(data);
			parseReturn(GifAction.RETURN_FINISH);
		} else {
			parseReturn(GifAction.RETURN_ERROR);
		}
	}

	/**
	 * Plays the animation until destroyed.
	 */
	public void setLoopAnimation() {
		loopNumber = LOOP_FOREVER;
	}

	/**
	 * Plays the animation number times, then keeps its last frame and tells the listener.
	 */
	public void setLoopNumber(int number) {
		loopNumber = number > 0 ? number : LOOP_FOREVER;
	}

	public void setListener(GifListener listener, int type) {
		this.listener = listener;
		this.listenerType = type;
		// The count is reported while the resource is read, so a listener set later would
		// otherwise miss it.
		if (frameCount > 0) {
			reportFrameCount();
		}
	}

	public void pauseGifAnimation() {
		paused = true;
		updateDrawing();
	}

	/**
	 * Goes on from where the animation was paused; an animation that has ended starts again.
	 */
	public void restartGifAnimation() {
		paused = false;
		if (!playing && frameCount > 0) {
			startPlaying();
		} else {
			updateDrawing();
		}
	}

	/**
	 * Stops the animation for good and lets go of the picture and the listener.
	 */
	public void destroy() {
		playing = false;
		handler.removeCallbacks(drawRunnable);
		holdAt = 0;
		movie = null;
		listener = null;
		frameCount = 0;
		setImageDrawable(null);
	}

	@Override
	public void parseReturn(int out) {
		switch (out) {
		case GifAction.RETURN_FINISH:
			if (movie != null) {
				imageType = GifImageType.SYNC_DECODER;
				// decodeMovie keeps only a Movie with a positive duration, so loopTime is never 0
				// here.
				loopTime = movie.duration();
				// Movie draws in software only.
				setLayerType(LAYER_TYPE_SOFTWARE, null);
				setImageDrawable(null);
			} else {
				// The frames could not be decoded here: the first one is shown still, for the
				// time the whole gif would take.
				imageType = GifImageType.COVER;
				// Example: 10 frames of 100 ms give gifDelayTime 1000, so the still frame is held
				// 1 s per loop.
				loopTime = gifDelayTime > 0 ? gifDelayTime : STILL_LOOP_TIME;
				setImageResource(resId);
			}
			reportFrameCount();
			startPlaying();
			break;
		case GifAction.RETURN_ERROR:
			// Not a gif: one still picture.
			imageType = GifImageType.COVER;
			frameCount = 1;
			loopTime = STILL_LOOP_TIME;
			setImageResource(resId);
			reportFrameCount();
			startPlaying();
			break;
		default:
			break;
		}
		requestLayout();
		invalidate();
	}

	/**
	 * One loop has played: the animation ends after the last one.
	 */
	@Override
	public void loopEnd() {
		loopsPlayed++;
		if (loopNumber != LOOP_FOREVER && loopsPlayed >= loopNumber) {
			playing = false;
			// The last frame stays.
			currentTime = Math.max(0, loopTime - 1);
			// loopTime - 1 is the last moment inside the loop; this redraw shows that final frame.
			invalidate();
			updateDrawing();
			endCount++;
			if (listener != null && (listenerType == GifListener.LOOP_ONLY
					|| listenerType == GifListener.LOOP_AND_FRAME_COUNT)) {
				listener.gifEnd(endCount);
			}
		}
	}

	private void reportFrameCount() {
		if (listener != null && (listenerType == GifListener.FRAME_COUNT_ONLY
				|| listenerType == GifListener.LOOP_AND_FRAME_COUNT)) {
			listener.frameCount(frameCount);
		}
	}

	private void startPlaying() {
		long now = SystemClock.uptimeMillis();
		loopsPlayed = 0;
		currentTime = 0;
		loopStart = now;
		// Not drawn yet: the clock starts when drawing starts.
		holdAt = now;
		playing = true;
		// When the view is detached or paused, the hold set above keeps the clock stopped until
		// drawing starts.
		updateDrawing();
	}

	/**
	 * Frames are drawn only while playing, not paused and attached; a hold moves the loop start
	 * on by its length, so the animation goes on where it stopped.
	 */
	private void updateDrawing() {
		boolean draw = playing && !paused && attached;
		long now = SystemClock.uptimeMillis();
		if (draw && holdAt != 0) {
			// Paused 300 ms into a loop for 2 s, loopStart moves 2 s later, so the next frame is
			// again at 300 ms.
			loopStart += now - holdAt;
			holdAt = 0;
			handler.removeCallbacks(drawRunnable);
			handler.post(drawRunnable);
		} else if (!draw && holdAt == 0) {
			holdAt = now;
			handler.removeCallbacks(drawRunnable);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		attached = true;
		updateDrawing();
	}

	@Override
	protected void onDetachedFromWindow() {
		attached = false;
		updateDrawing();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (imageType == GifImageType.SYNC_DECODER && movie != null) {
			int width = movie.width() + getPaddingLeft() + getPaddingRight();
			int height = movie.height() + getPaddingTop() + getPaddingBottom();
			setMeasuredDimension(resolveSize(width, widthMeasureSpec),
					resolveSize(height, heightMeasureSpec));
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (imageType != GifImageType.SYNC_DECODER || movie == null) {
			super.onDraw(canvas);
			return;
		}
		movie.setTime(currentTime);
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		float scaleX = (float) width / movie.width();
		float scaleY = (float) height / movie.height();
		if (getScaleType() != ScaleType.FIT_XY) {
			// Whole gif inside the view, centred.
			scaleX = Math.min(scaleX, scaleY);
			scaleY = scaleX;
		}
		// A 100x100 gif in a 200x100 view, not FIT_XY, scales by 1 and starts 50 px from the left.
		float left = getPaddingLeft() + (width - movie.width() * scaleX) / 2;
		float top = getPaddingTop() + (height - movie.height() * scaleY) / 2;
		canvas.save();
		canvas.translate(left, top);
		canvas.scale(scaleX, scaleY);
		movie.draw(canvas, 0, 0);
		canvas.restore();
	}

	private byte[] readResource(int resId) {
		InputStream in = null;
		try {
			in = getResources().openRawResource(resId);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Walks the gif's blocks, counting its frames into frameCount and adding up their delays into
	 * gifDelayTime.
	 *
	 * @return false if data is not a gif with at least one frame
	 */
	private boolean parseGif(byte[] data) {
		// 13 bytes are the 6-byte header plus the 7-byte logical screen descriptor; only "GIF" is
		// checked, not the version.
		if (data.length < 13 || data[0] != 'G' || data[1] != 'I' || data[2] != 'F') {
			return false;
		}
		// Logical screen descriptor, then the global colour table if there is one.
		int flags = data[10] & 0xff;
		// Bit 0x80 of data[10] means a global colour table of 3 * 2^(N+1) bytes, N being its low 3
		// bits; N = 7 gives 768.
		int pos = 13;
		if ((flags & 0x80) != 0) {
			pos += 3 * (1 << ((flags & 7) + 1));
		}
		while (pos < data.length) {
			int block = data[pos++] & 0xff;
			if (block == 0x2C) {
				// Image descriptor: 9 bytes, local colour table, code size, image data.
				if (pos + 9 > data.length) {
					break;
				}
				// The packed byte is the last of the 9, after x, y, width and height of 2 bytes
				// each.
				int imageFlags = data[pos + 8] & 0xff;
				pos += 9;
				if ((imageFlags & 0x80) != 0) {
					pos += 3 * (1 << ((imageFlags & 7) + 1));
				}
				// pos + 1 steps over the LZW minimum code size byte.
				pos = skipSubBlocks(data, pos + 1);
				frameCount++;
			} else if (block == 0x21) {
				if (pos >= data.length) {
					break;
				}
				int label = data[pos++] & 0xff;
				// pos is the block size byte; the delay sits at pos + 2 and pos + 3, e.g. 0x0A
				// 0x00 is 10/100 s, added as 100 ms.
				if (label == 0xF9 && pos + 3 < data.length) {
					// Graphic control: size, flags, delay in 1/100 s (little endian).
					gifDelayTime += ((data[pos + 2] & 0xff) | ((data[pos + 3] & 0xff) << 8)) * 10;
				}
				pos = skipSubBlocks(data, pos);
			} else {
				// Trailer (0x3B) or damaged data.
				break;
			}
		}
		return frameCount > 0;
	}

	private int skipSubBlocks(byte[] data, int pos) {
		while (pos < data.length) {
			// Returns just past the zero terminator; a size running past the end leaves pos beyond
			// data.length, which ends the caller's loop.
			int size = data[pos++] & 0xff;
			if (size == 0) {
				break;
			}
			pos += size;
		}
		return pos;
	}

	/**
	 * The decoded gif, or null where it cannot be decoded or has no length to play.
	 */
	private Movie decodeMovie(byte[] data) {
		try {
			Movie decoded = Movie.decodeByteArray(data, 0, data.length);
			if (decoded != null && decoded.duration() > 0 && decoded.width() > 0
					&& decoded.height() > 0) {
				return decoded;
			}
		} catch (Throwable e) {
			// No native decoder where this runs: the gif is shown still.
		}
		return null;
	}
}
