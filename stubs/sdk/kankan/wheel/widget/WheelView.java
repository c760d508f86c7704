// Stand-in for the kankan wheel library's WheelView: a small working picker. It holds an adapter
// and a current item, shows the current item between its neighbours with the foreground drawable
// over the middle row, and moves one item per swipe (up: next, down: previous) or per tap on the
// upper or lower row. A cyclic wheel wraps around at its ends. Every change of the current item
// is reported to the changing listeners as (old, new).
package kankan.wheel.widget;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import kankan.wheel.widget.adapters.WheelViewAdapter;

/**
 * Three rows always; kankan's wheel shows five by default and can change that with
 * setVisibleItems.
 */
public class WheelView extends View {
	/** Rows shown: the current item with one neighbour above and below. */
	private static final int VISIBLE_ROWS = 3;

	private WheelViewAdapter viewAdapter;
	private int currentItem = 0;
	private boolean cyclic = false;
	private Drawable foreground;
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final Paint currentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint otherPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int rowHeight;
	private final int touchSlop;
	private float downY;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
				getResources().getDisplayMetrics());
		currentPaint.setTextSize(textSize);
		currentPaint.setTextAlign(Paint.Align.CENTER);
		currentPaint.setColor(Color.BLACK);
		currentPaint.setTypeface(Typeface.DEFAULT_BOLD);
		otherPaint.setTextSize(textSize * 0.85f);
		otherPaint.setTextAlign(Paint.Align.CENTER);
		otherPaint.setColor(Color.GRAY);
		rowHeight = (int) (textSize * 2);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setClickable(true);
	}

	public void setViewAdapter(WheelViewAdapter adapter) {
		viewAdapter = adapter;
		// A shorter adapter keeps the current item inside its range.
		int count = getItemsCount();
		if (currentItem >= count) {
			currentItem = Math.max(0, count - 1);
		}
		invalidate();
	}

	public WheelViewAdapter getViewAdapter() {
		return viewAdapter;
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		invalidate();
	}

	public void setWheelForeground(int resource) {
		// A missing resource leaves no foreground here; kankan's wheel lets NotFoundException
		// through.
		try {
			foreground = getResources().getDrawable(resource);
		} catch (Resources.NotFoundException e) {
			foreground = null;
		}
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		if (cyclic) {
			index = ((index % count) + count) % count;
		} else if (index < 0 || index >= count) {
			return;
		}
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			invalidate();
			for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
				listener.onChanged(this, old, currentItem);
			}
		}
	}

	private int getItemsCount() {
		return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
	}

	/** The label shown at index, wrapping on a cyclic wheel; "" where there is no item. */
	private CharSequence labelAt(int index) {
		int count = getItemsCount();
		if (count == 0) {
			return "";
		}
		if (cyclic) {
			index = ((index % count) + count) % count;
		} else if (index < 0 || index >= count) {
			return "";
		}
		CharSequence text = viewAdapter.getItemText(index);
		return text == null ? "" : text;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth() + rowHeight * 2, widthMeasureSpec);
		int height = resolveSize(rowHeight * VISIBLE_ROWS + getPaddingTop() + getPaddingBottom(),
				heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		int row = getHeight() / VISIBLE_ROWS;
		float x = width / 2f;
		for (int i = 0; i < VISIBLE_ROWS; i++) {
			int offset = i - VISIBLE_ROWS / 2;
			Paint paint = offset == 0 ? currentPaint : otherPaint;
			float baseline = row * i + row / 2f - (paint.descent() + paint.ascent()) / 2f;
			canvas.drawText(labelAt(currentItem + offset).toString(), x, baseline, paint);
		}
		if (foreground != null) {
			foreground.setBounds(0, row, width, row * 2);
			foreground.draw(canvas);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || getItemsCount() == 0) {
			return super.onTouchEvent(event);
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = event.getY();
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			return true;
		case MotionEvent.ACTION_UP:
			float dy = event.getY() - downY;
			// One item per swipe however long; kankan's wheel scrolls by the distance dragged and
			// flings on.
			if (Math.abs(dy) > touchSlop) {
				// Swiping up brings the next item into the middle.
				setCurrentItem(currentItem + (dy < 0 ? 1 : -1));
			} else {
				int row = getHeight() / VISIBLE_ROWS;
				if (event.getY() < row) {
					setCurrentItem(currentItem - 1);
				} else if (event.getY() > row * 2) {
					setCurrentItem(currentItem + 1);
				}
				performClick();
			}
			return true;
		default:
			return true;
		}
	}
}
