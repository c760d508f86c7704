/*
 * Pages a fixed list of views: the view at each position is added to the pager when its page is
 * created and removed when the page is destroyed, and the view itself serves as the page key.
 */
package com.bratanor.liveshare.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pages of ready-made views (the help screen's pictures, the expression panel's grids).
 */
public class HelpPicAdapter extends PagerAdapter {

	/**
	 * Must not be null, and each view must have no other parent when its page is added.
	 */
	private List<View> views;

	public HelpPicAdapter(List<View> views) {
		this.views = views;
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = views.get(position);
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
