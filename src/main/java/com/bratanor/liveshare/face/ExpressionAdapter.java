package com.bratanor.liveshare.face;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.bratanor.liveshare.activity.R;

import java.util.List;

/**
 * Cells of one expression page. Each item is the name of a drawable ("ee_1" ... or
 * "delete_expression"), shown as a picture in R.layout.row_expression (or in the layout given as
 * resource, which must also hold R.id.iv_expression).
 */
public class ExpressionAdapter extends ArrayAdapter<String> {

	private int resource;

	public ExpressionAdapter(Context context, int resource, List<String> objects) {
		// super gets the raw resource, possibly 0; rows are inflated only in getView, from
		// this.resource.
		super(context, resource, objects);
		// CommentPopup passes 0, which means the expression row layout.
		this.resource = resource != 0 ? resource : R.layout.row_expression;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A recycled row is reused as it is, so only the picture is set below.
			convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
		}
		ImageView imageView = (ImageView) convertView.findViewById(R.id.iv_expression);
		String name = getItem(position);
		try {
			// The item is the name of a field of R.drawable, as SmileUtils' fields are read by name.
			int resId = R.drawable.class.getField(name).getInt(null);
			imageView.setImageResource(resId);
		} catch (Exception e) {
			// Clearing keeps a recycled row from showing an earlier item's picture when the name
			// has no drawable.
			imageView.setImageDrawable(null);
		}
		return convertView;
	}
}
