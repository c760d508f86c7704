/*
 * Draws floating heart bitmaps on a transparent surface that sits above the rest of the window.
 * Each addBoll call picks a bitmap, queues a Boll sized to the view, and makes sure a background
 * draw thread is running. That thread calls drawBolls about every 4 ms: it clears the canvas,
 * draws each live Boll, and drops the ones that have faded out or finished. The bolls list is
 * shared between the UI and draw threads. The running flag and the identity of drawThread together
 * decide when the loop stops.
 */
package com.bratanor.liveshare.customeView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.bratanor.liveshare.VideoApplication;
import com.bratanor.liveshare.bean.Boll;
import com.bratanor.liveshare.util.BitmapLoader;

import java.util.ArrayList;

public class HeartSurfaceView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    /**
     * defaultBitmap is loaded once in init. customBitmap is reloaded only by a type 2 call.
     * displayBitmap is whichever of the two was chosen last, and each new Boll is given it.
     */
    private Bitmap defaultBitmap;
    private Bitmap customBitmap;
    private Bitmap displayBitmap;
    private Paint paint;
    // Added to on the UI thread and drawn from the draw thread, so every use holds its lock.
    private ArrayList<Boll> bolls;
    private volatile Boolean running;
    private Boll currentBoll;
    private volatile Thread drawThread;
    private long lastAddTime;

    public HeartSurfaceView(Context context) {
        super(context);
        paint = new Paint();
        bolls = new ArrayList<Boll>();
        running = false;
        init();
    }

    public HeartSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        bolls = new ArrayList<Boll>();
        running = false;
        init();
    }

    public HeartSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint = new Paint();
        bolls = new ArrayList<Boll>();
        running = false;
        init();
    }

    /**
     * 初始化方法
     */
    public void init() {
        paint.setAntiAlias(true);
        paint.setDither(true);
        getHolder().addCallback(this);
        setFocusable(true);
        // A translucent format together with setZOrderOnTop puts the surface above the window, so
        // pixels cleared to transparent show the views underneath.
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        setZOrderOnTop(true);
        this.defaultBitmap = BitmapLoader.loadBitmap(getContext());
    }

    // type 2：重新加载自定义图片；type 3：有自定义图片时使用自定义图片；其他：默认图片
    public void addBoll(int type) {
        // Calls that come within 10 ms of lastAddTime add nothing and do not start the thread.
        if (System.currentTimeMillis() - lastAddTime > 10) {
            if (type == 2) {
                this.customBitmap = BitmapLoader.loadBitmap(getContext());
                displayBitmap = customBitmap;
            } else if (type == 3) {
                if (customBitmap != null) {
                    displayBitmap = customBitmap;
                } else {
                    displayBitmap = defaultBitmap;
                }
            } else {
                displayBitmap = defaultBitmap;
            }
            // The Boll takes the view's current size, so a call made before layout passes 0 by 0.
            Boll boll = new Boll(getWidth(), getHeight(),
                    displayBitmap);
            synchronized (bolls) {
                bolls.add(boll);
            }
            startDrawThread();
        }
    }

    /**
     * 绘制线程未运行时启动绘制线程
     */
    private void startDrawThread() {
        // Starts a new thread if the flag is off, no thread exists, or the old one has exited. For
        // example, after drawBolls ended the loop on an empty list, the next addBoll starts a
        // fresh thread; an old thread still sleeping then leaves its loop, as it is no longer
        // drawThread.
        if (!running || null == drawThread || !drawThread.isAlive()) {
            running = true;
            drawThread = new Thread(this);
            drawThread.start();
        }
    }

    /**
     * 开始绘制大气球效果
     */
    public void drawBolls() {
        // lockCanvas can return null while no surface exists, and then the frame is skipped.
        Canvas canvas = getHolder().lockCanvas();
        if (null != canvas) {
            // The surface keeps its old pixels, so each frame starts by clearing everything to
            // transparent before redrawing the remaining bolls.
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
            synchronized (bolls) {
                // An empty list turns the flag off, so run leaves its loop after this frame and
                // waits for the next addBoll to start a thread.
                if (bolls.size() <= 0) {
                    running = false;
                }
                for (int index = 0; index < bolls.size(); ++index) {
                    currentBoll = bolls.get(index);
                    // A fully faded Boll is removed and index steps back so the element that
                    // shifted into its slot is checked too. For example, removing index 2 of 5
                    // moves the old index 3 into slot 2.
                    if (currentBoll.getAlpha() <= 0) {
                        bolls.remove(index);
                        index--;
                        continue;
                    }
                    Rect oriRect = currentBoll.getBitmapOriRect();
                    Rect dstRect = currentBoll.computeDstRect();
                    // A null destination rect also ends the Boll, and it is removed the same way
                    // as a faded one.
                    if (dstRect == null) {
                        bolls.remove(index);
                        index--;
                    } else {
                        canvas.drawBitmap(currentBoll.getBitmap(), oriRect, dstRect,
                                currentBoll.getPaint());
                    }
                }
            }
            getHolder().unlockCanvasAndPost(canvas);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Stops the loop and drops all queued bolls, because the surface they were drawn on is
        // gone.
        running = false;
        synchronized (bolls) {
            bolls.clear();
        }
    }

    @Override
    public void run() {
        // The draw thread runs at the lowest priority unless highDrawPriority is set, in which
        // case it runs only slightly below normal.
        if (!VideoApplication.highDrawPriority) {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
        } else {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LESS_FAVORABLE);
        }
        // The loop also stops once this thread is no longer drawThread, so at most one replaced
        // thread keeps drawing.
        while (running && drawThread == Thread.currentThread()) {
            drawBolls();
            try {
                // The 4 ms pause sets the frame pace. An interrupt is only logged, and the loop
                // continues.
                Thread.sleep(4);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        running = false;
        // Clearing drawThread makes a live thread fail its identity check even if running is
        // turned on again before it wakes.
        drawThread = null;
    }

    public void clearBolls() {
        if (bolls != null) {
            synchronized (bolls) {
                this.bolls.clear();
            }
        }
    }
}
