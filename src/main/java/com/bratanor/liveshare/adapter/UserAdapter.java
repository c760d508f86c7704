/*
 * Binds a list of User records to user_list_item rows, reusing views through a ViewHolder stored
 * in the tag. Each row shows a name, profile text and avatar, plus a follow icon. The icon is
 * hidden on the row of the user whose owlId was passed in; otherwise it shows whether the static
 * myAttentionOwlIds set contains that user. Taps on the avatar and on the icon report the row
 * position to the IOnUserItemClickListener.
 */
package com.bratanor.liveshare.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratanor.liveshare.VideoApplication;
import com.bratanor.liveshare.activity.R;
import com.bratanor.liveshare.bean.User;

import java.util.List;

public class UserAdapter extends CommonAdapter {
	private List<User> list;
	private String owlId;
	private IOnUserItemClickListener listener;
	private Context context;

	/**
	 * owlId is the current user's id and is compared with each row's owlId; it must not be null,
	 * since equals is called on it.
	 */
	public UserAdapter(Context context,String owlId, List<User> list,
			IOnUserItemClickListener listener) {
		super(context);
		this.context = context;
		this.owlId=owlId;
		this.list = list;
		this.listener = listener;
		// Sets the default round image once, for the avatar loads done in getView.
		setRoundDefaultImage(R.drawable.def_head_small);
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null for a null or empty list instead of calling get.
		return list != null && list.size() > 0 ? list.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Both handlers use this captured position directly; nothing is stored in the content
		// description.
		final int nowPosition = position;
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.user_list_item, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.user_item_head_poster = (ImageView) convertView
					.findViewById(R.id.user_item_head_poster);
			viewHolder.user_item_nick = (TextView) convertView.findViewById(R.id.user_item_nick);
			viewHolder.user_item_prefile = (TextView) convertView.findViewById(R.id.user_item_prefile);
			viewHolder.user_item_add = (ImageView) convertView.findViewById(R.id.user_item_add);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		User user = list.get(position);
		viewHolder.user_item_nick.setText(user.getName());
		viewHolder.user_item_prefile.setText(user.getUserProfile());
		if (!owlId.equals(user.getOwlId())) {  //不用自己的订阅和取消
			viewHolder.user_item_add.setVisibility(View.VISIBLE);
			 // A null set counts as not followed and shows the add icon; a listed owlId shows the
			 // delete icon.
			 if (VideoApplication.myAttentionOwlIds!=null && VideoApplication.myAttentionOwlIds.contains(user.getOwlId())){
				viewHolder.user_item_add.setImageResource(R.drawable.attention_del);
			}else {
				viewHolder.user_item_add.setImageResource(R.drawable.attention_add);
			}
		}else{
			viewHolder.user_item_add.setVisibility(View.GONE);
		}
		
		displayImage(user.getFigureUrl(), viewHolder.user_item_head_poster);

		viewHolder.user_item_head_poster
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener != null) {
							listener.onUserHomeClick(nowPosition);
						}
					}
				});
		
		// Both listeners are replaced on every bind, so a reused row reports its new position.
		viewHolder.user_item_add
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener != null) {
							listener.onAttentClick(nowPosition);
						}
					}
				});
		return convertView;
	}

	class ViewHolder {
		private TextView user_item_nick,user_item_prefile;
		private ImageView user_item_head_poster,user_item_add;
	}

	/**
	 * onAttentClick fires for the icon whichever image it shows, so the implementer decides
	 * between adding and removing.
	 */
	public interface IOnUserItemClickListener {
		public void onUserHomeClick(int position);
		public void onAttentClick(int position);
	}
}
