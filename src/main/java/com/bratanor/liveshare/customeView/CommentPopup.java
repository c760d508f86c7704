/*
 * Shows a full-width, focusable comment input with an emoticon pager, passes trimmed non-empty
 * text to an ICommentSendBack, then clears and dismisses itself. getNewInstance keeps one cached
 * popup for the current Activity, and the constructor inflates the layout, configures the window
 * and builds the emoticon pages once. Clicks switch between the soft keyboard and the emoticon
 * grid by toggling the keyboard and showing one of two emoticon icons. Taps in the grid append a
 * smiley or delete the last character. setSendCommentInterface must be called before the send
 * button is pressed.
 */
package com.bratanor.liveshare.customeView;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.bratanor.liveshare.activity.R;
import com.bratanor.liveshare.face.ExpandGridView;
import com.bratanor.liveshare.face.ExpressionAdapter;
import com.bratanor.liveshare.face.ExpressionPagerAdapter;
import com.bratanor.liveshare.face.PasteEditText;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("InflateParams")
public class CommentPopup extends PopupWindow implements View.OnClickListener{
	private static final String TAG = "CommentPopup";
	/**
	 * One shared instance holds the Activity it was created with; a call with another Activity
	 * builds a new popup for that one.
	 */
	private static CommentPopup commentPopup;
	
	/**
	 * 每一页展示多少个表情
	 */
	private static final int MAXNUM_ONEPAGER = 20;  
	/**
	 * 一共多少个表情
	 */
	private static final int EXPRESSIONNUM = 35;
	/**
	 * Delay in milliseconds for Handler.postDelayed, used by openKeyboard and when the emoticon
	 * grid is opened.
	 */
	private static final int TIME = 100;
	
	private View rootView;
	private PasteEditText comment_popup_et_content;
	private ImageView comment_popup_emoticons_normal, comment_popup_emoticons_checked;
	private ImageButton comment_popup_send;
	private View comment_popup_ll_more;
	private ViewPager comment_popup_pager;
	private InputMethodManager inputMethodManager;
	private Activity activity;
	private Handler handler;
	private ICommentSendBack sendCommentInterface;
	/**
	 * Holds the text of the last send attempt; it is read only inside the send case.
	 */
	private String content;
	
	public static CommentPopup getNewInstance(Activity context) {
		// Compared by reference, so a different Activity replaces the cached popup; the static
		// field keeps the last Activity reachable until then.
		if(commentPopup == null || commentPopup.activity != context)
			commentPopup = new CommentPopup(context);
		return commentPopup;
	}

	private CommentPopup(Activity context) {
		super();
		activity = context;
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent, so the layout root's size attributes are not applied; the size
		// comes from setWidth and setHeight below.
		rootView = inflater.inflate(R.layout.comment_pupop, null);
		
		comment_popup_et_content = (PasteEditText) rootView.findViewById(R.id.comment_popup_et_content);
		comment_popup_emoticons_normal = (ImageView) rootView.findViewById(R.id.comment_popup_emoticons_normal);
		comment_popup_emoticons_checked = (ImageView) rootView.findViewById(R.id.comment_popup_emoticons_checked);
		comment_popup_send = (ImageButton) rootView.findViewById(R.id.comment_popup_send);
		comment_popup_ll_more = rootView.findViewById(R.id.comment_popup_ll_more);
		comment_popup_pager = (ViewPager) rootView.findViewById(R.id.comment_popup_pager);
		
		this.setContentView(rootView);
		this.setWidth(LayoutParams.MATCH_PARENT);
		this.setHeight(LayoutParams.WRAP_CONTENT);
		this.setFocusable(true);
		// ADJUST_RESIZE makes the popup window resize when the keyboard opens, instead of being
		// panned.
		this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		this.setBackgroundDrawable(new BitmapDrawable());
		
		inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		
		handler = new Handler();

		// The pages are built here once, so the emoticon set stays fixed for the popup's life.
		ExpressionPagerAdapter pageAdapter = new ExpressionPagerAdapter(getPagerViews());
		comment_popup_pager.setAdapter(pageAdapter);
		
		comment_popup_et_content.setOnClickListener(this);
		comment_popup_emoticons_normal.setOnClickListener(this);
		comment_popup_emoticons_checked.setOnClickListener(this);
		comment_popup_send.setOnClickListener(this);
	}
	
