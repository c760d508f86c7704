/*
 * Shows a swipeable four-page help guide, with one image per page, built from the `pic` drawable
 * array. Only the last page shows its button, and tapping it clears the first-start flag in the
 * first preference file, opens Desktop and closes this screen. onCreate also asks AppDefaultUtil
 * to load the stored login data.
 */
package com.bratanor.liveshare.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.bratanor.liveshare.activity.R;
import com.bratanor.liveshare.VideoApplication;
import com.bratanor.liveshare.adapter.HelpPicAdapter;
import com.bratanor.liveshare.util.AppDefaultUtil;
import com.bratanor.liveshare.util.PreferenceUtil;

import java.util.ArrayList;
import java.util.List;

public class HelpActivity extends BaseActivity implements ViewPager.OnPageChangeListener ,View.OnClickListener{
	//管理图片的
	private ViewPager viewPager;
	//存放图片的数组
	private int[] pic = {R.drawable.help_first,R.drawable.help_second,R.drawable.help_third,R.drawable.help_four};  
	/**
	 * Holds one inflated page per entry in `pic`, in the same order, and is handed to
	 * HelpPicAdapter.
	 */
	private List<View> picViewList = new ArrayList<View>();
	/**
	 * Preference key cleared when the user taps the button on the last page.
	 */
	private static final String ISFIRSTSTART="isFirstStart";
	private Context mContext;
	private VideoApplication application;
	String[] shareKey ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = (VideoApplication) getApplication();
		mContext =this;
		setContentView(R.layout.help_activity);
		initUI();
		initData();
		// Loads the saved login data after the pager is built.
		AppDefaultUtil.getInstance(application,mContext).getLoginAllData();
		
	}
	
	private void initUI(){
		viewPager = (ViewPager) findViewById(R.id.help_viewPager);
	}
	
	private void initData(){
		shareKey = getResources().getStringArray(R.array.share_perference_key);
		// Clearing the list first keeps pages from being added twice if initData runs again.
		picViewList.clear();
        // The same holder is reused and overwritten on each pass, so after the loop it refers only
        // to the last page's views.
        ViewHolder viewHolder = new ViewHolder();  
        for (int i = 0; i < pic.length; i++) {  
            View convertView = LayoutInflater.from(mContext).inflate(R.layout.help_pic_item, null);  
            //找到控件所在的xml布局文件      
            viewHolder.item_btn = (ImageButton) convertView.findViewById(R.id.help_ok);   
            viewHolder.item_img = (ImageView) convertView.findViewById(R.id.help_item_img);   
            viewHolder.item_img.setImageResource(pic[i]);
            // With four drawables, only index 3 gets a visible button with this activity as its
            // listener; the other pages hide theirs.
            if(i==pic.length-1)
            {
            	viewHolder.item_btn.setVisibility(View.VISIBLE);
            	viewHolder.item_btn.setOnClickListener(this);
            	
            }
            else
            {
            	viewHolder.item_btn.setVisibility(View.GONE);
            }
           // 将View 存入一个list数组  
            picViewList.add(convertView);  
        }  
        //将这些view传递给adapter
        viewPager.setAdapter(new HelpPicAdapter(picViewList));  
        // The page-change callbacks below are empty, so swiping has no side effects.
        viewPager.setOnPageChangeListener(this);  
        
		
	}


	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	
		
	}

	@Override
	public void onPageSelected(int selected) {
		
	}

	@Override
	public void onClick(View v) {
		// Only the last page's button is wired to this listener. It saves false under
		// `isFirstStart` in the file named by `shareKey[0]` before starting Desktop.
		switch (v.getId()) {
		
		//进入应用程序主界面
		case R.id.help_ok:
			
			//把第一次启动选项变为false
			PreferenceUtil.getInstance(mContext, shareKey[0]).saveBoolean(ISFIRSTSTART, false);
			
			Intent it = new Intent();
			it.setClass(mContext, Desktop.class);
			startActivity(it);
			finish();
			
			break;

		default:
			break;
		}
	
	}
	 //记录控件    
    class ViewHolder {  
        private ImageButton item_btn;  
        private ImageView item_img;  
    } 
	
}
