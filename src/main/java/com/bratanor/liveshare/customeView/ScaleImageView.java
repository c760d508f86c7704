/*
 * Shows a bitmap under a matrix that the user pans with one finger and pinch-zooms with two. Once
 * a crop size is set, it shades everything outside a centered crop frame and can write the framed
 * part of the bitmap to a file. Touch events change imageMatrix through translate and zoom; when a
 * finger lifts, constrainMatrix shifts the image so it covers the frame in crop mode, or stays in
 * view otherwise. fitImage resets the matrix, records the view and bitmap sizes and derives the
 * zoom limits, and onDraw calls it while any of those sizes is still zero. A quick tap without
 * movement is reported to the crop click listener.
 */
package com.bratanor.liveshare.customeView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.bratanor.liveshare.utils.BitmapDecoder;

public class ScaleImageView extends ImageView {

    public static final String CROP_TYPE = "crop_type";
    public static final String CROP_RATIO = "crop_ratio";

    public static final int CROP_MODE_RECT = 1;
    public static final int CROP_MODE_SQUARE = 2;

    private static final int SHADE_COLOR = 0x77000000;
    private static final int BORDER_COLOR = 0xffffffff;

    /**
     * 0 means no crop frame: nothing is shaded, both save methods return false, and
     * constrainMatrix keeps the image within the view instead of over the frame; the two crop-size
     * setters switch it to CROP_MODE_RECT or CROP_MODE_SQUARE.
     */
    private int cropMode = 0;

    private static final int TOUCH_NONE = 0;
    private static final int TOUCH_DRAG = 1;
    private static final int TOUCH_ZOOM = 2;
    /**
     * Becomes TOUCH_DRAG on first finger down and TOUCH_ZOOM once a second finger lands more than
     * 10 px away; it returns to TOUCH_NONE when any finger lifts, which is also when
     * constrainMatrix runs.
     */
    private int touchState = TOUCH_NONE;

    /**
     * Absolute scale read back from imageMatrix after the last zoom; zoom divides a limit by it to
     * find the factor that lands exactly on that limit.
     */
    private float currentScale = 1;
    /**
     * Bounds on the absolute matrix scale; fitImage recomputes both from the crop size and the
     * bitmap size.
     */
    private float maxScale = 3;
    private float minScale = 0.04f;

    /**
     * Frame size in view pixels; the frame is always centered in the view.
     */
    private float cropWidth = 100;
    private float cropHeight = 100;

    /**
     * imageMatrix is the live transform; zoom copies it into savedMatrix first so an out-of-range
     * step can be undone and replaced.
     */
    private Matrix imageMatrix = new Matrix();
    private Matrix savedMatrix = new Matrix();
    private PointF lastPoint = new PointF();
    private PointF downPoint = new PointF();
    private PointF midPoint = new PointF();

    /**
     * Cached by fitImage and zero until it succeeds, which onDraw checks before drawing the frame.
     */
    private float bitmapWidth;
    private float bitmapHeight;
    private float viewWidth;
    private float viewHeight;

    /**
     * Finger distance at the previous zoom step; the ratio to the current distance gives the
     * incremental zoom factor.
     */
    private float lastDistance = 1;

    public ScaleImageView(Context context) {
        super(context);
        init();
    }

