/*
 * Grid adapter that shows one round head image per Commentator from its own list. It calls
 * super(context) so the base data list stays null, and it overrides the count and item methods to
 * read listCommentator instead. Images go through the base displayImage, which uses the round
 * options set in the constructor.
 */
package com.bratanor.liveshare.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bratanor.liveshare.activity.R;
import com.bratanor.liveshare.bean.Commentator;

import java.util.List;

public class CommentatorAdapter extends CommonAdapter {
	private Context context;
	private List<Commentator> listCommentator;

	public CommentatorAdapter(Context context, List<Commentator> listCommentator) {
		super(context);
		this.context = context;
		this.listCommentator = listCommentator;
		// Makes later displayImage calls use round corners, with def_head_small as placeholder and
		// empty-URL image.
		setRoundDefaultImage(R.drawable.def_head_small);
	}

	@Override
	public int getCount() {
		return listCommentator == null ? 0 : listCommentator.size();
	}

	@Override
	public Object getItem(int position) {
		// An empty or null list yields null instead of an index error.
		return listCommentator == null || listCommentator.size() <= 0 ? null
				: listCommentator.get(position);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		ViewHolder viewHolder = null;
		// New rows are inflated and tagged with a holder; recycled rows reuse the holder from
		// their tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.head_gridview_item, viewGroup, false);
			viewHolder = new ViewHolder();
			viewHolder.head_poster = (ImageView) convertView
					.findViewById(R.id.head_gridview_item_poster);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		Commentator commentator = listCommentator.get(position);
		displayImage(commentator.getImg(), viewHolder.head_poster);
		
		return convertView;
	}

	class ViewHolder {
		private ImageView head_poster;
	}
}
