package com.jalrito.push.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AutoCompleteTextView;

/**
 * A drop-down list in the look of a text field: it cannot be typed into; a tap opens the list of
 * all the adapter's items (a second tap closes it) and the picked item becomes its text.
 */
public class BetterSpinner extends AutoCompleteTextView {

	// a touch shorter than this is a tap
	private static final int MAX_CLICK_DURATION = 200;

	public BetterSpinner(Context context) {
		super(context);
		setKeyListener(null);
	}

	public BetterSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		setKeyListener(null);
	}

	public BetterSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setKeyListener(null);
	}

	@Override
	public boolean enoughToFilter() {
		// the list opens with no text typed
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP
				&& event.getEventTime() - event.getDownTime() < MAX_CLICK_DURATION) {
			if (isPopupShowing()) {
				dismissDropDown();
			} else {
				// all items, not only those matching the current text
				performFiltering("", 0);
				showDropDown();
			}
		}
		return super.onTouchEvent(event);
	}
}
