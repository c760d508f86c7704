package com.bratanor.liveshare.face;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

/**
 * Grid of one expression page, measured at its full height so every row shows inside the pager.
 */
public class ExpandGridView extends GridView {

	public ExpandGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 高度按最大值AT_MOST测量，使表情全部展开
		int expandSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
				View.MeasureSpec.AT_MOST);
		// Integer.MAX_VALUE >> 2 fits the 30 size bits of a MeasureSpec; a larger size would spill
		// into the mode bits.
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
