// Stand-in for SmileUtils of the EaseMob demo app (com.easemob.chatuidemo.utils). The demo swaps
// smiley codes for its emoji images; this app ships none, so the text comes back as it is, as a
// Spannable.
package com.easemob.chatuidemo.utils;

import android.content.Context;
import android.text.Spannable;

/**
 * 表情文字
 */
public class SmileUtils {

	public static Spannable getSmiledText(Context context, CharSequence text) {
		return Spannable.Factory.getInstance().newSpannable(text);
	}
}