	public void openKeyboard() {
		// Toggles rather than shows, so calling this while the keyboard is already up hides it.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				toggleSoftInput();
			}
		}, TIME);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.comment_popup_send:
			// Whitespace-only input trims to empty and is ignored, leaving the popup open.
			content = comment_popup_et_content.getText().toString().trim();
			if (!"".equals(content)) {
				comment_popup_et_content.setText("");
				// Throws NullPointerException if no callback was set; the field is cleared before
				// the callback runs.
				sendCommentInterface.sendComment(content);
				// Resets to the keyboard state so the next showing starts without the emoticon
				// grid.
				comment_popup_emoticons_normal.setVisibility(View.VISIBLE);
				comment_popup_emoticons_checked.setVisibility(View.INVISIBLE);
				comment_popup_ll_more.setVisibility(View.GONE);
				this.dismiss();
			}
			break;
		case R.id.comment_popup_et_content:
			// Tapping the text field while the grid shows hides the grid and restores the normal
			// emoticon icon.
			if(comment_popup_ll_more.getVisibility() == View.VISIBLE){
				comment_popup_ll_more.setVisibility(View.GONE);
				comment_popup_emoticons_normal.setVisibility(View.VISIBLE);
				comment_popup_emoticons_checked.setVisibility(View.INVISIBLE);				
			}			
			break;
		case R.id.comment_popup_emoticons_normal:
			// After TIME ms, toggles the keyboard, then shows the grid and the checked icon.
			handler.postDelayed(new Runnable() {
                public void run() {
                   toggleSoftInput();
                   comment_popup_emoticons_normal.setVisibility(View.INVISIBLE);
                   comment_popup_emoticons_checked.setVisibility(View.VISIBLE);
                   comment_popup_ll_more.setVisibility(View.VISIBLE);
                }
            }, TIME);
			break;
		case R.id.comment_popup_emoticons_checked:
			// Toggles the keyboard at once and hides the grid, going back to typing.
			toggleSoftInput();
			comment_popup_emoticons_normal.setVisibility(View.VISIBLE);
			comment_popup_emoticons_checked.setVisibility(View.INVISIBLE);
			comment_popup_ll_more.setVisibility(View.GONE);
			break;
		
		}
	}

	private void toggleSoftInput() {
		// With flags 0 and HIDE_NOT_ALWAYS, this shows the keyboard if hidden and hides it if
		// shown.
		inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}

	private List<View> getPagerViews() {
		List<View> views = new ArrayList<View>();
		List<String> imageNameList = getAllExpressionName(EXPRESSIONNUM);
		int listSize = imageNameList.size();
		if(listSize != 0) {
			// Ceiling division: 35 names at 20 per page gives 1, plus 1 for the remainder of 15,
			// so 2 pages.
			int countPager = listSize/MAXNUM_ONEPAGER;
			if(listSize % MAXNUM_ONEPAGER > 0)
				countPager ++;
			
			for(int i=0; i<countPager; i++) {
				ExpandGridView gridView;
				List<String> tempList = new ArrayList<String>();
				List<String> imageNameListOnePager = new ArrayList<String>();
				View gridViewContainer = View.inflate(activity, R.layout.expression_gridview, null);
				
				gridView = (ExpandGridView) gridViewContainer.findViewById(R.id.expression_gridview);
			
				// The last page runs to listSize and the others take exactly 20; with 35 names,
				// page 0 holds 0..19 and page 1 holds 20..34.
				if(i == countPager - 1) {
					// With only one page, i * MAXNUM_ONEPAGER is 0 anyway, so both branches take
					// the same range.
					if(i == 0)
						imageNameListOnePager = imageNameList.subList(0, listSize);
					else
						imageNameListOnePager = imageNameList.subList(i * MAXNUM_ONEPAGER, listSize);
				} else
					imageNameListOnePager = imageNameList.subList(i*MAXNUM_ONEPAGER, ((i+1) * MAXNUM_ONEPAGER));

				// Copied because subList is a view of imageNameList; appending the delete key
				// makes each page one cell longer, so 21 and 16 cells here.
				tempList.addAll(imageNameListOnePager);
				tempList.add("delete_expression");
				final ExpressionAdapter gridViewAdapter = new ExpressionAdapter(activity, 0, tempList);
				gridView.setAdapter(gridViewAdapter);
				gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, 
							int position, long id) {
						// The position comes from this page's adapter, so the delete cell is
						// recognised by its name, not its index.
						String imageName = gridViewAdapter.getItem(position);
						if("delete_expression".equals(imageName)) { // 删除图标
							int currentLen = comment_popup_et_content.getText().length();
							if(currentLen > 0) {
								// Removes the last character whatever the cursor position, then
								// puts the cursor at the new end; empty text is left alone.
								comment_popup_et_content.setText(comment_popup_et_content.getText().subSequence(0, currentLen-1));
								comment_popup_et_content.setSelection(currentLen-1);
							}
							
						} else { //普通表情
							Class<?> claz;
							Field field;
							try {
								// Reads the public static String field named after the image, such
								// as ee_1, on SmileUtils and appends what getSmiledText returns
								// for it; any failure is only logged.
								claz = Class.forName("com.bratanor.liveshare.customeView.SmileUtils");
								field = claz.getField(imageName);
								comment_popup_et_content.append(SmileUtils.getSmiledText(activity, (String)field.get(null)));
							} catch (Exception e) {
								Log.e(TAG, e.getMessage(), e);
							}
						}
					}
				});
				views.add(gridViewContainer);
			}
		}
		return views;
	}
	
	private List<String> getAllExpressionName(int expressionNum) {
		List<String> expressionNameList = new ArrayList<String>();
		String name;
		for(int i=1; i<=expressionNum; i++) {
			// Names run from ee_1 to ee_35, starting at one, and must match the field names read
			// by reflection on a tap.
			name = "ee_" + i;
			expressionNameList.add(name);
		}
		return expressionNameList;
	}

	public ICommentSendBack getSendCommentInterface() {
		return sendCommentInterface;
	}

	public void setSendCommentInterface(ICommentSendBack sendCommentInterface) {
		this.sendCommentInterface = sendCommentInterface;
	}

	/**
	 * Receives the trimmed, non-empty text when send is pressed.
	 */
	public interface ICommentSendBack {
		public void sendComment(String comment);
	}
}
