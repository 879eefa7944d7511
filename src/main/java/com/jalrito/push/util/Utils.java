/*
 * Converts dip values to pixels for the screen density.
 */
package com.jalrito.push.util;

import android.content.Context;

/**
 * 尺寸换算
 */
public class Utils {

	/**
	 * dip转换成px
	 */
	public static int formatDipToPx(Context context, int dip) {
		float density = context.getResources().getDisplayMetrics().density;
		// The +0.5 rounds to the nearest pixel: 3 dip at density 1.5 is 4.5 + 0.5 = 5 px, and 10
		// dip at 1.5 is 15.5, which gives 15.
		return (int) (dip * density + 0.5f);
	}
}
