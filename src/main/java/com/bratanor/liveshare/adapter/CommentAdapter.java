package com.bratanor.liveshare.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bratanor.liveshare.activity.R;
import com.bratanor.liveshare.bean.Comment;
import com.bratanor.liveshare.customeView.SmileUtils;
import com.bratanor.liveshare.util.StringUtil;

import java.util.List;

/**
 * Rows of the live comment list: the sender's name (or id, for guests without a name) and the
 * message with its expressions shown as pictures. A praise (type "1") without text shows the
 * praise picture; a message with no sender (system) shows the text alone.
 */
public class CommentAdapter extends BaseAdapter {

	/**
	 * Comment.type of a praise, as SocketClient sends it.
	 */
	private static final String TYPE_PRAISE = "1";

	/**
	 * Edge of the praise picture in a row, in dp.
	 */
	private static final int PRAISE_SIZE = 20;

	private Context context;
	private List<Comment> listComment;

	public CommentAdapter(Context context, List<Comment> listComment) {
		this.context = context;
		this.listComment = listComment;
	}

	@Override
	public int getCount() {
		// A null list shows as an empty list.
		return listComment == null ? 0 : listComment.size();
	}

	@Override
	public Object getItem(int position) {
		return listComment.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.comment_list_item, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.nick = (TextView) convertView.findViewById(R.id.comment_item_nick);
			viewHolder.content = (TextView) convertView.findViewById(R.id.comment_item_content);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		Comment comment = listComment.get(position);
		String nick = comment.getName();
		// Guests without a name are shown by their owlId.
		if (StringUtil.isBlank(nick)) {
			nick = comment.getOwlId();
		}
		// With neither a name nor an id (a system message) the name view is hidden.
		if (StringUtil.isBlank(nick)) {
			viewHolder.nick.setVisibility(View.GONE);
		} else {
			// Set to visible again because a recycled row may have had it hidden.
			viewHolder.nick.setVisibility(View.VISIBLE);
			viewHolder.nick.setText(nick + ":");
		}

		String msg = comment.getMsg();
		// Text always wins, so a praise that carries text shows the text.
		if (StringUtil.isNotBlank(msg)) {
			viewHolder.content.setText(SmileUtils.getSmiledText(context, msg));
		} else if (TYPE_PRAISE.equals(comment.getType())) {
			viewHolder.content.setText(praiseText());
		} else {
			// Cleared so a recycled row does not keep the previous comment's text.
			viewHolder.content.setText("");
		}
		return convertView;
	}

	/**
	 * The praise picture (the praise animation's first frame) at the height of a line.
	 */
	private CharSequence praiseText() {
		Drawable drawable = context.getResources().getDrawable(R.drawable.gif_praise);
		// dp to px, e.g. 20 dp at density 3.0 gives 60 px.
		int size = (int) (PRAISE_SIZE * context.getResources().getDisplayMetrics().density);
		drawable.setBounds(0, 0, size, size);
		// A single space holds the image span over characters 0 to 1.
		SpannableString praise = new SpannableString(" ");
		praise.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), 0, 1,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return praise;
	}

	class ViewHolder {
		private TextView nick;
		private TextView content;
	}
}
