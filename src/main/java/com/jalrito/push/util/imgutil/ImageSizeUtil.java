/*
 * Works out how large an ImageView will be drawn and, from that, how much to subsample a bitmap
 * when decoding it.
 */
package com.jalrito.push.util.imgutil;

import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;

/**
 * 图片尺寸：ImageView要显示的大小，以及解码时的缩小倍数
 */
public class ImageSizeUtil {

	/**
	 * 根据图片的实际宽高 (options.outWidth/outHeight) 和需要的宽高算出inSampleSize
	 */
	public static int caculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int width = options.outWidth;
		int height = options.outHeight;
		int inSampleSize = 1;
		// An image that already fits keeps inSampleSize 1; the decoder treats any value below 1 as
		// 1.
		if (width > reqWidth || height > reqHeight) {
			int widthRadio = Math.round(width * 1.0f / reqWidth);
			int heightRadio = Math.round(height * 1.0f / reqHeight);
			// Both ratios are rounded to the nearest whole number and the larger one is used. For
			// example 4000x3000 against 1080x1920 gives round(3.70) = 4 and round(1.56) = 2, so 4.
			inSampleSize = Math.max(widthRadio, heightRadio);
		}
		return inSampleSize;
	}

	/**
	 * ImageView要显示的宽高：实际大小，没有布局时取LayoutParams、最大宽高，最后取屏幕大小
	 */
	public static ImageSize getImageViewSize(ImageView imageView) {
		ImageSize imageSize = new ImageSize();
		DisplayMetrics displayMetrics = imageView.getContext().getResources().getDisplayMetrics();
		LayoutParams lp = imageView.getLayoutParams();

		int width = imageView.getWidth();
		// An unlaid-out view has width 0; MATCH_PARENT (-1) and WRAP_CONTENT (-2) are also <= 0,
		// so they fall through to the next source.
		if (width <= 0 && lp != null) {
			width = lp.width;
		}
		if (width <= 0) {
			width = imageView.getMaxWidth();
		}
		// getMaxWidth is Integer.MAX_VALUE when no maximum is set, and that case also falls back
		// to the screen width; the height below follows the same steps.
		if (width <= 0 || width == Integer.MAX_VALUE) {
			width = displayMetrics.widthPixels;
		}

		int height = imageView.getHeight();
		if (height <= 0 && lp != null) {
			height = lp.height;
		}
		if (height <= 0) {
			height = imageView.getMaxHeight();
		}
		if (height <= 0 || height == Integer.MAX_VALUE) {
			height = displayMetrics.heightPixels;
		}

		imageSize.width = width;
		imageSize.height = height;
		return imageSize;
	}

	/**
	 * Filled only by getImageViewSize; the fields are package-private, so only this package reads
	 * them.
	 */
	public static class ImageSize {
		int width;
		int height;
	}
}
