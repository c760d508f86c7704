package com.bratanor.liveshare.face;

import android.view.View;

import com.bratanor.liveshare.adapter.HelpPicAdapter;

import java.util.List;

/**
 * Pages of the expression panel; each page is one ready-made grid view, paged as the help
 * screen's pictures are.
 */
public class ExpressionPagerAdapter extends HelpPicAdapter {

	/**
	 * The list is passed to HelpPicAdapter as it is; each View is one page.
	 */
	public ExpressionPagerAdapter(List<View> views) {
		super(views);
	}
}
