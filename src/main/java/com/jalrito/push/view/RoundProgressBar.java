/*
 * Draws a progress ring. It has a background circle, the percentage text (STROKE style only), and
 * an arc or a pie sector in the progress colour growing clockwise from the top. All attrs are read
 * once in the constructor; the only state that changes later is progress, set through setProgress.
 * onDraw derives the ring's geometry from the view's smaller side on each draw and reuses one
 * Paint, resetting its style, width and colour before each part.
 */
package com.jalrito.push.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.jalrito.push.R;

/**
 * A ring that fills clockwise from the top as the progress grows, with the percentage in its
 * middle. Attrs: roundColor (the ring), roundProgressColor (the filled part), roundWidth,
 * RtextColor, RtextSize, max, textIsDisplayable, style (STROKE: an arc on the ring, FILL: a pie).
 */
public class RoundProgressBar extends View {

	private static final int STROKE = 0;
	private static final int FILL = 1;

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF oval = new RectF();

	private int roundColor;
	private int roundProgressColor;
	private int textColor;
	private float textSize;
	private float roundWidth;
	private int max;
	private int progress;
	private boolean textIsDisplayable;
	private int style;

	public RoundProgressBar(Context context) {
		this(context, null);
	}

	public RoundProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RoundProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		float density = context.getResources().getDisplayMetrics().density;
		// No default style is passed, so only attrs given on the view or its style apply; the
		// dimension defaults scale with the screen density.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar);
		roundColor = a.getColor(R.styleable.RoundProgressBar_roundColor, Color.LTGRAY);
		roundProgressColor = a.getColor(R.styleable.RoundProgressBar_roundProgressColor, Color.GREEN);
		textColor = a.getColor(R.styleable.RoundProgressBar_RtextColor, Color.GREEN);
		textSize = a.getDimension(R.styleable.RoundProgressBar_RtextSize, 12 * density);
		roundWidth = a.getDimension(R.styleable.RoundProgressBar_roundWidth, 3 * density);
		max = a.getInteger(R.styleable.RoundProgressBar_max, 100);
		textIsDisplayable = a.getBoolean(R.styleable.RoundProgressBar_textIsDisplayable, true);
		style = a.getInt(R.styleable.RoundProgressBar_style, STROKE);
		a.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The drawing is anchored at (centre, centre), so in a non-square view the ring sits in
		// the top-left square of the smaller side.
		float centre = Math.min(getWidth(), getHeight()) / 2f;
		// Half the stroke is taken off so the ring stays inside the square: a 100px view with a
		// 6px ring gives centre 50 and radius 47, drawn from 44 to 50.
		float radius = centre - roundWidth / 2;

		// the ring
		paint.setColor(roundColor);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(roundWidth);
		canvas.drawCircle(centre, centre, radius, paint);

		// the percentage
		int percent = max > 0 ? (int) (progress * 100L / max) : 0;
		if (textIsDisplayable && style == STROKE) {
			paint.setStrokeWidth(0);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(textColor);
			paint.setTextSize(textSize);
			String text = percent + "%";
			float textWidth = paint.measureText(text);
			// Adding half the text size puts the baseline roughly so that the text looks
			// vertically centred.
			canvas.drawText(text, centre - textWidth / 2, centre + textSize / 2, paint);
		}

		// the filled part
		paint.setStrokeWidth(roundWidth);
		paint.setColor(roundProgressColor);
		oval.set(centre - radius, centre - radius, centre + radius, centre + radius);
		// Progress 37 of max 50 sweeps 266.4 degrees; the start angle -90 is the top of the ring.
		float sweep = max > 0 ? 360f * progress / max : 0;
		if (style == FILL) {
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			// In FILL style nothing is drawn for progress 0.
			if (progress != 0) {
				canvas.drawArc(oval, -90, sweep, true, paint);
			}
		} else {
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawArc(oval, -90, sweep, false, paint);
		}
	}

	/**
	 * Sets the progress (0..max, out-of-range values are clamped) and redraws; callable from any
	 * thread.
	 */
	public synchronized void setProgress(int progress) {
		// Clamped so that the percentage stays within 0..100 and the sweep within 0..360.
		if (progress < 0) {
			progress = 0;
		}
		if (progress > max) {
			progress = max;
		}
		this.progress = progress;
		// postInvalidate lets a worker thread report progress; onDraw reads the new value on the
		// UI thread.
		postInvalidate();
	}
}
