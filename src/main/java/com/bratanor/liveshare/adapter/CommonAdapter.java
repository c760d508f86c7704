/*
 * Base list adapter that holds shared image display settings for subclasses. The set methods
 * replace the options kept for the two-argument displayImage, while the get methods return new
 * option sets for the three-argument form. Both displayImage forms turn a relative poster path
 * into a full URL by prefixing VideoApplication.picUrl. Its own getView returns null, so
 * subclasses supply rows and may keep their own item list.
 */
package com.bratanor.liveshare.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.bratanor.liveshare.VideoApplication;

import java.util.List;

public class CommonAdapter extends BaseAdapter {

	private static final String POSTERSTARTWITH = "http://";

	/**
	 * Corner radius handed to RoundedBitmapDisplayer.
	 */
	private static final int ROUNDEDBITMAP = 300;
	
	/**
	 * Fade-in length in milliseconds for the fade option sets.
	 */
	private static final int FADETIME = 800;
	
	/**
	 * Stays null when the constructor gets a null list, and then getCount reports 0.
	 */
	protected List<?> data;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;

	public CommonAdapter(Context context) {
		this(context, null);
	}

	public CommonAdapter(Context context, List<?> data) {
		if (data != null) {
			this.data = data;
		}
	}
	
	
	/**
	 * 创建图片
	 * @param bg_poster_default
	 */
	public void setDefaultImage(int bg_poster_default){
		// Replaces the shared options, so this affects every later two-argument displayImage call
		// on this adapter.
		options = new DisplayImageOptions.Builder().showStubImage(bg_poster_default)
				.showImageForEmptyUri(bg_poster_default).cacheInMemory().cacheOnDisc().bitmapConfig(Bitmap.Config.RGB_565).build();
	}
	
	/**
	 * 创建图片
	 * @param bg_poster_default
	 */
	public void setRoundDefaultImage(int bg_poster_default){
		options = new DisplayImageOptions.Builder().showStubImage(bg_poster_default)
				.showImageForEmptyUri(bg_poster_default).cacheInMemory().cacheOnDisc().bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new RoundedBitmapDisplayer(ROUNDEDBITMAP))
				.build();
	}
	
	
	/**
	 * 创建图片
	 * @param bg_poster_default
	 */
	public DisplayImageOptions getDefaultImageOptions(int bg_poster_default){
		return new DisplayImageOptions.Builder().showStubImage(bg_poster_default)
				.showImageForEmptyUri(bg_poster_default).cacheInMemory().cacheOnDisc().bitmapConfig(Bitmap.Config.RGB_565).build();
	}
	
	public DisplayImageOptions getDefaultFadeImageOptions(int bg_poster_default){
		return new DisplayImageOptions.Builder().showStubImage(bg_poster_default)
				.showImageForEmptyUri(bg_poster_default).cacheInMemory().cacheOnDisc().displayer(new FadeInBitmapDisplayer(FADETIME)).bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading().build();
	}
	
	/**
	 * Same as the fade options but without memory or disk caching, so each display loads the image
	 * again.
	 */
	public DisplayImageOptions getDefaultFadeImageOptionsNoCache(int bg_poster_default){
		return new DisplayImageOptions.Builder().showStubImage(bg_poster_default)
				.showImageForEmptyUri(bg_poster_default).displayer(new FadeInBitmapDisplayer(FADETIME)).bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading().build();
	}
	
	/**
	 * 创建图片
	 * @param bg_poster_default
	 */
	public DisplayImageOptions getRoundDefaultImageOptions(int bg_poster_default){
		return new DisplayImageOptions.Builder().showStubImage(bg_poster_default)
				.showImageForEmptyUri(bg_poster_default).cacheInMemory().cacheOnDisc().bitmapConfig(Bitmap.Config.RGB_565).displayer(new RoundedBitmapDisplayer(ROUNDEDBITMAP))
				.build();
	}

	/**
	 * 显示图片
	 * 
	 * @param poster
	 * @param imageView
	 */
	public void displayImage(String poster, ImageView imageView) {
		// Without a prior set call, images show with caching but no placeholder.
		if (options == null) {
			options = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc().bitmapConfig(Bitmap.Config.RGB_565).build();
		}
		imageLoader.displayImage(getImageUrl(poster), imageView, options);
	}
	
	
	/**
	 * 按指定图片控制项显示图片
	 * 
	 * @param poster
	 * @param imageView
	 * @param newOptions
	 */
	public void displayImage(String poster, ImageView imageView, DisplayImageOptions newOptions) {
		DisplayImageOptions options_ = newOptions;
		// A null argument falls back to cached options with no placeholder; the shared options
		// field is left untouched.
		if (newOptions == null) {
			options_ = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc().bitmapConfig(Bitmap.Config.RGB_565).build();
		}
		imageLoader.displayImage(getImageUrl(poster), imageView, options_);
	}
	/**
	 * 获取新的URL
	 * 
	 * @param poster
	 * @return
	 */
	private String getImageUrl(String poster) {
		// Null becomes an empty URL, which the loader shows as the empty-URI image when one is
		// set. An absolute URL is kept, and a relative one is prefixed; for example, "a/b.jpg"
		// becomes picUrl + "a/b.jpg".
		if (poster == null) {
			poster = "";
		} else if (!poster.startsWith(POSTERSTARTWITH) && !poster.startsWith("https://")) {
			poster = VideoApplication.picUrl + poster;
		}
		
		return poster;
	}

	@Override
	public int getCount() {
		return data != null ? data.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return data == null || data.size() <= 0 ? null : data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Base rows are null; subclasses such as CommentatorAdapter override this to build real
		// views.
		return null;
	}

}
