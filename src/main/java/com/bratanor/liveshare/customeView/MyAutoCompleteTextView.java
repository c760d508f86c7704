/*
 * Provides an autocomplete text field with a clear icon at its right end. The icon is shown only
 * while the field has focus and holds text, and a tap that lands on it empties the field. The
 * class registers itself as both focus and text listener, so those two callbacks keep the icon in
 * step with the field. shake plays a short side-to-side wobble.
 */
package com.bratanor.liveshare.customeView;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AutoCompleteTextView;

import com.bratanor.liveshare.activity.R;

public class MyAutoCompleteTextView extends AutoCompleteTextView implements TextWatcher, View.OnFocusChangeListener {
    private Drawable clearIcon;
    private boolean focused;

    public MyAutoCompleteTextView(Context context) {
        this(context, null);
    }

    public MyAutoCompleteTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public MyAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initClearIcon();
    }

    // Initialization
    private void initClearIcon() {
        // An end drawable set in XML is used as the icon if present. Otherwise the destroy
        // drawable is used.
        clearIcon = getCompoundDrawables()[2];
        if (clearIcon == null) {
            clearIcon = getResources().getDrawable(R.drawable.destroy);
        }
        // setCompoundDrawables draws with the drawable's own bounds, so they must be set here or
        // the icon would have zero size.
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        setClearIconVisible(false);
        setOnFocusChangeListener(this);
        addTextChangedListener(this);
    }

    // Clear the text when the clear icon is tapped
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (getCompoundDrawables()[2] != null) {
                boolean iconArea;
                // The tap must land between the inner edge of the right padding area and the right
                // padding itself, which is where the icon sits. For example, with width 400,
                // paddingRight 10 and totalPaddingRight 60, x must be between 340 and 390.
                iconArea = (event.getX() > (getWidth() - getTotalPaddingRight())) && (event.getX() < (getWidth() - getPaddingRight()));
                if (iconArea) {
                    setText("");
                }
            }
        }
        // The event is still passed on, so normal touch handling and focus still apply after
        // clearing.
        return super.onTouchEvent(event);
    }

    // Focus change callback
    @Override
    public void onFocusChange(View v, boolean focused) {
        this.focused = focused;
        if (focused) {
            setClearIconVisible(getText().length() > 0);
        } else {
            setClearIconVisible(false);
        }
    }

    protected void setClearIconVisible(boolean visible) {
        // Only the right drawable changes. The other three are kept as they are.
        Drawable rightIcon = visible ? clearIcon : null;
        setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], rightIcon, getCompoundDrawables()[3]);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Text set while the field lacks focus leaves the icon hidden.
        if (focused) {
            setClearIconVisible(s.length() > 0);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    public void shake() {
        this.startAnimation(createShakeAnimation(5));
    }

    // create animation
    public static Animation createShakeAnimation(int counts) {
        // The CycleInterpolator swings the 10 px offset back and forth. With counts of 5 and 1000
        // ms, each cycle takes 200 ms.
        Animation translateAnimation = new TranslateAnimation(0, 10, 0, 0);
        translateAnimation.setInterpolator(new CycleInterpolator(counts));
        translateAnimation.setDuration(1000);
        return translateAnimation;
    }

}
