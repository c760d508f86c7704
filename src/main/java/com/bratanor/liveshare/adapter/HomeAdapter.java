/*
 * Binds a list of Video records to square list cells, one inflated home_item layout per row,
 * reused through a ViewHolder kept in the view's tag. getView picks one of two layouts for each
 * item. State 1 shows a viewer count and hides the subscribe, share, play and time controls. Any
 * other state shows subscribe and share buttons plus a time label worked out from the begin time.
 * Each clickable child stores its row position as its content description, and each click handler
 * reads that back and forwards it to the IOnItemClickListener given to the constructor.
 */
package com.bratanor.liveshare.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.bratanor.liveshare.VideoApplication;
import com.bratanor.liveshare.activity.R;
import com.bratanor.liveshare.bean.Video;
import com.bratanor.liveshare.util.DateUtil;
import com.bratanor.liveshare.util.StringUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

@SuppressLint( { "SimpleDateFormat", "NewApi" })
public class HomeAdapter extends CommonAdapter {
	private static final String TAG="HomeAdapter";
	// Held by reference from the caller, so changes the caller makes show up at the next getView;
	// getCount returns 0 when it is null.
	private LinkedList<Video> list;
	private IOnItemClickListener listener;
	// Used as both the width and the height of every cell.
	private int screen_width;	
	private Context mContext;
	private VideoApplication application;
	// headOptions is for the avatar and bgOptions for the poster; both are built once in the
	// constructor from the default drawables.
	private DisplayImageOptions headOptions,bgOptions;
	// Static formatters shared by all instances: dateFormatAll parses the begin time string, and
	// dateFormatMMdd renders it when the start is more than a day away.
	public static final SimpleDateFormat dateFormatAll = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	public static final SimpleDateFormat dateFormatMMdd = new SimpleDateFormat("MM-dd HH:mm");
	// startTime and endTime bound the window around nowTime in which the owner's play button
	// appears; all three are recomputed on each getView that has a begin time, so they carry
	// nothing from one row to the next.
	private long startTime;
	private long endTime;
	private long nowTime;
	
	public HomeAdapter(Context context,VideoApplication technoApp,LinkedList<Video> list,IOnItemClickListener listener,int screen_width){
		super(context);
		mContext=context;
		this.application=technoApp;
		this.list=list;
		this.listener=listener;
		this.screen_width=screen_width;
		headOptions=getRoundDefaultImageOptions(R.drawable.def_head_small);
		bgOptions=getDefaultFadeImageOptionsNoCache(R.drawable.def_home);
	}
	
	@Override
	public int getCount() {
		return list==null?0:list.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null for a null or empty list; otherwise the position goes straight to
		// LinkedList.get.
		return list!=null && list.size()>0?list.get(position):null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Boxed copy of position, captured by the click handlers below as the fallback when a view
		// has no content description.
		final Integer newPosition=position;
		ViewHolder viewHolder;
		if (convertView==null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.home_item, parent, false);
			// Equal width and height make each cell a square; this is set only at inflation,
			// because a reused view keeps its layout params.
			AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(screen_width,screen_width);
			convertView.setLayoutParams(layoutParams);
			viewHolder = new ViewHolder();
			viewHolder.home_item_poster= (ImageButton) convertView.findViewById(R.id.home_item_poster);
			viewHolder.home_item_head_poster=(ImageButton) convertView.findViewById(R.id.home_item_head_poster);
			viewHolder.home_item_state_iv=(ImageView) convertView.findViewById(R.id.home_item_state_iv);
			viewHolder.home_item_nick=(TextView) convertView.findViewById(R.id.home_item_nick);  
			viewHolder.home_item_address=(TextView) convertView.findViewById(R.id.home_item_address);
			viewHolder.home_item_title=(TextView) convertView.findViewById(R.id.home_item_title);
			viewHolder.home_item_time=(TextView) convertView.findViewById(R.id.home_item_time);
			viewHolder.home_item_subscibe_num=(Button) convertView.findViewById(R.id.home_item_subscibe_num);
			viewHolder.home_item_share_num=(Button) convertView.findViewById(R.id.home_item_share_num);
			viewHolder.home_item_play_num=(TextView) convertView.findViewById(R.id.home_item_play_num);
			viewHolder.home_item_play_btn=(Button) convertView.findViewById(R.id.home_item_play_btn);
			convertView.setTag(viewHolder);
		}else {
			viewHolder=(ViewHolder) convertView.getTag();
		}
		// Every child below is set again on each call, in both branches, because a reused view
		// still holds the previous row's text, visibility and icons.
		Video video=list.get(position);
		viewHolder.home_item_nick.setText(video.getCreator());
		viewHolder.home_item_title.setText(video.getTitle());
		