    public ScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ScaleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setScaleType(ScaleType.MATRIX);
        setLongClickable(true);
    }

    public void setCropSize(float width, float height) {
        cropMode = CROP_MODE_RECT;
        cropWidth = width;
        cropHeight = height;
        invalidate();
    }

    public void setSquareCropSize(float width) {
        cropMode = CROP_MODE_SQUARE;
        cropWidth = width;
        cropHeight = width;
        invalidate();
    }

    /**
     * Leaves cropMode alone and neither redraws nor refits, so minScale still reflects the
     * previous crop size until fitImage runs again.
     */
    public void setCropSizeWithoutRedraw(float width, float height) {
        cropWidth = width;
        cropHeight = height;
    }

    /**
     * 保存裁剪的图片
     * @param path
     */
    public boolean saveCrop(String path) {
        // A finger still down means constrainMatrix has not yet pulled the image back over the
        // frame, so the crop could fall outside the bitmap.
        if (cropMode == 0 || touchState != TOUCH_NONE) {
            return false;
        }

        return BitmapDecoder.saveBitmap(getCroppedBitmap(), path, true);
    }

    /**
     * 保存缩放后的裁剪图片
     * @param path
     * @param width 缩放后的图片宽度，高度跟随缩放系数调整
     */
    public boolean saveScaledCrop(String path, int width) {
        if (cropMode == 0 || touchState != TOUCH_NONE) {
            return false;
        }

        Bitmap bitmap = getCroppedBitmap();
        if (bitmap == null) {
            return false;
        }

        // The height keeps the crop's aspect ratio, rounded down by integer division; for example,
        // a 400x300 crop saved at width 200 becomes 200x(300*200/400) = 200x150.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap,
                width, bitmap.getHeight() * width / bitmap.getWidth(), false);
        // createScaledBitmap can return its source unchanged when the size already matches, so the
        // crop is recycled only when a new bitmap was made.
        if (scaledBitmap != bitmap) {
            bitmap.recycle();
        }

        return BitmapDecoder.saveBitmap(scaledBitmap, path, true);
    }

    /**
     * Maps the on-screen crop frame back to bitmap pixels; returns null when there is no bitmap or
     * the frame reaches past the bitmap edge. The result is never the shown bitmap, so the caller
     * may recycle it.
     */
    private Bitmap getCroppedBitmap() {
        Bitmap bitmap = getCurrentBitmap();
        if (bitmap == null) {
            return null;
        }

        float values[] = new float[9];
        imageMatrix.getValues(values);

        // Only MSCALE_X is read because zoom always scales x and y by the same factor and
        // translate adds no skew.
        float scale = values[Matrix.MSCALE_X];
        float transX = values[Matrix.MTRANS_X];
        float transY = values[Matrix.MTRANS_Y];

        // Dividing by the scale converts the frame from view pixels to bitmap pixels; a 300 px
        // frame at scale 0.5 covers 600 bitmap pixels.
        float cropBitmapWidth = cropWidth / scale;
        float cropBitmapHeight = cropHeight / scale;

        // The frame's left edge in view coordinates minus the image's left offset, divided by the
        // scale, gives the bitmap column under it. For view 1080, frame 600, transX 140 and scale
        // 0.5: (240 - 140) / 0.5 = 200. The value is clamped at 0 when the image starts right of
        // the frame edge.
        float cropBitmapX = Math.max(0, ((viewWidth - cropWidth) / 2 - transX) / scale);
        float cropBitmapY = Math.max(0, ((viewHeight - cropHeight) / 2 - transY) / scale);

        Bitmap resultBitmap = null;

        try {
            resultBitmap = Bitmap.createBitmap(bitmap,
                    (int) cropBitmapX, (int) cropBitmapY, (int) cropBitmapWidth, (int) cropBitmapHeight);
        } catch (RuntimeException e) {
            // crop area does not fit inside the bitmap
        }

        // createBitmap hands back the shown bitmap itself when the frame covers all of it.
        return resultBitmap == bitmap ? bitmap.copy(bitmap.getConfig(), false) : resultBitmap;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // ACTION_MASK strips the pointer index, so POINTER_DOWN and POINTER_UP match for whichever
        // finger caused them.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
        	 lastTouchTime = System.currentTimeMillis();
                lastPoint.set(event.getX(), event.getY());
                // downPoint stays fixed for the whole gesture for the tap test, while lastPoint
                // advances with every move for drag deltas.
                downPoint.set(event.getX(), event.getY());
                touchState = TOUCH_DRAG;
                break;
            case MotionEvent.ACTION_UP: {
        	 
        	// For example, a lift 150 ms after the down and 8 px from it counts as a click; a lift
        	// at 350 ms or 25 px away does not.
        	long currentTouchTime = System.currentTimeMillis();
        	
        	PointF upPoint = new PointF(event.getX(), event.getY());
        	
        	// a short tap without movement counts as a click
        	if( lastTouchTime != 0 && (currentTouchTime - lastTouchTime) < 300 
        		&& pointDistance(downPoint, upPoint) < 20 ){
        	    notifyClickListener();
        	}
            }
            // fall through
            case MotionEvent.ACTION_POINTER_UP:
                // Reached from ACTION_UP as well. Lifting any finger ends the gesture, even
                // mid-pinch, so the remaining finger no longer drags until a new down event.
                touchState = TOUCH_NONE;
                constrainMatrix();
                break;
            case MotionEvent.ACTION_MOVE:
                // Each move applies only the change since the previous event, so translation
                // accumulates directly on imageMatrix.
                if (touchState == TOUCH_DRAG) {
                    float currentX = event.getX();
                    float currentY = event.getY();

                    translate(currentX - lastPoint.x, currentY - lastPoint.y);

                    lastPoint.set(currentX, currentY);

                } else if (touchState == TOUCH_ZOOM) {
                    float currentDistance = getPointerDistance(event);
                    // Changes of 5 px or less are skipped and lastDistance is not advanced. For
                    // example, 200 to 210 px zooms by 1.05 about the midpoint that was fixed when
                    // the second finger landed.
                    if (Math.abs(currentDistance - lastDistance) > 5) {
                        float scale = currentDistance / lastDistance;

                        zoom(scale, midPoint.x, midPoint.y);

                        lastDistance = currentDistance;
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                lastDistance = getPointerDistance(event);
                // With the fingers 10 px or closer together, the state stays a drag and no pinch
                // starts.
                if (lastDistance > 10f) {
                    setMidPoint(midPoint, event);

                    touchState = TOUCH_ZOOM;
                }
                break;
        }

        // Applied after every event so drags and zooms show at once; returning true keeps the rest
        // of the gesture coming to this view.
        setImageMatrix(imageMatrix);
        postInvalidate();

        return true;
    }

    /**
     * 两点间的距离
     */
	private float pointDistance(PointF from, PointF to) {
		return FloatMath.sqrt( ((from.x-to.x)*(from.x-to.x) + (from.y-to.y)*(from.y-to.y)));
	}

	@Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Until fitImage has recorded nonzero view and bitmap sizes, the frame is not drawn and
        // the fit is retried on the next frame through invalidate.
        if ((viewWidth <= 0) || (viewHeight <= 0) || (bitmapWidth <= 0) || (bitmapHeight <= 0)) {
            fitImage();
            invalidate();
            return;
        }

        if ((cropMode == CROP_MODE_RECT) || (cropMode == CROP_MODE_SQUARE)) {
            canvas.save();

            paint.setColor(SHADE_COLOR);
            paint.setStyle(Paint.Style.FILL);
            // The path traces the view outline, then the frame corners in the opposite direction,
            // joined by a segment walked once each way; with the default winding fill rule, the
            // frame interior is left unshaded.
            overlayPath.moveTo(0, 0);
            overlayPath.lineTo(viewWidth, 0);
            overlayPath.lineTo(viewWidth, viewHeight);
            overlayPath.lineTo(0, viewHeight);
            overlayPath.lineTo((viewWidth - cropWidth) / 2, (viewHeight + cropHeight) / 2);
            overlayPath.lineTo((viewWidth + cropWidth) / 2, (viewHeight + cropHeight) / 2);
            overlayPath.lineTo((viewWidth + cropWidth) / 2, (viewHeight - cropHeight) / 2);
            overlayPath.lineTo((viewWidth - cropWidth) / 2, (viewHeight - cropHeight) / 2);
            overlayPath.lineTo((viewWidth - cropWidth) / 2, (viewHeight + cropHeight) / 2);
            overlayPath.lineTo(0, viewHeight);
            overlayPath.close();
            canvas.drawPath(overlayPath, paint);

            paint.setColor(BORDER_COLOR);
            paint.setStyle(Paint.Style.STROKE);
            // The border uses the same centered coordinates as the hole in the shade, so it
            // outlines exactly the area that getCroppedBitmap maps back to the bitmap.
            canvas.drawRect((viewWidth - cropWidth) / 2 , (viewHeight - cropHeight) / 2,
                    (viewWidth + cropWidth) / 2 , (viewHeight + cropHeight) / 2, paint);

            canvas.restore();
        }
    }

    /**
     * Reused on every draw; onDraw sets its color and style before each of its two uses.
     */
    Paint paint = new Paint();
    Path overlayPath = new Path();
    Path borderPath = new Path();
    Path clipPath = new Path();

    /**
     * Called only with at least two pointers down: on POINTER_DOWN, or on MOVE in TOUCH_ZOOM,
     * which ends as soon as any finger lifts.
     */
    private float getPointerDistance(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);

        return FloatMath.sqrt(x * x + y * y);
    }

    private void setMidPoint(PointF point, MotionEvent event) {
        point.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
    }

    /**
     * Scales about (cx, cy); if the new absolute scale falls outside minScale to maxScale, the
     * step is undone and the factor reaching the limit is applied instead. For example, with
     * currentScale 2.5, maxScale 3 and a pinch factor 1.5, the result of 3.75 is too large, so 3 /
     * 2.5 = 1.2 is applied to the saved matrix. This relies on currentScale matching the matrix,
     * which fitImage resets and this method refreshes.
     */
    private synchronized void zoom(float scale, float cx, float cy) {
        savedMatrix.set(imageMatrix);
        imageMatrix.postScale(scale, scale, cx, cy);

        // Constraint scale interval
        float values[] = new float[9];
        imageMatrix.getValues(values);

        float saveScale = values[Matrix.MSCALE_X];

        if (saveScale > maxScale) {
            float targetScale = maxScale / currentScale;
            imageMatrix.set(savedMatrix);
            imageMatrix.postScale(targetScale, targetScale, cx, cy);
        } else if (saveScale < minScale) {
            float targetScale = minScale / currentScale;
            imageMatrix.set(savedMatrix);
            imageMatrix.postScale(targetScale, targetScale, cx, cy);
        }

        imageMatrix.getValues(values);
        currentScale = values[Matrix.MSCALE_X];
    }

    /**
     * Offsets are in view pixels and are applied after the current scale, so the image moves on
     * screen one to one with the finger.
     */
    private synchronized void translate(float dx, float dy) {

        savedMatrix.set(imageMatrix);
        imageMatrix.postTranslate(dx, dy);
    }

    /**
     * Derives the image's on-screen bounds from the matrix and shifts it by the smallest offset
     * that restores the rule for the current mode; it runs whenever a finger lifts.
     */
    private void constrainMatrix() {
        float values[] = new float[9];
        imageMatrix.getValues(values);

        float tx = values[Matrix.MTRANS_X];
        float ty = values[Matrix.MTRANS_Y];
        float sx = values[Matrix.MSCALE_X];
        float sy = values[Matrix.MSCALE_Y];

        float w = bitmapWidth * sx;
        float h = bitmapHeight * sy;
        float ex = tx + w;
        float ey = ty + h;

        float offsetX = 0;
        float offsetY = 0;

        if (cropMode == 0) {
            // An image smaller than the view is kept fully inside it; a larger one may leave no
            // gap at an edge. For example, in a 1000 px view, an 800 px image at tx -50 moves
            // right by 50, and a 1500 px image at tx 100 moves left by 100.
            if (w <= viewWidth) {
                if (tx < 0) {
                    offsetX = -tx;
                } else if (ex > viewWidth) {
                    offsetX = viewWidth - ex;
                }
            } else {
                if (tx > 0) {
                    offsetX = -tx;
                } else if (ex < viewWidth) {
                    offsetX = viewWidth - ex;
                }
            }

            if (h <= viewHeight) {
                if (ty < 0) {
                    offsetY = -ty;
                } else if (ey > viewHeight) {
                    offsetY = viewHeight - ey;
                }
            } else {
                if (ty > 0) {
                    offsetY = -ty;
                } else if (ey < viewHeight) {
                    offsetY = viewHeight - ey;
                }
            }
        } else {
            // The image must cover the frame: its left edge may not sit right of the frame's left,
            // nor its right edge left of the frame's right. For example, with the frame spanning
            // 240 to 840 and the image spanning 300 to 1100, offsetX is -60.
            float cropLeft = (viewWidth - cropWidth) / 2;
            float cropRight = (viewWidth + cropWidth) / 2;
            float cropTop = (viewHeight - cropHeight) / 2;
            float cropBottom = (viewHeight + cropHeight) / 2;

            if (tx > cropLeft) {
                offsetX = cropLeft - tx;
            } else if (ex < cropRight) {
                offsetX = cropRight - ex;
            }

            if (ty > cropTop) {
                offsetY = cropTop - ty;
            } else if (ey < cropBottom) {
                offsetY = cropBottom - ey;
            }
        }

        savedMatrix.set(imageMatrix);
        imageMatrix.postTranslate(offsetX, offsetY);
    }

    public void fitImage() {
        // Runs for each new bitmap and from onDraw until the sizes are known; each call discards
        // any pan or zoom the user made.
        viewWidth = getWidth() + getPaddingLeft() + getPaddingRight();
        viewHeight = getHeight() + getPaddingTop() + getPaddingBottom();

        if ((viewWidth < 0) || (viewHeight < 0)) {
            return;
        }

        Bitmap bitmap = getCurrentBitmap();
        if (bitmap == null) {
            return;
        }

        // A fresh matrix, and currentScale set to match it, so the zoom clamp starts from scale 1.
        imageMatrix = new Matrix();
        currentScale = 1;

        bitmapWidth = bitmap.getWidth();
        bitmapHeight = bitmap.getHeight();

        // Smallest scale at which the bitmap still covers the frame; for example, a 600x600 frame
        // over a 1200x800 bitmap gives max(0.5, 0.75) = 0.75. maxScale only ever grows, never
        // below 3 or three times that minimum.
        minScale = Math.max(cropWidth / bitmapWidth, cropHeight / bitmapHeight);
        maxScale = Math.max(maxScale, 3.0f * Math.max(cropWidth / bitmapWidth, cropHeight / bitmapHeight));

        // Centers the bitmap at native size first; every zoom below pivots on the view center, so
        // it stays centered.
        translate((viewWidth - bitmapWidth) / 2, (viewHeight - bitmapHeight) / 2);

        // When the bitmap is larger than the view in both directions, the scale matching the
        // relatively shorter side is used, so the view is filled. For example, a 1000x2000 view
        // and a 3000x3000 bitmap give 2000/3000, which makes the image 2000x2000; zoom still
        // raises this to minScale if needed.
        if ((bitmapWidth > viewWidth) && (bitmapHeight > viewHeight)) {
            float scale;
            if (bitmapWidth * viewHeight > viewWidth * bitmapHeight) {
                scale = viewHeight / bitmapHeight;
            } else {
                scale = viewWidth / bitmapWidth;
            }
            zoom(scale, viewWidth / 2, viewHeight / 2);

        } else if ((cropMode == CROP_MODE_RECT) || (cropMode == CROP_MODE_SQUARE)) {
            // currentScale is 1 here, so this factor becomes the absolute scale and the bitmap
            // just covers the frame.
            zoom(minScale, viewWidth / 2, viewHeight / 2); // Fit for crop modes
        }

        setImageMatrix(imageMatrix);
        invalidate();
    }
    
    private Bitmap getCurrentBitmap() {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            // The drawable must be a BitmapDrawable; any other type throws ClassCastException.
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            return bitmapDrawable.getBitmap();
        }

        return null;
    }
    
    private void notifyClickListener(){
	if(null != clickListener){
	    clickListener.onClick(this);
	}
    }
    
    /**
     * onTouchEvent consumes every event without calling super, so taps reach the host only through
     * this callback.
     */
    private OnClickListener clickListener;
    /**
     * Zero until the first down event; the tap test requires it to be nonzero.
     */
    private long lastTouchTime = 0 ;
    
    public void setCropClickListener(OnClickListener listener){
	this.clickListener = listener;
    }
    
    /**
     * Nested callback type with the same single method shape as View.OnClickListener.
     */
    public interface OnClickListener{
	public void onClick(View view);
    }
    
    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        fitImage();
    }

    /**
     * Passing false keeps the current matrix and zoom limits, which still reflect the previous
     * bitmap's size.
     */
    public void setBitmapWithFit(Bitmap bm, boolean fit) {
        super.setImageBitmap(bm);
        if (fit) {
            fitImage();
        }
    }
}
