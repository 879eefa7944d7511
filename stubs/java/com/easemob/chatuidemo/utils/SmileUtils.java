// Stand-in for SmileUtils of the EaseMob demo app (com.easemob.chatuidemo.utils). It hands the
// smiley codes on to the app's own emoticons (EmoticonsRexgexUtils), so texts show the same
// images as the chat, at about the height of a line of text.
package com.easemob.chatuidemo.utils;

import android.content.Context;
import android.text.Spannable;

import com.jalrito.push.keyboard.utils.EmoticonsRexgexUtils;

/**
 * 表情文字
 */
public class SmileUtils {

	public static Spannable getSmiledText(Context context, CharSequence text) {
		Spannable spannable = Spannable.Factory.getInstance().newSpannable(text);
		int size = (int) (20 * context.getResources().getDisplayMetrics().scaledDensity);
		EmoticonsRexgexUtils.setTextFace(context, null, text.toString(), spannable, size, 0);
		return spannable;
	}
}