		// The position as a string goes into each clickable view's content description, and the
		// click handlers turn it back into an int with Integer.valueOf.
		viewHolder.home_item_head_poster.setContentDescription(new StringBuilder().append(position).toString());
		viewHolder.home_item_poster.setContentDescription(new StringBuilder().append(position).toString());
		viewHolder.home_item_subscibe_num.setText(video.getSubscribeCount());
		viewHolder.home_item_subscibe_num.setContentDescription(new StringBuilder().append(position).toString());
		viewHolder.home_item_share_num.setText(video.getShareCount());
		viewHolder.home_item_play_btn.setContentDescription(new StringBuilder().append(position).toString());
		viewHolder.home_item_share_num.setContentDescription(new StringBuilder().append(position).toString());
		
		// A blank location hides the address view entirely rather than showing empty text.
		if(StringUtil.isBlank(video.getLocation())){
			viewHolder.home_item_address.setVisibility(View.GONE);
		}else {
  		viewHolder.home_item_address.setText(video.getLocation());
  		viewHolder.home_item_address.setVisibility(View.VISIBLE);
  		}
		// State 1 is the only case that shows the viewer count; every other state falls into the
		// subscribe and countdown layout.
		if (video.getState()==1) {
			viewHolder.home_item_play_num.setText(video.getViewerCount());
			viewHolder.home_item_play_btn.setVisibility(View.GONE);
			viewHolder.home_item_subscibe_num.setVisibility(View.GONE);
			viewHolder.home_item_share_num.setVisibility(View.GONE);
			viewHolder.home_item_play_num.setVisibility(View.VISIBLE);
			viewHolder.home_item_time.setVisibility(View.GONE);
			viewHolder.home_item_state_iv.setImageResource(R.drawable.icon_home_play);
		}else {
			viewHolder.home_item_subscibe_num.setVisibility(View.VISIBLE);
			viewHolder.home_item_share_num.setVisibility(View.VISIBLE);
			viewHolder.home_item_play_num.setVisibility(View.GONE);
			viewHolder.home_item_time.setVisibility(View.VISIBLE);
			// The state icon depends on whether the video belongs to the current user, compared by
			// owlId.
			if(application.owlId.equals(video.getOwlId())){
				viewHolder.home_item_state_iv.setImageResource(R.drawable.icon_home_my_subscribe);
			}else {
			  viewHolder.home_item_state_iv.setImageResource(R.drawable.icon_home_advance);
			}
			// No play button and no time unless a begin time below says otherwise.
			viewHolder.home_item_play_btn.setVisibility(View.GONE);
			viewHolder.home_item_time.setText("");
			String playTimestr = video.getBeginTime();
			// With no begin time, the label stays empty and the play button stays hidden from the
			// reset above.
			if (!StringUtil.isBlank(playTimestr)) {
				nowTime = System.currentTimeMillis();
				// The window reaches LIVEPRETIME on either side of now; both bounds are exclusive
				// in the test below.
				startTime = nowTime - VideoApplication.LIVEPRETIME;
				endTime = nowTime + VideoApplication.LIVEPRETIME;
				try {
					Date date = dateFormatAll.parse(playTimestr);
					long time = date.getTime();
					// The play button appears only when the begin time is inside the window and
					// the item belongs to the current user. The video's state is also changed to
					// 2, and that change stays in the shared list after this row is drawn.
					if(time > startTime && time < endTime && video.getOwlId().equals(application.owlId)){
						viewHolder.home_item_play_btn.setVisibility(View.VISIBLE);
						video.setState(2);
					}else {
						viewHolder.home_item_play_btn.setVisibility(View.GONE);
					}
					String retStr = null;
					// retTime is the number of milliseconds until the start. A start 90 minutes
					// ahead gives 5,400,000 ms, which falls in the second branch and passes 5400
					// seconds to DateUtil.secToTime. A start two days ahead shows the date through
					// dateFormatMMdd, and a start at or before now shows home_play_wait.
					long retTime = time - nowTime;
					if (retTime>DateUtils.DAY_IN_MILLIS) {
						retStr = dateFormatMMdd.format(date);  
					}else if (retTime > 0 && retTime <= DateUtils.DAY_IN_MILLIS) {
						retStr = DateUtil.secToTime((int)(retTime/DateUtils.SECOND_IN_MILLIS));
					}else {
						retStr = mContext.getString(R.string.home_play_wait);
					}
					viewHolder.home_item_time.setText(retStr);
				} catch (ParseException e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
			// The subscribed style applies when the video is in the static mySubscribeIds set or
			// belongs to the current user; a null set counts as not subscribed.
			if((VideoApplication.mySubscribeIds!=null && VideoApplication.mySubscribeIds.contains(video.getVideoId()))
					|| application.owlId.equals(video.getOwlId())){
				if(application.owlId.equals(video.getOwlId())){
					// On the user's own item the background is removed, so the button shows only
					// its count and icon.
					viewHolder.home_item_subscibe_num.setBackground(null);
				}else{
				  viewHolder.home_item_subscibe_num.setBackground(mContext.getResources().getDrawable(R.drawable.selector_btn_home_small_unsub_bg));
				}
				viewHolder.home_item_subscibe_num.setTextColor(mContext.getResources().getColor(R.color.white_50));
				Drawable left = mContext.getResources().getDrawable(R.drawable.icon_home_subscribe);
				viewHolder.home_item_subscibe_num.setCompoundDrawablesWithIntrinsicBounds(left, null, null, null);
			}else {
				viewHolder.home_item_subscibe_num.setBackground(mContext.getResources().getDrawable(R.drawable.selector_btn_home_small_bg));
				viewHolder.home_item_subscibe_num.setTextColor(mContext.getResources().getColor(R.color.white_50));
				Drawable left = mContext.getResources().getDrawable(R.drawable.icon_home_subscribe);
				viewHolder.home_item_subscibe_num.setCompoundDrawablesWithIntrinsicBounds(left, null, null, null);
			}
		}
		
		// Each handler prefers the content description and falls back to newPosition only when it
		// is null. A blank value is dropped silently, and nothing happens without a listener; the
		// four handlers below follow the same pattern.
		viewHolder.home_item_head_poster.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String position;
				if (v.getContentDescription()==null) {
					position=newPosition.toString();
				}else {
					position= v.getContentDescription().toString();
				}
				if (listener!=null && StringUtil.isNotBlank(position)) {
					listener.onUserHomeClick(Integer.valueOf(position));
		     }
			}
		});
		
		// The owner's own item gets the listener too, so Home can tell the owner that an own live
		// cannot be subscribed.
			viewHolder.home_item_subscibe_num.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String position;
					if (v.getContentDescription()==null) {
						position=newPosition.toString();
					}else {
						position= v.getContentDescription().toString();
					}
					if (listener!=null && StringUtil.isNotBlank(position)) {
						listener.onSubscribeClick(Integer.valueOf(position));
				}
				}
			});
		
		viewHolder.home_item_poster.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String position;
				if (v.getContentDescription()==null) {
					position=newPosition.toString();
				}else {
					position= v.getContentDescription().toString();
				}
				if (listener!=null && StringUtil.isNotBlank(position)) {
					listener.onWatchClick(Integer.valueOf(position));
			}
			}
		});
		viewHolder.home_item_play_btn.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String position;
			if (v.getContentDescription()==null) {
				position=newPosition.toString();
			}else {
				position= v.getContentDescription().toString();
			}
			if (listener!=null && StringUtil.isNotBlank(position)) {
				listener.onPlayClick(Integer.valueOf(position));
			}
		}
		});
		viewHolder.home_item_share_num.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String position;
							if (v.getContentDescription()==null) {
								position=newPosition.toString();
							}else {
								position= v.getContentDescription().toString();
							}
							if (listener!=null && StringUtil.isNotBlank(position)) {
							listener.onShareClick(Integer.valueOf(position));
					}
				}
			});
		
		// Images are requested last, after all text and visibility are set: the avatar with
		// headOptions and the poster with bgOptions.
		displayImage(video.getFigureUrl(), viewHolder.home_item_head_poster,headOptions);
		displayImage(video.getPoster(), viewHolder.home_item_poster,bgOptions);
		return convertView;
	}
	
	// Holds the child views found once at inflation and reused through the tag.
	public class ViewHolder{
		public TextView home_item_nick,home_item_address,home_item_title,home_item_play_num,home_item_time;
		public Button  home_item_subscibe_num,home_item_share_num,home_item_play_btn;
		public ImageButton home_item_poster,home_item_head_poster;
		public ImageView home_item_state_iv;
	}
	
	// Callbacks receive the row position, not the Video, so the implementer looks the item up in
	// its own list.
	public interface IOnItemClickListener {
		public void onWatchClick(int position);
		public void onSubscribeClick(int position);
		public void onUserHomeClick(int position);
		public void onPlayClick(int position);
		public void onShareClick(int position);
	}
}
