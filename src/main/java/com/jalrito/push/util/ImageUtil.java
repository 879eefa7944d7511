/*
 * Turns a bitmap into PNG bytes, for example for a share thumbnail.
 */
package com.jalrito.push.util;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 图片工具 (微信分享的缩略图)
 */
public class ImageUtil {

	/**
	 * 图片转成PNG字节
	 * 
	 * @param needRecycle
	 *            转换后是否回收图片
	 */
	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 100 has no effect.
		bmp.compress(CompressFormat.PNG, 100, output);
		// Recycling happens only after compress has read the pixels; the bitmap cannot be drawn
		// afterwards.
		if (needRecycle) {
			bmp.recycle();
		}
		byte[] result = output.toByteArray();
		try {
			output.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
}
