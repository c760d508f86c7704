package com.bratanor.liveshare.customeView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Text field of the profile editor, inflated from XML; used as a plain EditText.
 */
public class ClearEditText extends EditText {

	/**
	 * Only the XML constructor exists, so code that creates this view must pass an AttributeSet.
	 */
	public ClearEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
