package com.bratanor.liveshare.customeView;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Counter text that counts up from 0 to a number when started: withNumber sets the number,
 * setDuration the time the count takes, start runs it.
 */
public class RiseNumberTextView extends TextView {

	/**
	 * Default counting time in milliseconds.
	 */
	private static final long DEFAULT_DURATION = 1000;

	private int number;
	private long duration = DEFAULT_DURATION;
	private ValueAnimator animator;
	/**
	 * Text last shown by the count, to notice a setText from outside while counting.
	 */
	private String shown;

	public RiseNumberTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RiseNumberTextView withNumber(int number) {
		this.number = number;
		return this;
	}

	/**
	 * The new duration is used at the next start(); a count already running keeps its time.
	 */
	public RiseNumberTextView setDuration(long duration) {
		this.duration = duration;
		return this;
	}

	/**
	 * Counts up to the number; a count still running is replaced. A text set from outside while
	 * counting stops the count, so a newer value is not overwritten.
	 */
	public void start() {
		if (animator != null) {
			animator.cancel();
		}
		shown = null;
		// ofInt also counts down: a negative number goes 0, -1, ... down to it.
		animator = ValueAnimator.ofInt(0, number);
		animator.setDuration(duration);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// shown is null before the first update, so that update never cancels; after that,
				// any other text means setText was called from outside.
				if (shown != null && !shown.equals(getText().toString())) {
					animation.cancel();
					return;
				}
				shown = String.valueOf(animation.getAnimatedValue());
				setText(shown);
			}
		});
		animator.start();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Cancelling on detach stops setText on a view that is gone.
		if (animator != null) {
			animator.cancel();
			animator = null;
		}
	}
}
