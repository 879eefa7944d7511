/*
 * Draws the view's image as a circle filling the largest centred square, with an optional ring of
 * border_width and border_color around it. Each way of setting an image converts it to a Bitmap
 * through getBitmapFromDrawable and calls setup, which is also called on every size change. setup
 * builds a BitmapShader with a centre-crop matrix and the two radii, and onDraw only paints
 * circles with the prepared paints. Because setup gives up until there is both a bitmap and a
 * non-zero size, whichever of the two arrives last completes the setup.
 */
package com.jalrito.push.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.jalrito.push.R;

/**
 * An ImageView that shows its image cropped to a circle, with an optional ring around it
 * (attrs border_width, border_color).
 */
public class CircleImageView extends ImageView {

	private static final int DEFAULT_BORDER_WIDTH = 0;
	private static final int DEFAULT_BORDER_COLOR = Color.BLACK;

	private final Matrix mShaderMatrix = new Matrix();
	private final Paint mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private int mBorderColor = DEFAULT_BORDER_COLOR;
	private int mBorderWidth = DEFAULT_BORDER_WIDTH;

	private Bitmap mBitmap;
	private float mDrawableRadius;
	private float mBorderRadius;

	public CircleImageView(Context context) {
		super(context);
		init();
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Reads the border attrs; a missing attr keeps the default, so the width is 0 and no ring
		// is drawn.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView, defStyle, 0);
		mBorderWidth = a.getDimensionPixelSize(R.styleable.CircleImageView_border_width, DEFAULT_BORDER_WIDTH);
		mBorderColor = a.getColor(R.styleable.CircleImageView_border_color, DEFAULT_BORDER_COLOR);
		a.recycle();
		init();
	}

	private void init() {
		// The super call is needed because onDraw never calls super, so the centre crop is done by
		// the shader matrix in setup.
		super.setScaleType(ScaleType.CENTER_CROP);
		mBorderPaint.setStyle(Paint.Style.STROKE);
		// A drawable given in XML is already set here; setup then returns early because the view
		// has no size yet, and onSizeChanged completes it.
		mBitmap = getBitmapFromDrawable(getDrawable());
		setup();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// With no bitmap nothing is drawn at all, not even the ring.
		if (mBitmap == null) {
			return;
		}
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, mDrawableRadius, mBitmapPaint);
		if (mBorderWidth > 0) {
			canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, mBorderRadius, mBorderPaint);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A new size needs new radii and a new shader matrix.
		setup();
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		mBitmap = bm;
		setup();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		mBitmap = getBitmapFromDrawable(drawable);
		setup();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		mBitmap = getBitmapFromDrawable(getDrawable());
		setup();
	}

	@Override
	public void setImageURI(Uri uri) {
		super.setImageURI(uri);
		mBitmap = getBitmapFromDrawable(getDrawable());
		setup();
	}

	private Bitmap getBitmapFromDrawable(Drawable drawable) {
		if (drawable == null) {
			return null;
		}
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		// colours and other drawables without a size are drawn onto a 1x1 bitmap
		int width = Math.max(drawable.getIntrinsicWidth(), 1);
		int height = Math.max(drawable.getIntrinsicHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * Scales the bitmap to fill the view's square (centre crop) and sizes the circle and ring.
	 */
	private void setup() {
		// Bails out until both a bitmap and a laid-out size exist.
		if (mBitmap == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		BitmapShader shader = new BitmapShader(mBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		mBitmapPaint.setShader(shader);
		mBorderPaint.setColor(mBorderColor);
		mBorderPaint.setStrokeWidth(mBorderWidth);

		int width = getWidth();
		int height = getHeight();
		// The stroke is centred on its radius, so it ends at the square's edge. For a 100x80 view
		// with a 4px border: min 80, ring radius (80-4)/2 = 38 spans 36..40, and the picture
		// radius 80/2-4 = 36 meets its inner edge.
		mBorderRadius = (Math.min(width, height) - mBorderWidth) / 2f;
		mDrawableRadius = Math.min(width, height) / 2f - mBorderWidth;

		int bitmapWidth = mBitmap.getWidth();
		int bitmapHeight = mBitmap.getHeight();
		// The larger ratio makes the bitmap cover the whole view. For a 200x100 bitmap in a 100x80
		// view, 0.5 and 0.8 give 0.8, so the bitmap becomes 160x80, and the translate of
		// (100-160)/2 = -30 centres it horizontally.
		float scale = Math.max((float) width / bitmapWidth, (float) height / bitmapHeight);
		// Clears the previous scale and translate before the new ones are set.
		mShaderMatrix.set(null);
		mShaderMatrix.setScale(scale, scale);
		mShaderMatrix.postTranslate((width - bitmapWidth * scale) / 2f, (height - bitmapHeight * scale) / 2f);
		shader.setLocalMatrix(mShaderMatrix);
		invalidate();
	}
}
