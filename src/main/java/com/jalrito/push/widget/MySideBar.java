/*
 * Paints 27 index labels evenly down its height and maps the touch's y position to one of them.
 * dispatchTouchEvent tracks the finger: it reports a label to the listener only when it differs
 * from the last reported one, highlights it, and mirrors it in the optional TextView. Lifting or
 * cancelling clears the choice and the background. The listener and the TextView are both optional
 * and are checked for null before each use.
 */
package com.jalrito.push.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * A-Z index bar beside a contact list. Touching or sliding over a letter tells the listener
 * which letter is under the finger and shows the letter large in the TextView given by
 * setTextView until the finger is lifted.
 */
public class MySideBar extends View {

	/**
	 * Drawing and touch both divide the height by this length, so each label's index is its band
	 * from the top.
	 */
	private static final String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
			"L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };

	private OnTouchingLetterChangedListener onTouchingLetterChangedListener;
	private TextView mTextDialog;
	// the letter under the finger, -1 when not touched
	private int choose = -1;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public interface OnTouchingLetterChangedListener {
		public void onTouchingLetterChanged(String s);
	}

	public MySideBar(Context context) {
		super(context);
	}

	public MySideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MySideBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setTextView(TextView mTextDialog) {
		this.mTextDialog = mTextDialog;
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener onTouchingLetterChangedListener) {
		this.onTouchingLetterChangedListener = onTouchingLetterChangedListener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		// Each label gets an equal band of the height.
		float singleHeight = getHeight() / (float) LETTERS.length;
		float density = getResources().getDisplayMetrics().density;
		// The text fills 80% of a band but is capped at 14dp.
		paint.setTextSize(Math.min(singleHeight * 0.8f, 14 * density));
		for (int i = 0; i < LETTERS.length; i++) {
			paint.setColor(i == choose ? 0xFF2E7D32 : 0xFF666666);
			paint.setFakeBoldText(i == choose);
			float x = width / 2f - paint.measureText(LETTERS[i]) / 2;
			// Adding a third of the text size to the band's middle puts the baseline low enough
			// that the glyphs look centred.
			float y = singleHeight * i + singleHeight / 2 + paint.getTextSize() / 3;
			canvas.drawText(LETTERS[i], x, y, paint);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// With a height of 540 each band is 20px, so y = 130 gives 6.5, truncated to 6, which is
		// "G".
		int c = (int) (event.getY() / getHeight() * LETTERS.length);
		// Any lift or cancel ends the touch whether or not a label changed.
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			setBackgroundColor(Color.TRANSPARENT);
			choose = -1;
			if (mTextDialog != null) {
				mTextDialog.setVisibility(View.INVISIBLE);
			}
			invalidate();
			return true;
		}
		setBackgroundColor(0x33000000);
		// Sliding within one band reports nothing new, and touches above or below the bar are
		// ignored.
		if (c != choose && c >= 0 && c < LETTERS.length) {
			if (onTouchingLetterChangedListener != null) {
				onTouchingLetterChangedListener.onTouchingLetterChanged(LETTERS[c]);
			}
			if (mTextDialog != null) {
				mTextDialog.setText(LETTERS[c]);
				mTextDialog.setVisibility(View.VISIBLE);
			}
			choose = c;
			invalidate();
		}
		// Every event is consumed here, so onTouchEvent and touch listeners never see them.
		return true;
	}
}
